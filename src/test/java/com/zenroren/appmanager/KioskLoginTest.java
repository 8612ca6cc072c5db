/*
 * Drives the kiosk admin login, the device-information screen and crash upload against a local
 * agent web service holding one account. setUp installs one allowed app and one hidden app and
 * writes the customer and agent ids; each test gets its own service, stopped in tearDown. Logins
 * go through the login helper, which clicks the button and waits for the result dialog, so tests
 * read outcomes as dialog messages.
 */
package com.zenroren.appmanager;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenroren.appmanager.Utils.HashUtils;
import com.zenroren.stubs.AgentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KioskLoginTest {
    /**
     * Kept in a field so tearDown, and tests that stop the service early or read its recorded
     * reports, reach the same instance.
     */
    AgentService service;

    @Before
    public void setUp() throws Exception {
        installMdm();
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.hidden", "Hidden");
        setPolicy("allowedApps", "com.example.alpha");
        setPolicy("CustId", "C42");
        setPolicy("AgentId", "A7");
        service = startAgentService("admin@example.org", "s3cret");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    static String login(KioskLogin screen, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.userideditor)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordeditor)).setText(password);
        // The dialog shown before the click is remembered so an earlier result is not mistaken for
        // the new one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.loginbutton).performClick();
        // A progress dialog appears while the request runs; waiting past it ensures the message
        // read is the final result.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rightAccountUnlocksTheKiosk() throws Exception {
        KioskLogin screen = Robolectric.buildActivity(KioskLogin.class, openFromHomeMenu(R.id.menu_admin_login)).setup().get();
        // The screen is started from the intent that Home's menu item sends.
        assertEquals("Logged in successfully.", login(screen, "admin@example.org", "s3cret"));
        // The unlock, the broadcast and the finish are checked only after this button is clicked
        // and posted work has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(AppInit.getPolicyManager().isAdminUnlocked());
        assertTrue(shadowOf(context()).getBroadcastIntents().stream()
                .anyMatch(i -> Globals.AdminUnlockBroadcast.equals(i.getAction())));
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        final Home home = Robolectric.buildActivity(Home.class, back).setup().get();
        // The new Home then also lists Hidden, since an unlocked kiosk shows all launcher apps.
        waitFor(() -> labels(home).equals(List.of("Alpha", "Hidden")));
    }

    @Test
    public void eachFailedLoginHasItsMessage() throws Exception {
        // Built without an intent, so login also works when the screen is not opened from Home.
        KioskLogin screen = Robolectric.buildActivity(KioskLogin.class).setup().get();
        // The checks run in this order on one screen: wrong password, unknown account, empty
        // email, email without an at sign, empty password, then unreachable service. Each helper
        // call waits for a dialog newer than the last.
        assertEquals("Invalid Password. Please try again!", login(screen, "admin@example.org", "wrong"));
        assertTrue(login(screen, "nobody@example.org", "s3cret").startsWith("Your account is not registered"));
        assertTrue(login(screen, "", "s3cret").startsWith("Invalid Email."));
        assertTrue(login(screen, "admin-at-example", "s3cret").startsWith("Invalid Email."));
        assertTrue(login(screen, "admin@example.org", "").startsWith("Invalid Password. Please re-enter"));
        service.stop();
        // With the service stopped the request fails, and the unlock flag stays false.
        assertTrue(login(screen, "admin@example.org", "s3cret").startsWith("Can not login"));
        assertFalse(AppInit.getPolicyManager().isAdminUnlocked());
    }

    @Test
    public void hashIsLowercaseHexOfTheUtf8Bytes() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtils.GetStringHash("abc", "SHA-1"));
    }

    @Test
    public void settingsShowDeviceInformationAndDashboardData() throws Exception {
        setPolicy("DeviceInfo", "Tablet 7, serial 123");
        final KioskSettings screen = Robolectric.buildActivity(KioskSettings.class,
                openFromHomeMenu(R.id.menu_device_information)).setup().get();
        assertEquals("Tablet 7, serial 123", ((TextView) screen.findViewById(R.id.txtDeviceDetails)).getText().toString());
        final TextView dashboard = screen.findViewById(R.id.txtDashboardDetails);
        // The dashboard text arrives from the service in the background, so the test polls until
        // it is non-empty. It ends with the customer and agent ids from setUp and a report count
        // of zero.
        waitFor(() -> dashboard.getText().length() > 0);
        assertTrue(dashboard.getText().toString().endsWith("Customer C42, agent A7: 0 error reports"));

        // getAppPolicy is called after the row is deleted so the policy manager rereads it before
        // the new screen is built; without device info that view is GONE.
        context().getContentResolver().delete(PolicyManager.POLICY_URI, "name=?", new String[]{"DeviceInfo"});
        AppInit.getPolicyManager().getAppPolicy();
        KioskSettings without = Robolectric.buildActivity(KioskSettings.class).setup().get();
        assertEquals(View.GONE, without.findViewById(R.id.txtDeviceDetails).getVisibility());
    }

    @Test
    public void crashReportReachesTheService() throws Exception {
        // UploadCrashTask is an inner class, so it needs a CrashMgr instance; its two arguments
        // become the report's error and the trailing other field.
        new CrashMgr(context()).new UploadCrashTask().execute("can not load apps", "trace line");
        waitFor(() -> service.reports.size() == 1);
        Map<String, String> report = service.reports.get(0);
        assertEquals("AppManager", report.get("name"));
        assertEquals("can not load apps", report.get("error"));
        // otherinfo joins its fields with " | ": the customer and agent ids from setUp, the app
        // version, the OS version, then the extra text.
        assertTrue(report.get("otherinfo").startsWith("custid=C42 | agentid=A7 | version=1.0 | osver="));
        assertTrue(report.get("otherinfo").endsWith(" | other=trace line"));
    }
}
