/*
 * Shows whether the device is treated as driving, shows whether outgoing calls are blocked, and
 * sends enforce or lift requests to an external agent component. Location fixes and
 * activity-transition results both arrive through one receiver. Fixes pass through
 * setStatusBySpeed, while transitions set the state directly, and both paths end in
 * enforceDDPolicy. Confirming an override sends a lift request and stores the time in default
 * shared preferences, which enforceDDPolicy reads to drop automatic enforce requests for ten
 * minutes. refreshUI rereads the call restriction on resume, right after each send and again five
 * seconds later.
 */
package com.zenroren.appmanager.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenroren.appmanager.Manifest;
import com.zenroren.appmanager.R;
import com.zenroren.appmanager.location.LocationMgr;
import com.zenroren.appmanager.transition.TransitionMgr;
import com.zenroren.appmanager.transition.TransitionReceiver;

import java.util.Locale;

/**
 * Screen that shows whether the device is treated as driving and forwards enforce or lift requests
 * to the agent in the com.zenroren.device.security package. Location fields are static, so the
 * last received fix outlives this instance and is what every request carries; before any fix they
 * stay 0.
 */
public class DistractedDriving extends Activity {
    static double longitude;
    static double latitude;
    static double accuracy;
    static double speed;
    TextView vehicle_state, vehicle_speed;
    Button override_driver_button, override_passenger_button;
    static long locationTime;
    /**
     * Length in milliseconds (600,000) of the window after a confirmed override during which
     * enforceDDPolicy drops enforce requests that are not themselves overrides.
     */
    long OVERRIDE_REQUEST_TIME_EXCEED = 10 * 60 * 1000;// 10 mins.
    ImageView back_button,distracted_driving_background,distracted_driving_status;
    Button export_log;

    /**
     * Both thresholds compare the raw speed extra, before unitSpeed is applied. A speed of 4.0
     * displays as about 8.95 mph, and 0.5 displays as about 1.12 mph.
     */
    private static final double IN_DRIVING_SPEED = 4.0d;
    private static final double STOPPED_DRIVING_SPEED = 0.5d;
    /**
     * Factor applied to the raw speed to get the value shown, logged and sent as mph.
     */
    double unitSpeed = 2.23694;

