/*
 * Runs high-accuracy fused location updates while the policy's distracted-driving flag is on, and
 * stops them when it is off. EnforcePolicy starts or stops the request based on that flag and on
 * the static started state, which all instances share. Each batch sent to the callback goes to
 * processLocationResult, which keeps the most accurate fix, rounds its accuracy, broadcasts it
 * within the app package and stores its speed in shared preferences. Updates are requested only
 * when fine location permission is already granted.
 */
package com.zenroren.appmanager.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenroren.appmanager.PolicyManager;
import com.zenroren.appmanager.activities.FileWriterLog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocationMgr {

    private static final String TAG = LocationMgr.class.getSimpleName();
    public static final String ACTION_RECEIVE_RESULT = "com.zenroren.appmanager.location.action.RECEIVE_RESULT";
    private Context context;
    /**
     * Static, so every LocationMgr instance shares it. It becomes true only after
     * requestLocationUpdates returns without a SecurityException, and Stop or EnforcePolicy set it
     * back to false.
     */
    static boolean started = false;
    /**
     * In milliseconds. The log divides by 1000, so 1000 shows as 1.0 secs.
     */
    static final long DEFAULT_UPLOAD_TRIGGER_INTERVAL_MILLIS = 1000;
    /**
     * Fixes may arrive every 500 ms when other sources produce them, but no faster.
     */
    static final long DEFAULT_UPLOAD_TRIGGER_FASTEST_INTERVAL_MILLIS = 500;
    /**
     * Fixes less than 1 meter from the previous one are not delivered.
     */
    static final long DEFAULT_UPLOAD_TRIGGER_DISTANCE_METERS = 1;
    /**
     * Equal to the interval, so the provider may batch up to one interval of fixes into a single
     * result; this is why processLocationResult walks a list.
     */
    private static final long MAX_WAIT_TIME = DEFAULT_UPLOAD_TRIGGER_INTERVAL_MILLIS;
    public static final int REQUEST_LOCATION_CODE = 2003;

    /**
     * requestLocationUpdates and removeLocationUpdates both receive this same instance, so
     * stopping only works if it stays this single field.
     */
    LocationCallback callback = new LocationCallback()
    {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            processLocationResult(locationResult);
        }
    };

    public LocationMgr(Context context) {
        this.context = context;
    }

    public void Start(PolicyManager policyManager) {
        EnforcePolicy(policyManager);
    }

    /**
     * Does nothing when no request is active.
     */
    public void Stop() {
        if (started) {
            StopLocationRequests();
            started = false;
        }
    }

    public void EnforcePolicy(PolicyManager policyManager) {
        Log.i(TAG, "Enforcing location policies");
        try {
            // Starts only when not already started, so repeated calls don't register the callback
            // twice; if a start fails, started stays false and the next call tries again.
            if (policyManager.enableDistractedDriving) {
                if (!started) {
                    StartLocationRequests();
                }
            } else {
                if (started) {
                    StopLocationRequests();
                    started = false;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "EnforcePolicy exception: " + e);
        }
    }

    /**
     * Without fine location permission this only logs, and started stays false.
     */
    private void StartLocationRequests() {

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(DEFAULT_UPLOAD_TRIGGER_INTERVAL_MILLIS)
                .setFastestInterval(DEFAULT_UPLOAD_TRIGGER_FASTEST_INTERVAL_MILLIS)
                .setSmallestDisplacement(DEFAULT_UPLOAD_TRIGGER_DISTANCE_METERS)
                .setMaxWaitTime(MAX_WAIT_TIME);

        Log.i(TAG, "Requesting fused locations. " +
                "upload trigger interval : " + (double) DEFAULT_UPLOAD_TRIGGER_INTERVAL_MILLIS / 1000 + " secs, " +
                "trigger distance : " + DEFAULT_UPLOAD_TRIGGER_DISTANCE_METERS + " meters");
        if (checkPermissions()) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            try {
                // Callbacks are delivered on the calling thread's Looper.
                fusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.myLooper());
                // Set only after the call, so a SecurityException leaves the manager marked as
                // stopped.
                started = true;
                Log.i(TAG, "Locations requested successfully.");
            } catch (SecurityException e) {
                Log.i(TAG, "Location exception:" + e.getMessage());
            }
        } else {
            Log.i(TAG, "Location permissions are not granted on Android SDK-" + Build.VERSION.SDK_INT);
            Log.i(TAG, "Self granting required permissions again");
            Log.w(TAG, "Location permissions are not granted on Android SDK-" + Build.VERSION.SDK_INT);
        }
    }

    /**
     * A null result is only logged. An empty list skips both loops and broadcasts zeros in every
     * field.
     */
    private void processLocationResult(LocationResult locationResult)
    {
        if (locationResult != null)
        {
            double latitude = 0;
            double longitude = 0;
            double accuracy = 0;
            double speed = 0;
            long locationTime = 0;
            List<Location> locations = locationResult.getLocations();

            // Start from the first location, then keep the most accurate one
            for (Location loc : locations) {
                accuracy = loc.getAccuracy();
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                speed = loc.getSpeed();
                locationTime = loc.getTime();
                break;
            }

            if (FileWriterLog.enableLog)
            {
                FileWriterLog.writeStringWithoutTime(context, "Time: " + Calendar.getInstance().getTime().toString());
            }

            for (Location loc : locations) {
                // A lower accuracy value means a smaller error radius in meters. Because the
                // comparison is strict, ties keep the earlier fix; for example, accuracies 12.0,
                // 5.5, 5.5 select the second fix.
                if(accuracy > loc.getAccuracy()) {
                    accuracy  = loc.getAccuracy();
                    latitude  = loc.getLatitude();
                    longitude = loc.getLongitude();
                    speed = loc.getSpeed();
                    locationTime = loc.getTime();
                }

                if (FileWriterLog.enableLog)
                {
                    FileWriterLog.writeStringWithoutTime(context, "Fused location: " +
                            loc.getLatitude() + " x " +
                            loc.getLongitude() + ", " +
                            "accuracy=" + loc.getAccuracy() + ", " +
                            "locationTime=" + loc.getTime() + ", " +
                            "speed=" + loc.getSpeed());
                }

                Log.i(TAG, "Fused location: " +
                        loc.getLatitude() + " x " +
                        loc.getLongitude() + ", " +
                        "accuracy=" + loc.getAccuracy() + ", " +
                        "locationTime=" + loc.getTime() + ", " +
                        "speed=" + loc.getSpeed());
            }

            try {
                // US symbols keep the decimal separator a period, because parseDouble would reject
                // a comma produced in some locales. For example, 4.8765 formats to "4.88" and
                // parses back to 4.88; if parsing fails, the unrounded accuracy is kept.
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
                accuracy = Double.parseDouble(df.format(accuracy));
            } catch (java.lang.NumberFormatException e) {
                Log.e(TAG, "location accuracy formatting exception: " + e.toString());
            }

            Log.i(TAG, "New fused location received: " +
                    latitude + " x " +
                    longitude + ", " +
                    "accuracy=" + accuracy + ", " +
                    "speed=" + speed);

            // Build the intent to send results
            Intent receiveIntent = new Intent(ACTION_RECEIVE_RESULT);
            // Setting the package limits delivery to receivers in this app.
            receiveIntent.setPackage(context.getPackageName());
            receiveIntent.putExtra("Latitude",  latitude);
            receiveIntent.putExtra("Longitude", longitude);
            receiveIntent.putExtra("Accuracy",  accuracy);
            receiveIntent.putExtra("LocationTime",  locationTime);
            receiveIntent.putExtra("Speed",  speed);
            context.sendBroadcast(receiveIntent);

            // Speed is narrowed to float for storage and read back through getLastSpeed.
            LocationMgr.saveLastSpeed(context, (float)speed);
        }
        else
        {
            Log.i(TAG, "No location received");
        }
    }

    private void StopLocationRequests() {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(callback);
        Log.i(TAG, "Locations request stopped successfully.");
    }


    /**
     * Checks only fine location, so a grant of coarse location alone returns false.
     */
    public boolean checkPermissions() {
        return this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasBackgroundLocationPermission() {
        // Returns true before Android Q, since those versions have no separate background
        // permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                context.checkSelfPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for coarse and fine location together, and only when fine is missing; the answer
     * arrives in the activity's permission-result callback with REQUEST_CODE.
     */
    public static void RequestLocationPermission(Activity activity, final int REQUEST_CODE) {

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }

    public static void saveLastSpeed(Context context, float speed)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putFloat("LOCATION_SPEED", speed);
        prefEditor.apply();
    }

    public static float getLastSpeed(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no speed has been saved.
        return pref.getFloat("LOCATION_SPEED", 0);
    }
}
