/*
 * Checks the accessibility screen's brightness, adaptive-brightness and volume controls against
 * Android's system settings, audio manager and app-ops grant. It also checks the conversion
 * helpers in AccessibilityUtils. Each test opens the screen from Home's menu through open, then
 * moves a bar with drag or changes a value outside the screen with putSetting or a broadcast. It
 * then reads back either the stored value or what the screen shows.
 */
package com.zenroren.appmanager.activities;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.Utils.AccessibilityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccessibilitySettingsTest {

    static void drag(AccessibilitySettings screen, int bar, int progress) {
        SeekBar seekBar = screen.findViewById(bar);
        // The bar is set first, then its listener is called with fromUser true as a finger drag
        // would, and the main looper is idled so work posted by the listener runs before the
        // caller asserts.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        ShadowLooper.idleMainLooper();
    }

    static void putSetting(String name, int value) {
        ContentResolver resolver = context().getContentResolver();
        Settings.System.putInt(resolver, name, value);
        // Notifying the setting's URI is what makes observers registered by the screen react;
        // idling then lets them update the views.
        resolver.notifyChange(Settings.System.getUriFor(name), null);
        ShadowLooper.idleMainLooper();
    }

    static int icon(AccessibilitySettings screen, int id) {
        // Drawables are compared by the resource they were created from rather than by instance.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static AudioManager audio() {
        return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void brightnessBarWritesTheBrightnessAndFollowsOutsideChanges() throws Exception {
        AccessibilitySettings screen = open(AccessibilitySettings.class, R.id.menu_accessibility);
        drag(screen, R.id.brightness_level_bar, 50);
        // A bar at 50 stores 22, well below a linear half of 255.
        assertEquals(22, Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The label is updated by the settings observer, so the change is notified before the
        // label is read.
        context().getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        ShadowLooper.idleMainLooper();
        // The label shows 50% for the stored 22, so it is computed from the setting back through
        // the same mapping as the bar.
        assertEquals("50%", ((TextView) screen.findViewById(R.id.brightness_level)).getText().toString());

        // A value written from outside moves both the label and the bar to 100.
        putSetting(Settings.System.SCREEN_BRIGHTNESS, 255);
        assertEquals("100%", ((TextView) screen.findViewById(R.id.brightness_level)).getText().toString());
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.brightness_level_bar)).getProgress());

        // Without the write-settings grant a drag or tap writes nothing and asks for the grant.
        shadowOf((AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the grant denied, neither the drag nor the adaptive tap changes the settings:
        // brightness stays 255 and the mode stays 0. The screen starts the write-settings
        // permission screen instead.
        drag(screen, R.id.brightness_level_bar, 50);
        screen.findViewById(R.id.brightness_adaptive).performClick();
        assertEquals(255, Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void adaptiveSwitchTogglesAutomaticBrightness() throws Exception {
        AccessibilitySettings screen = open(AccessibilitySettings.class, R.id.menu_accessibility);
        // Mode 0 is manual brightness, shown with the off switch icon.
        putSetting(Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        assertEquals(R.drawable.switch_off, icon(screen, R.id.brightness_adaptive));
        screen.findViewById(R.id.brightness_adaptive).performClick();
        // A tap writes the opposite mode; the icon only changes once the observer is notified.
        assertEquals(1, Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        context().getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.switch_on, icon(screen, R.id.brightness_adaptive));
        screen.findViewById(R.id.brightness_adaptive).performClick();
        assertEquals(0, Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void volumeBarsSetTheirStreamsAndFollowOutsideChanges() throws Exception {
        AccessibilitySettings screen = open(AccessibilitySettings.class, R.id.menu_accessibility);
        // The ends of the bar map to the stream's minimum and maximum volumes.
        drag(screen, R.id.media_volume_bar, 100);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(screen, R.id.call_volume_bar, 0);
        assertEquals(audio().getStreamMinVolume(AudioManager.STREAM_VOICE_CALL), audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        drag(screen, R.id.alarm_volume_bar, 100);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_ALARM), audio().getStreamVolume(AudioManager.STREAM_ALARM));
        drag(screen, R.id.ring_volume_bar, 100);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_RING), audio().getStreamVolume(AudioManager.STREAM_RING));
        // Moving the ring bar also sets the notification stream to its maximum.
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The volume-changed broadcast makes the screen reread the stream volumes into its bars.
        context().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        ShadowLooper.idleMainLooper();
        int progress = ((SeekBar) screen.findViewById(R.id.media_volume_bar)).getProgress();
        assertTrue(progress < 100);
        // Mapping the new bar position back through normalize must give volume 3 again, so the bar
        // and the stream share one scale.
        assertEquals(3, (int) AccessibilityUtils.normalize(progress, 0, 100, audio().getStreamMinVolume(AudioManager.STREAM_MUSIC),
                audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }

    @Test
    public void ringerIconFollowsTheRingVolume() throws Exception {
        AccessibilitySettings screen = open(AccessibilitySettings.class, R.id.menu_accessibility);
        drag(screen, R.id.ring_volume_bar, 50);
        // Half the ring bar gives normal mode and the ring icon; zero gives vibrate rather than
        // silent.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertEquals(R.drawable.ring, icon(screen, R.id.ring_icon));
        drag(screen, R.id.ring_volume_bar, 0);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertEquals(R.drawable.vibrate, icon(screen, R.id.ring_icon));

        // A mode set elsewhere stays as it is.
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // After silent mode is set elsewhere and broadcast, the screen shows the mute icon and
        // keeps that mode instead of deriving one from the ring volume.
        context().sendBroadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(R.drawable.mute, icon(screen, R.id.ring_icon));
    }

    @Test
    public void brightnessCurveAndVolumeStepsMapBack() {
        for (int linear = 1; linear <= 255; linear++) {
            // Each linear brightness from 1 to 255 is converted to gamma, rounded to an int and
            // converted back, and must equal its start, so rounding on the gamma side loses no
            // step.
            float gamma = AccessibilityUtils.convertLinearToGammaFloat(linear, 1, 255);
            assertEquals(linear, AccessibilityUtils.convertGammaToLinear(Math.round(gamma), 1, 255));
        }
        // percentage maps the two ends of the range to 0 and 100.
        assertEquals(0, AccessibilityUtils.percentage(0, 0, 65535));
        assertEquals(100, AccessibilityUtils.percentage(65535, 0, 65535));
        for (int max : new int[]{5, 7, 15, 25}) {
            for (int volume = 0; volume <= max; volume++) {
                // For each stream maximum, every volume step is placed on a 0 to 100 bar with
                // stepValue and read back with normalize, cast to int. Every step must survive
                // this round trip, so no two steps share a bar position.
                int position = AccessibilityUtils.stepValue(volume, 0, max, 100);
                assertEquals(volume, (int) AccessibilityUtils.normalize(position, 0f, 100, 0, max));
            }
        }
    }
}
