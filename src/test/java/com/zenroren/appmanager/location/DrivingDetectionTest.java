/*
 * Robolectric tests for distracted-driving detection. Each test feeds in one kind of input: policy
 * changes with a permission result, the location-services prompt, a batch of fused locations, or
 * activity-transition broadcasts. It then checks the outcome through sent broadcasts, shown
 * dialogs and the values LocationMgr and TransitionMgr save. setUp turns the policy on before
 * every test; lastBroadcast reads back results, while location and transition build inputs.
 */
package com.zenroren.appmanager.location;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.zenroren.appmanager.Home;
import com.zenroren.appmanager.transition.TransitionMgr;
import com.zenroren.appmanager.transition.TransitionReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrivingDetectionTest {

    @Before
    public void setUp() {
        // The flag is static, so it is reset here; without this a value left by an earlier test
        // would carry into the next test's assertFalse.
        LocationMgr.started = false;
        installMdm();
        installApp("com.example.alpha", "Alpha");
        setPolicy("allowAllApps", "true");
        setPolicy("enableDistractedDriving", "true");
    }

    /**
     * Walks the sent intents from the end so the newest match wins, and gives null when none was
     * sent; callers dereference the result directly.
     */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(context()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    static Location location(double latitude, double longitude, float accuracy, float speed) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(1700000000000L);
        return location;
    }

    @Test
    public void homeStartsDetectionWithThePolicyAndStopsItWhenTurnedOff() throws Exception {
        Home home = startHome();
        // Home starts nothing while permissions are missing, and the request it makes carries
        // TransitionMgr's request code.
        assertFalse(LocationMgr.started);
        assertEquals(TransitionMgr.REQUEST_PERMISSION_CODE, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        // The shadow grants all three permissions first, then the result is delivered with
        // LocationMgr's request code, not the TransitionMgr code asserted above.
        home.onRequestPermissionsResult(LocationMgr.REQUEST_LOCATION_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(LocationMgr.started);
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent (request
        // code 0 and an equal intent) already exists, so a non-null result proves the transition
        // updates were registered.
        Intent updates = new Intent(context(), TransitionReceiver.class).setAction(TransitionReceiver.ACTION_PROCESS_UPDATES);
        assertNotNull(PendingIntent.getBroadcast(context(), 0, updates, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        setPolicy("enableDistractedDriving", "false");
        // The stop is polled for rather than asserted at once, as it may land after setPolicy
        // returns.
        waitFor(() -> !LocationMgr.started);
    }

    @Test
    public void locationPromptShowsOnceEachTimeThePolicyTurnsOn() throws Exception {
        shadowOf(context().getSystemService(LocationManager.class)).setLocationEnabled(false);
        startHome();
        // Location services are off, so starting Home shows the prompt once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // An unrelated policy change must not show the prompt again, so the count stays at 1.
        setPolicy("iconLayoutColumn", "3");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Turning the policy off and on again shows a second prompt, bringing the count to 2.
        setPolicy("enableDistractedDriving", "false");
        ShadowLooper.idleMainLooper();
        setPolicy("enableDistractedDriving", "true");
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void mostAccurateLocationOfABatchIsBroadcastAndItsSpeedSaved() throws Exception {
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startHome();
        // Accuracy is a radius, so lower wins: 20 loses, and the tie at 3.14159 goes to the
        // earlier location (51.5, -0.12, speed 7.5), not the later one at (2, 2).
        LocationHelper.locationMgr.callback.onLocationResult(LocationResult.create(List.of(
                location(1, 1, 20f, 1f), location(51.5, -0.12, 3.14159f, 7.5f), location(2, 2, 3.14159f, 2f))));
        Intent result = lastBroadcast(LocationMgr.ACTION_RECEIVE_RESULT);
        assertEquals(context().getPackageName(), result.getPackage());
        assertEquals(51.5, result.getDoubleExtra("Latitude", 0), 0);
        assertEquals(-0.12, result.getDoubleExtra("Longitude", 0), 0);
        // 3.14159 comes back as 3.14, to two decimals, and is compared with zero tolerance.
        assertEquals(3.14, result.getDoubleExtra("Accuracy", 0), 0);
        assertEquals(7.5, result.getDoubleExtra("Speed", 0), 0);
        // The chosen speed is also saved and read back through getLastSpeed.
        assertEquals(7.5f, LocationMgr.getLastSpeed(context()), 0);
    }

    static Intent transition(int type) {
        ActivityTransitionResult result = new ActivityTransitionResult(List.of(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, type, 1000L)));
        Intent intent = new Intent(context(), TransitionReceiver.class).setAction(TransitionReceiver.ACTION_PROCESS_UPDATES);
        // The result is stored under the extra that ActivityTransitionResult reads, so the
        // receiver gets the intent in the form Play services would send it.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        return intent;
    }

    @Test
    public void vehicleTransitionsAreBroadcastAndSaved() {
        context().sendBroadcast(transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        // Idling the main looper delivers the broadcast to TransitionReceiver, along with any
        // broadcast that TransitionReceiver sends in turn.
        ShadowLooper.idleMainLooper();
        Intent entered = lastBroadcast(TransitionReceiver.ACTION_RECEIVE_RESULT);
        assertTrue(entered.getBooleanExtra("Transition", false));
        assertEquals("vehicle", entered.getStringExtra("Status"));
        assertTrue(TransitionMgr.getLastTransitionActivity(context()));

        // Both events carry IN_VEHICLE; after the exit the saved transition flag is false while
        // the saved status still reads vehicle.
        context().sendBroadcast(transition(ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        ShadowLooper.idleMainLooper();
        assertFalse(lastBroadcast(TransitionReceiver.ACTION_RECEIVE_RESULT).getBooleanExtra("Transition", true));
        assertFalse(TransitionMgr.getLastTransitionActivity(context()));
        assertEquals("vehicle", TransitionMgr.getLastStatus(context()));
    }
}
