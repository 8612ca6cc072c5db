/*
 * Receives activity-transition broadcasts that Play services sends through the PendingIntent built
 * by TransitionMgr. For each in-vehicle enter or exit event, it sends a package-scoped
 * ACTION_RECEIVE_RESULT broadcast and saves the state through TransitionMgr.saveLastStatus.
 * Intents with another action, or without a transition result, cause no broadcast and no saved
 * state.
 */
package com.zenroren.appmanager.transition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

public class TransitionReceiver extends BroadcastReceiver {

    private static final String TAG = TransitionReceiver.class.getSimpleName();

    /**
     * Must match the action set in TransitionMgr.getPendingIntent; intents with any other action
     * fall through unprocessed.
     */
    public static final String ACTION_PROCESS_UPDATES =
            "com.zenroren.appmanager.transition.action.PROCESS_UPDATES";

    /**
     * The result broadcast carries a boolean "Transition" extra, true on entering and false on
     * exiting, and a "Status" extra that is always "vehicle".
     */
    public static final String ACTION_RECEIVE_RESULT =
            "com.zenroren.appmanager.transition.action.RECEIVE_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any Throwable, including one thrown while extracting the result, is caught and only
        // logged, so a failure ends in a log line rather than a crash.
        try {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_PROCESS_UPDATES.equals(action)) {       // Get the update
                    Log.d(TAG, "Transition event received");


                    ActivityTransitionResult result = null;

                    // hasResult guards extractResult, so an intent with the right action but no
                    // transition payload does nothing.
                    if (ActivityTransitionResult.hasResult(intent)) {
                        result = ActivityTransitionResult.extractResult(intent);
                        // Events arrive in time order and each one overwrites the stored state, so
                        // after a batch of ENTER then EXIT the preferences hold false from the
                        // last event.
                        for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                            // chronological sequence of events....
                            Log.d(TAG, "Activity Type: " + event.getActivityType() + ", Transition Type: "+event.getTransitionType());

                            if (event.getActivityType() == DetectedActivity.IN_VEHICLE
                                    && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {

                                Log.d(TAG, "Entering vehicle - enforcing distracted driving policies.");

                                Intent res = new Intent(ACTION_RECEIVE_RESULT);
                                // setPackage limits delivery of the result broadcast to receivers
                                // in this app.
                                res.setPackage(context.getPackageName());
                                res.putExtra("Transition", true );
                                res.putExtra("Status", "vehicle");
                                context.sendBroadcast(res);

                                // Records true, so TransitionMgr.getLastTransitionActivity reports
                                // in-vehicle until an exit event is saved.
                                TransitionMgr.saveLastStatus(context,"vehicle",true);

                            } else if (event.getActivityType() == DetectedActivity.IN_VEHICLE
                                    && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {

                                Log.d(TAG, "Exiting vehicle - removing distracted driving policies.");

                                Intent res = new Intent(ACTION_RECEIVE_RESULT);
                                res.setPackage(context.getPackageName());
                                res.putExtra("Transition", false );
                                res.putExtra("Status", "vehicle");
                                context.sendBroadcast(res);

                                // Records false, matching the false Transition extra sent just
                                // above.
                                TransitionMgr.saveLastStatus(context,"vehicle",false);

                            } else {
                                // Other combinations are only logged, with no broadcast and no
                                // saved state.
                                Log.e(TAG, "Unknown Activity Type: " + event.getActivityType() + ", Transition Type: "+event.getTransitionType());
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "Error handling transition event : " + t.toString());
        }
    }

}
