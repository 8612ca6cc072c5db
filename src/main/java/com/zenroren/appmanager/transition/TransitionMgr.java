/*
 * Registers and unregisters Google Play services activity-transition updates for entering and
 * leaving a vehicle, delivered as broadcasts to TransitionReceiver, and stores the last reported
 * transition in the default shared preferences. Start and stop each get their PendingIntent from
 * getPendingIntent, which yields an equivalent one on every call, so the stop call targets what
 * start registered. The started flag is shared by both and changes only inside asynchronous
 * success callbacks. Static helpers check or request the activity-recognition runtime permission
 * and read or write the stored status.
 */
package com.zenroren.appmanager.transition;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class TransitionMgr {

    private static final String TAG = TransitionMgr.class.getSimpleName();

    private static final String STATE_NAME = "TRANSITION_STATE";
    private static final String ACTIVITY_NAME = "TRANSITION_ACTIVITY";

    public static final int REQUEST_PERMISSION_CODE = 2004;

    /**
     * Set true only after registration succeeds and false only after removal succeeds, so while a
     * request is pending it keeps its old value and a start call made then is not skipped.
     */
    boolean started = false;

    private Context mContext;
    public TransitionMgr(Context context) {
        mContext = context;
    }

    public void StartActivityDetection() {

        if(started)
            return;

        // Only IN_VEHICLE ENTER and EXIT are requested, the two combinations TransitionReceiver
        // acts on.
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build()
        );

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build()
        );

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        // The request runs asynchronously; the listeners below fire after this method has
        // returned.
        Task<Void> task = ActivityRecognition.getClient(mContext)
                .requestActivityTransitionUpdates(request, getPendingIntent());

        task
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG,"Activity transitions was successfully registered.");
                        started = true;
                    }
                });

        task
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG,"Activity transitions could not be registered: " + e);
                    }
                });
    }

    public void StopActivityDetection() {
        // Returns early unless a registration succeeded, so nothing is removed when start failed
        // or is still pending.
        if(!started)
            return;

        Task<Void> task = ActivityRecognition.getClient(mContext)
                .removeActivityTransitionUpdates(getPendingIntent());

        // getPendingIntent rebuilds a PendingIntent matching the registered one, so cancel()
        // invalidates that one; a failed removal leaves started true, so a later stop call tries
        // again.
        task
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        //if changes were saved successfully then cancel transition listening
                        getPendingIntent().cancel();


                        Log.d(TAG,"Activity transition rRemoved successfully.");
                        started = false;
                    }
                });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG,"Activity transition removal failed.");
            }
        });

    }

    /**
     * The intent is explicit to TransitionReceiver, with a fixed action and request code 0.
     * Because these are the same on each call, Android matches the existing PendingIntent, and
     * FLAG_UPDATE_CURRENT keeps it rather than creating a new one.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, TransitionReceiver.class);
        intent.setAction(TransitionReceiver.ACTION_PROCESS_UPDATES);
        int flags = 0;
        // From Android 12 a mutability flag must be given; a mutable intent lets Play services
        // attach the transition result extras that TransitionReceiver extracts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Starting in Android 12, instead of using FLAG_UPDATE_CURRENT, specify
            // FLAG_MUTABLE unless you need it to be immutable.
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getBroadcast(mContext, 0, intent, flags);
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getBroadcast(mContext, 0, intent, flags);
        }
    }

    /**
     * Below Android 10 activity recognition is not a runtime permission, so the check passes there
     * without asking the system.
     */
    public boolean checkPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                mContext.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prompts only on Android 10 and up when not yet granted; the answer arrives in the activity's
     * onRequestPermissionsResult with requestCode, for which REQUEST_PERMISSION_CODE is declared.
     */
    public static void RequestRecognitionPermission(Activity activity, int requestCode) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                    requestCode);
        }
    }

    /**
     * Stores the status string and the in-vehicle flag together; apply() updates the in-memory
     * values at once and writes to disk in the background.
     */
    public static void saveLastStatus(Context context, String state, boolean activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(STATE_NAME,state);
        editor.putBoolean(ACTIVITY_NAME,activity);
        editor.apply();
    }

    public static String getLastStatus(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "vehicle" when nothing has been saved yet.
        return prefs.getString(STATE_NAME,"vehicle");
    }

    public static boolean getLastTransitionActivity(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when no transition has been saved yet.
        return prefs.getBoolean(ACTIVITY_NAME,false);
    }

}
