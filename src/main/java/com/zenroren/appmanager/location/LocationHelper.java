/*
 * Checks whether device location services are on, offers to open the location settings, and reads
 * stored location values back from default shared preferences. The prompt depends on the policy's
 * distracted-driving flag and on isLocationTrackingEnabled. The latitude, longitude and accuracy
 * getters go through getNameValueDouble, and each returns an empty string when the stored value is
 * 0.0.
 */
package com.zenroren.appmanager.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenroren.appmanager.AppInit;

public class LocationHelper {

    private static final String TAG = "LocationHelper";
    public static LocationMgr locationMgr;

    /**
     * Shows the dialog only when the policy flag is set and location is off; the context has to be
     * able to show a dialog and start an activity, so an Activity context is expected.
     */
    public static void enableLocationPrompt(final Context context)
    {
        if (AppInit.getPolicyManager().enableDistractedDriving)
        {
            if (!isLocationTrackingEnabled(context))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Location Tracking");
                builder.setMessage("Location tracking is currently disabled. Do you want to enable it?.");
                // Yes only opens the system location settings screen, so callers should call
                // isLocationTrackingEnabled again to learn the outcome.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });
                // A null listener makes No simply dismiss the dialog.
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        }
    }

    /**
     * Picks the check by API level: Android P and later ask LocationManager, KitKat up to P reads
     * the LOCATION_MODE secure setting, and older versions treat any non-empty allowed-providers
     * list as enabled. A null LocationManager yields false.
     */
    public static boolean isLocationTrackingEnabled(Context context)
    {
        boolean locationEnabled = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                if (locationManager.isLocationEnabled()) {
                    locationEnabled = true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // With OFF as the default, a missing setting, which is only logged, reports
                // location as disabled.
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

            } else {
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                locationEnabled = !TextUtils.isEmpty(locationProviders);
            }
        }
        return locationEnabled;
    }

    public static void setNameValue(Context context, String sName, long value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putLong(sName, value);
        prefEditor.apply();
    }

    public static long getNameValueLong(Context context, String name)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(name, 0);
    }

    /**
     * Reinterprets the stored long as IEEE 754 bits, so the value must have been written as
     * Double.doubleToLongBits(x), for example through setNameValue. An absent key, or a read that
     * throws because the key holds another type, gives 0 bits, which is 0.0.
     */
    public static double getNameValueDouble(Context context, String name)
    {
        long bits = 0;

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            bits = pref.getLong(name, 0);
        } catch (Exception e) {
            Log.e(TAG, "Can not read name value:[" + name + "], Exception: " + e.getMessage());
        }

        return Double.longBitsToDouble(bits);
    }

    public static String getLatitude(Context context)
    {
        String latitude = "";
        // 0.0 stands for "no value", so a real latitude of exactly 0.0 also returns an empty
        // string; the preference is read once for the test and again for the value.
        if (getNameValueDouble(context,"Latitude") != 0.0) {
            Double latitudeDouble = getNameValueDouble(context,"Latitude");
            latitude = Double.toString(latitudeDouble);
        }

        return latitude;
    }

    public static String getLongitude(Context context)
    {
        String longitude = "";
        // Same 0.0-means-absent rule as getLatitude.
        if (getNameValueDouble(context,"Longitude") != 0.0) {
            Double longitudeDouble = getNameValueDouble(context,"Longitude");
            longitude = Double.toString(longitudeDouble);
        }

        return longitude;
    }

    public static String getAccuracy(Context context)
    {
        String accuracy = "";
        // Same rule; for example, stored bits for 4.88 give "4.88", while an unset key gives "".
        if (getNameValueDouble(context,"Accuracy") != 0.0) {
            Double accuracyDouble = getNameValueDouble(context,"Accuracy");
            accuracy = Double.toString(accuracyDouble);
        }

        return accuracy;
    }
}