    /**
     * Handles both the location action and the transition action. A fix overwrites the static
     * location fields before setStatusBySpeed runs, so the request that follows carries the new
     * fix. An extra that is missing reads as 0.
     */
    BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (LocationMgr.ACTION_RECEIVE_RESULT.equals(intent.getAction())) {
                    latitude = intent.getDoubleExtra("Latitude", 0.0);
                    longitude = intent.getDoubleExtra("Longitude", 0.0);
                    accuracy = intent.getDoubleExtra("Accuracy", 0.0);
                    speed = intent.getDoubleExtra("Speed", 0.0);
                    locationTime = intent.getLongExtra("LocationTime", 0);

                    if(FileWriterLog.enableLog) {
                        FileWriterLog.writeString(context,"New fused location received: " + latitude + " x " + longitude
                                + ", accuracy=" + accuracy + ", speed=" + (String.format("%.2f", (speed*unitSpeed))) + " mph");
                    }
                    setStatusBySpeed(context,speed);

                } else if (TransitionReceiver.ACTION_RECEIVE_RESULT.equals(intent.getAction())) {
                    // A missing Transition extra reads as false, so a "vehicle" status without it
                    // takes the exit branch. Any other status changes nothing.
                    boolean transitionType = intent.getBooleanExtra("Transition", false);
                    String activityType = intent.getStringExtra("Status");
                    if(FileWriterLog.enableLog) {
                        FileWriterLog.writeString(context, "Activity Type: " + activityType + ", Transition Type: " + transitionType);
                    }
                    if (transitionType && "vehicle".equals(activityType)) {
                        /** Enter to vehicle */
                        vehicle_state.setText(R.string.in_driving);
                        vehicle_speed.setVisibility(View.VISIBLE);
                        enforceDDPolicy(true,false,"");
                    } else if(!transitionType && "vehicle".equals(activityType)){
                        /** Exit from vehicle */
                        vehicle_state.setText(R.string.stopped_driving);
                        vehicle_speed.setVisibility(View.INVISIBLE);
                        enforceDDPolicy(false,false,"");
                    }
                }
            }
        }
    };

    /**
     * Gives the call restriction a second read five seconds after a send, so a change that lands
     * after the immediate refresh still reaches the icon and buttons.
     */
    Handler blockStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshUI();
        }
    };

    /**
     * Decides between driving and stopped in three bands and sends the matching request each time,
     * even when the state is unchanged.
     */
    private void setStatusBySpeed(Context context,double speed){
        if(vehicle_speed != null) {
            vehicle_speed.setText(getString(R.string.format_mph,(speed*unitSpeed)));
        }
        boolean isApplied = false;
        if(speed <= STOPPED_DRIVING_SPEED){
            vehicle_state.setText(R.string.stopped_driving);
            vehicle_speed.setVisibility(View.INVISIBLE);
            enforceDDPolicy(false,false,"");
            isApplied = true;
        }else if(speed > IN_DRIVING_SPEED){
            vehicle_state.setText(R.string.in_driving);
            vehicle_speed.setVisibility(View.VISIBLE);
            enforceDDPolicy(true,false,"");
            isApplied = true;
        }else if("vehicle".equals(TransitionMgr.getLastStatus(this)) && TransitionMgr.getLastTransitionActivity(this)){
            vehicle_state.setText(R.string.in_driving);
            vehicle_speed.setVisibility(View.VISIBLE);
            enforceDDPolicy(true,false,"");
            isApplied = true;
        }
        // Reached only in the middle band when the last transition does not say driving.
        if(!isApplied){
            /** Default, stop driving */
            vehicle_state.setText(R.string.stopped_driving);
            vehicle_speed.setVisibility(View.INVISIBLE);
            enforceDDPolicy(false,false,"");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distracted_driving);
        vehicle_state = findViewById(R.id.vehicle_state);
        vehicle_speed = findViewById(R.id.vehicle_speed);
        override_driver_button = findViewById(R.id.override_dd_policies);
        override_passenger_button = findViewById(R.id.not_driving);
        back_button = findViewById(R.id.back_button);
        distracted_driving_background = findViewById(R.id.distracted_driving_background);
        distracted_driving_status = findViewById(R.id.distracted_driving_status);
        export_log = findViewById(R.id.export_log);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Both buttons send a lift with override set, differing only in the requester label. They
        // act only while calls are blocked, matching the enabled state refreshUI sets.
        override_driver_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshUI();
                if (IsCallsBlocked()) {
                    ConfirmOverride(false,true,"driver");
                }
            }
        });
        override_passenger_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshUI();
                if (IsCallsBlocked()) {
                    ConfirmOverride(false,true,"passenger");
                }
            }
        });

        export_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileWriterLog.copyLog(DistractedDriving.this);
            }
        });

        // Must run after the views are found, because it writes to them. It uses the speed stored
        // by LocationMgr, but the request carries whatever the static location fields hold, which
        // is 0 before any fix.
        setStatusBySpeed(this, LocationMgr.getLastSpeed(this));

        // Registered once here and released in onDestroy, so fixes still reach the agent while the
        // screen is stopped, such as with the display off.
        IntentFilter filter = new IntentFilter(LocationMgr.ACTION_RECEIVE_RESULT);
        filter.addAction(TransitionReceiver.ACTION_RECEIVE_RESULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, a runtime receiver has to declare its export state; this one accepts
            // only broadcasts from within the app.
            registerReceiver(mLocationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 only senders holding this app's signature permission reach it.
            registerReceiver(mLocationReceiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    private boolean IsCallsBlocked() {
        // Below API 21 this always reports unblocked, which keeps both override buttons disabled.
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The user restriction is the only signal of blocking here; nothing records what the
            // agent was asked to do.
            return um.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS);
        }
        return false;
    }

    // To check the call blocked and change the state in UI.
    private void refreshUI() {

        if(FileWriterLog.enableLog) {
            FileWriterLog.writeString(this,"Call Blocked Status: " + IsCallsBlocked());
        }
        // The override buttons are enabled only while the restriction is present, since an
        // override means nothing when calls are already allowed.
        if (IsCallsBlocked()) {
            distracted_driving_status.setImageResource(R.drawable.phone_block);
            override_passenger_button.setEnabled(true);
            override_driver_button.setEnabled(true);
        } else {
            distracted_driving_status.setImageResource(R.drawable.phone_no_block);
            override_passenger_button.setEnabled(false);
            override_driver_button.setEnabled(false);
        }
    }

    // For dialog box on selecting positive
    private void ConfirmOverride(final boolean enforce, final boolean override, final String requester) {

        // The dialog is not cancelable, so only Cancel or Confirm closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));

        builder.setMessage(R.string.distracted_driving_confirm)
                .setTitle(R.string.distracted_driving)
                .setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'No' Button
                dialog.dismiss();
            }
        })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //  Action for 'Yes' Button
                        enforceDDPolicy(enforce,override,requester);
                        saveOverrideTime();
                        dialog.dismiss();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain and loss, and fixes the height to the drawable's aspect ratio.
        // For example, a width of 1080 with a 720x480 drawable gives 1080*480/720 = 720. The
        // multiplication happens before the integer division, so precision is kept.
        int width = distracted_driving_background.getWidth();

        Drawable resource = getResources().getDrawable(R.drawable.distracted_driver_background);
        int intrinsicWidth = resource.getIntrinsicWidth();
        int intrinsicHeight = resource.getIntrinsicHeight();

        // Adjust Background acc to concern ratio
        int height = width * intrinsicHeight / intrinsicWidth;

        distracted_driving_background.getLayoutParams().height = height;
        distracted_driving_background.requestLayout();
    }

    private void enforceDDPolicy(boolean enforce, boolean override, String requester) {

        if(FileWriterLog.enableLog) {
            FileWriterLog.writeString(this, "enforce: " + enforce + ", override: " + override + ", requester" + requester);
        }
        // A request goes through when it is an override, a lift, there is no stored override (-1),
        // or at least ten minutes have passed since the override. For example, after an override
        // at time T, an enforce at T+4 min is dropped, and one at T+10 min is sent. Lifts are
        // never held back.
        if (override || !enforce || getOverrideTime() == -1 || (System.currentTimeMillis() - getOverrideTime()) >= OVERRIDE_REQUEST_TIME_EXCEED) {
            Intent intent = new Intent();
            intent.setAction("com.zenroren.device.security.action.DD_ENFORCE");
            intent.putExtra("Enforce", enforce);
            intent.putExtra("Override ", override);
            if (!TextUtils.isEmpty(requester))
                intent.putExtra("Requester", requester);
            intent.putExtra("Latitude", latitude);
            intent.putExtra("Longitude", longitude);
            intent.putExtra("Accuracy", accuracy);
            // The speed is sent as mph rounded to two places. Locale.US keeps a '.' decimal point,
            // which Double.parseDouble needs. For example, a raw 5.0 gives 11.1847, which is
            // formatted as "11.18" and sent as 11.18.
            double mph = speed*unitSpeed;
            String formattedSpeed = String.format(Locale.US, "%.2f",mph);
            intent.putExtra("Speed", Double.parseDouble(formattedSpeed));
            intent.putExtra("LocationTime", locationTime);
            intent.putExtra("Source", "appmanager");
            // Lets the broadcast reach the agent even while its package is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // The broadcast is explicit, so it goes only to that receiver class in that package.
            intent.setComponent(new ComponentName("com.zenroren.device.security", "com.zenroren.device.agent.CPBroadcastReceiver"));
            sendBroadcast(intent);
            // The UI is refreshed at once and again after five seconds through blockStatusHandler.
            refreshUI();
            blockStatusHandler.sendEmptyMessageDelayed(0,5*1000);
        }else{
            if(FileWriterLog.enableLog) {
                FileWriterLog.writeString(this, "Enforce can't. Since override requested in " + FileWriterLog.getTimeString(getOverrideTime(), "dd/MM/yyyy hh:mm:ss"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in onCreate, so fixes keep arriving while the
        // activity is stopped but not destroyed.
        unregisterReceiver(mLocationReceiver);

    }
    /**
     * apply() writes to disk in the background, but it updates the in-memory preferences at once,
     * so getOverrideTime sees the new stamp immediately.
     */
    void saveOverrideTime(){
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("OVERRIDE_REQUEST_TIME",System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns -1 when no override has ever been confirmed, which the gate in enforceDDPolicy
     * treats as no override.
     */
    long getOverrideTime(){
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        return preference.getLong("OVERRIDE_REQUEST_TIME",-1);
    }
}
