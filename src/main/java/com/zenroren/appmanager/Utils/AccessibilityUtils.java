/*
 * Maps between the raw ranges of settings and the positions of seek bars. normalize is the linear
 * remap the others build on. The two gamma conversions are inverse branches of one curve whose
 * output spans 0..12: square-law up to R and exponential above it. percentage and stepValue turn
 * raw values into labels and bar positions.
 */
package com.zenroren.appmanager.Utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Scale conversions for the brightness and volume bars, including the platform's brightness
 * slider curve (hybrid log-gamma) between a gamma value in 0..65535 and a linear brightness.
 */
public class AccessibilityUtils {
    private static final float R = 0.5f;
    private static final float A = 0.17883277f;
    private static final float B = 0.28466892f;
    private static final float C = 0.55991073f;
    public static final int GAMMA_SPACE_MAX = 65535;

    public static float normalize(float value, float min, float max, float newMin, float newMax) {
        // E.g. normalize(5, 0, 10, 0, 100) gives 50; values outside min..max map outside the new
        // range.
        return (value - min) / (max - min) * (newMax - newMin) + newMin;
    }

    /**
     * The platform's config_screenBrightnessSettingMaximum where it has one, else 255.
     */
    public static int getMaximumScreenBrightnessSetting(Context context) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        return id != 0 ? system.getInteger(id) : 255;
    }

    public static int convertGammaToLinear(int gamma, int min, int max) {
        float normalized = (float) gamma / GAMMA_SPACE_MAX;
        // E.g. with min 0 and max 255, gamma 0 gives 0, gamma 32767 gives about 1.0 and so 21, and
        // gamma 65535 gives about 12.0 and so 255.
        float ret = normalized <= R ? (normalized / R) * (normalized / R) : (float) Math.exp((normalized - C) / A) + B;
        // The curve's range is 0..12.
        return Math.round(normalize(ret, 0, 12, min, max));
    }

    public static float convertLinearToGammaFloat(int linear, int min, int max) {
        float normalized = normalize(linear, min, max, 0, 12);
        // Linear values up to 1/12 of the range take the square-root branch; linear at min gives
        // 0, and at min plus a twelfth of the range gives half of GAMMA_SPACE_MAX.
        float ret = normalized <= 1f ? (float) Math.sqrt(normalized) * R : A * (float) Math.log(normalized - B) + C;
        return ret * GAMMA_SPACE_MAX;
    }

    public static int percentage(float value, int min, int max) {
        // E.g. 128 on 0..255 gives 50.
        return Math.round(normalize(value, min, max, 0, 100));
    }

    /**
     * The first bar position in 0..steps that normalize maps back to the volume.
     */
    public static int stepValue(int value, int min, int max, int steps) {
        for (int position = 0; position < steps; position++) {
            // The cast truncates; e.g. value 7 on 0..15 with 10 steps maps positions 0..5 to 0, 1,
            // 3, 4, 6, 7, so position 5 is returned.
            if ((int) normalize(position, 0, steps, min, max) >= value) {
                return position;
            }
        }
        // Reached when no position below steps reaches the value, e.g. a value above max.
        return steps;
    }
}
