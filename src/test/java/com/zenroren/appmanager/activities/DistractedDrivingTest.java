/*
 * Checks how the driving screen turns location broadcasts and activity transitions into a driving
 * or stopped state, and what it tells the separate security agent each time. The speed helper
 * posts a fixed location with a chosen speed to the screen's receiver; the request helpers collect
 * every DD_ENFORCE broadcast sent so far, so a test can read the latest one or count them.
 * Override and not-driving confirmations, the ten-minute hold-back stored in default shared
 * preferences, and log export are checked through the same broadcasts and files.
 */
package com.zenroren.appmanager.activities;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.location.LocationMgr;
import com.zenroren.appmanager.transition.TransitionMgr;
import com.zenroren.appmanager.transition.TransitionReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistractedDrivingTest {

    /**
     * Posts one location result, scoped to this app's package, with only the speed varied; idling
     * the looper lets the screen update and send any agent request before the caller asserts.
     */
    static void speed(double speed) {
        context().sendBroadcast(new Intent(LocationMgr.ACTION_RECEIVE_RESULT).setPackage(context().getPackageName())
                .putExtra("Latitude", 51.5).putExtra("Longitude", -0.12).putExtra("Accuracy", 4.0)
                .putExtra("Speed", speed).putExtra("LocationTime", 1700000000000L));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Filters every broadcast recorded so far down to the agent's enforce action, keeping send
     * order so the last entry is the newest request.
     */
    static List<Intent> agentRequests() {
        List<Intent> requests = new ArrayList<Intent>();
        for (Intent sent : shadowOf(context()).getBroadcastIntents()) {
            if ("com.zenroren.device.security.action.DD_ENFORCE".equals(sent.getAction())) {
                requests.add(sent);
            }
        }
        return requests;
    }

    static Intent lastRequest() {
        List<Intent> requests = agentRequests();
        // Throws when no enforce request has been sent yet, which fails the calling test.
        return requests.get(requests.size() - 1);
    }

    static String state(DistractedDriving screen) {
        return ((TextView) screen.findViewById(R.id.vehicle_state)).getText().toString();
    }

    @Test
    public void stateFollowsSpeedAndTransitionsAndTheAgentIsTold() throws Exception {
        DistractedDriving screen = open(DistractedDriving.class, R.id.menu_distracted_driving);
        // 5.0 counts as driving and is shown as 11.18 mph, which is 5.0 multiplied by about 2.237
        // and rounded to two places; the same 11.18 goes to the agent as its Speed extra.
        speed(5.0);
        assertEquals(screen.getString(R.string.in_driving), state(screen));
        assertEquals("11.18 mph", ((TextView) screen.findViewById(R.id.vehicle_speed)).getText().toString());
        Intent enforce = lastRequest();
        assertTrue(enforce.getBooleanExtra("Enforce", false));
        assertEquals(11.18, enforce.getDoubleExtra("Speed", 0), 0);
        assertEquals(51.5, enforce.getDoubleExtra("Latitude", 0), 0);
        assertEquals("com.zenroren.device.security", enforce.getComponent().getPackageName());

        // 0.5 counts as stopped and the agent is told to stop enforcing.
        speed(0.5);
        assertEquals(screen.getString(R.string.stopped_driving), state(screen));
        assertFalse(lastRequest().getBooleanExtra("Enforce", true));

        // 2.0 lies between the driving and stopped readings above, so the saved vehicle transition
        // decides: true gives driving and false gives stopped.
        TransitionMgr.saveLastStatus(context(), "vehicle", true);
        speed(2.0);
        assertEquals(screen.getString(R.string.in_driving), state(screen));
        TransitionMgr.saveLastStatus(context(), "vehicle", false);
        speed(2.0);
        assertEquals(screen.getString(R.string.stopped_driving), state(screen));

        // A vehicle transition broadcast alone switches the state to driving and sends an enforce
        // request, without any new speed.
        context().sendBroadcast(new Intent(TransitionReceiver.ACTION_RECEIVE_RESULT).setPackage(context().getPackageName())
                .putExtra("Transition", true).putExtra("Status", "vehicle"));
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.in_driving), state(screen));
        assertTrue(lastRequest().getBooleanExtra("Enforce", false));
    }

    @Test
    public void confirmedOverrideIsSentAndHoldsBackEnforcingForTenMinutes() throws Exception {
        UserManager users = (UserManager) context().getSystemService(Context.USER_SERVICE);
        // With outgoing calls restricted for this user the override button is enabled.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_OUTGOING_CALLS, true);
        DistractedDriving screen = open(DistractedDriving.class, R.id.menu_distracted_driving);
        assertTrue(screen.findViewById(R.id.override_dd_policies).isEnabled());
        screen.findViewById(R.id.override_dd_policies).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent override = lastRequest();
        assertTrue(override.getBooleanExtra("Override ", false));
        assertFalse(override.getBooleanExtra("Enforce", true));
        assertEquals("driver", override.getStringExtra("Requester"));

        // While the override holds, a driving speed sends nothing, but a stopped speed still sends
        // one request.
        int sent = agentRequests().size();
        speed(5.0);
        assertEquals(sent, agentRequests().size());
        speed(0.2);
        assertEquals(sent + 1, agentRequests().size());

        // Ten minutes pass: the saved override time moves back by that much.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context());
        // Moves the saved override time back by 600000 ms (10 × 60 × 1000), so the next driving
        // reading is past the hold-back and enforcing resumes.
        preferences.edit().putLong("OVERRIDE_REQUEST_TIME", preferences.getLong("OVERRIDE_REQUEST_TIME", 0) - 10 * 60 * 1000).commit();
        speed(5.0);
        assertTrue(lastRequest().getBooleanExtra("Enforce", false));

        // The not-driving confirmation sends a request whose Requester is passenger, where the
        // override button sent driver.
        screen.findViewById(R.id.not_driving).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("passenger", lastRequest().getStringExtra("Requester"));
    }

    @Test
    public void exportCopiesTheLogAndStartsANewOne() throws Exception {
        DistractedDriving screen = open(DistractedDriving.class, R.id.menu_distracted_driving);
        // One driving reading puts a speed=11.18 mph line in the log before export.
        speed(5.0);
        screen.findViewById(R.id.export_log).performClick();
        // The export lands in an AppManager folder under the public Documents directory, and the
        // dialog message ends with the exported file's name.
        File[] exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "AppManager").listFiles();
        assertEquals(1, exported.length);
        assertTrue(Files.readString(exported[0].toPath()).contains("speed=11.18 mph"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(exported[0].getName()));
        File log = new File(screen.getFilesDir(), "log.txt");
        // Export deletes the private log.txt; the next reading starts a new log without the
        // exported lines.
        assertFalse(log.exists());
        speed(0.2);
        assertFalse(Files.readString(log.toPath()).contains("11.18"));
    }
}
