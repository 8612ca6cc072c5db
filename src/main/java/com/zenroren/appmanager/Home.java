/*
 * Runs the kiosk home screen. onCreate builds the shared LocationMgr and a TransitionMgr, and
 * refreshUI uses both. refreshUI applies each new policy: with distracted driving on, it asks for
 * the location and activity recognition permissions, shows the location prompt on the off-to-on
 * change and starts transition detection; otherwise it stops detection. A granted permission
 * reruns refreshUI with the current policy, and onDestroy stops the location manager.
 */
package com.zenroren.appmanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.zenroren.appmanager.activities.AccessibilitySettings;
import com.zenroren.appmanager.activities.BluetoothSettings;
import com.zenroren.appmanager.activities.DistractedDriving;
import com.zenroren.appmanager.activities.WifiSettings;
import com.zenroren.appmanager.location.LocationHelper;
import com.zenroren.appmanager.location.LocationMgr;
import com.zenroren.appmanager.transition.TransitionMgr;

/**
 * The kiosk home screen: the grid of allowed apps, a menu of the device screens, and the
 * distracted driving detection that the policy turns on.
 */
public class Home extends FragmentActivity {
    /**
     * Created in onCreate and reused for every policy refresh, so starts and stops go to one
     * detector.
     */
    TransitionMgr transitionMgr;
    /**
     * False at start, so the first policy with distracted driving on shows the prompt; later
     * refreshes with it still on skip it.
     */
    boolean distractedDrivingOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The grid's loader calls refreshUI while the layout is set, so these come first.
        LocationHelper.locationMgr = new LocationMgr(this);
        transitionMgr = new TransitionMgr(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Maps the menu id to the screen it opens, e.g. menu_wifi to WifiSettings; any other id
        // leaves screen null.
        Class<?> screen = id == R.id.menu_admin_login ? KioskLogin.class
                : id == R.id.menu_device_information ? KioskSettings.class
                : id == R.id.menu_wifi ? WifiSettings.class
                : id == R.id.menu_bluetooth ? BluetoothSettings.class
                : id == R.id.menu_accessibility ? AccessibilitySettings.class
                : id == R.id.menu_distracted_driving ? DistractedDriving.class : null;
        if (screen == null) {
            // Ids outside the chain go to the platform's default handling.
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    /**
     * Applies the policy to what Home runs: location updates and vehicle transition detection
     * while distracted driving is on. The location prompt shows only when it turns on.
     */
    public void refreshUI(PolicyManager pmgr) {
        // Both permission requests run on every refresh with the feature on, not just the first.
        if (pmgr.enableDistractedDriving) {
            LocationMgr.RequestLocationPermission(this, LocationMgr.REQUEST_LOCATION_CODE);
            TransitionMgr.RequestRecognitionPermission(this, TransitionMgr.REQUEST_PERMISSION_CODE);
            if (!distractedDrivingOn) {
                LocationHelper.enableLocationPrompt(this);
            }
            distractedDrivingOn = true;
            transitionMgr.StartActivityDetection();
        } else {
            distractedDrivingOn = false;
            transitionMgr.StopActivityDetection();
        }
        // Runs after either branch, so the location manager sees each policy whether the feature
        // is on or off.
        LocationHelper.locationMgr.EnforcePolicy(pmgr);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant applies the policy again; a refused or overlapping request answers empty.
        if ((requestCode == LocationMgr.REQUEST_LOCATION_CODE || requestCode == TransitionMgr.REQUEST_PERMISSION_CODE)
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshUI(AppInit.getPolicyManager());
        }
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy; the manager was made with this activity in onCreate.
        LocationHelper.locationMgr.Stop();
        super.onDestroy();
    }
}
