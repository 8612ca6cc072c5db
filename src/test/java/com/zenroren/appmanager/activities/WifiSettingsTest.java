/*
 * Tests the Wi-Fi settings screen and the WifiConnector class against Robolectric's shadow
 * WifiManager. The setUp method grants location, turns Wi-Fi on, loads a scan with a duplicate
 * SSID, an empty SSID and three other networks, and marks Home as the current connection. Screen
 * tests check that turning Wi-Fi on or off, joining and forgetting are sent as broadcasts to the
 * agent package, not performed directly; lastAgentRequest reads the newest broadcast and asserts
 * its target and source. The connector test instead checks direct WifiManager use: state
 * callbacks, saved configurations and removal.
 */
package com.zenroren.appmanager.activities;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.connector.WifiConnector;
import com.zenroren.appmanager.connector.interfaces.ConnectionResultListener;
import com.zenroren.appmanager.connector.interfaces.RemoveWifiListener;
import com.zenroren.appmanager.connector.interfaces.WifiStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsTest {
    /**
     * Shadowed system WifiManager; scan results and connection info set here are what the screen
     * and the connector read.
     */
    WifiManager wifi;

    /**
     * Builds a scan result by hand; capabilities decide the security label and level the reported
     * strength.
     */
    static ScanResult network(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    @Before
    public void setUp() {
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Cafe appears twice with different BSSIDs and an empty SSID appears once, so the screen
        // is expected to show three rows: Home, Cafe and Guest.
        shadowOf(wifi).setScanResults(List.of(
                network("Cafe", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -80),
                network("Guest", "00:00:00:00:00:03", "[ESS]", -50),
                network("Cafe", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -60),
                network("", "00:00:00:00:00:05", "[ESS]", -40),
                network("Home", "00:00:00:00:00:01", "[WPA2-EAP-CCMP][ESS]", -30)));
        // Home is the current connection, so it is listed first and coloured blue.
        connectTo("Home", "00:00:00:00:00:01");
    }

    /**
     * Replaces the shadow's connection info; the screen only notices on its next redraw, e.g.
     * after a broadcast.
     */
    void connectTo(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Idles the looper, then measures and lays out only the list at 480 by 800 so the requested
     * row exists; index past the shown rows returns null.
     */
    static View row(WifiSettings screen, int index) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.wifiRouterList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.wifi_name)).getText().toString();
    }

    /**
     * Takes the newest broadcast of any kind and fails unless it targets the agent package and
     * carries Source "appmanager".
     */
    static Intent lastAgentRequest() {
        List<Intent> sent = shadowOf(context()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.zenroren.device.security", last.getComponent().getPackageName());
        assertEquals("appmanager", last.getStringExtra("Source"));
        return last;
    }

    @Test
    public void listsEachNetworkOnceConnectedFirstAndRefreshScansAgain() throws Exception {
        // Every network reports 50% strength, so the icon does not depend on the -30 level and
        // Home shows signal_2.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        WifiSettings screen = open(WifiSettings.class, R.id.menu_wifi);
        assertEquals(screen.getString(R.string.wifi_enabled), ((TextView) screen.findViewById(R.id.wifi_status)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.wifiRouterList);
        // Run once so the looper is idle and the list laid out before the item count is read.
        row(screen, 0);
        assertEquals(3, list.getAdapter().getItemCount());
        View home = row(screen, 0);
        assertEquals("Home", name(home));
        assertEquals(Color.BLUE, ((TextView) home.findViewById(R.id.wifi_name)).getCurrentTextColor());
        assertEquals("EAP", ((TextView) home.findViewById(R.id.wifi_security)).getText().toString());
        assertEquals(R.drawable.signal_2, shadowOf(((ImageView) home.findViewById(R.id.wifi_signal_status)).getDrawable()).getCreatedFromResId());
        View cafe = row(screen, 1);
        assertEquals("Cafe", name(cafe));
        assertEquals(Color.BLACK, ((TextView) cafe.findViewById(R.id.wifi_name)).getCurrentTextColor());
        // A [WPA2-PSK-CCMP] capability is labelled "WPA/WPA2 PSK"; Home's [WPA2-EAP-CCMP] gives
        // "EAP".
        assertEquals("WPA/WPA2 PSK", ((TextView) cafe.findViewById(R.id.wifi_security)).getText().toString());
        assertEquals("Guest", name(row(screen, 2)));
        assertEquals("Home", ((TextView) screen.findViewById(R.id.connected_ssid)).getText().toString());

        // Refresh rereads the scan, so the list drops to the single new network.
        shadowOf(wifi).setScanResults(List.of(network("Office", "00:00:00:00:00:06", "[WEP]", -55)));
        screen.findViewById(R.id.wifiRefresh).performClick();
        assertEquals("Office", name(row(screen, 0)));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void approximateLocationAloneAsksForLocationAgain() throws Exception {
        // With only coarse location granted, opening the screen requests coarse and fine location,
        // in that order.
        shadowOf(context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiSettings screen = open(WifiSettings.class, R.id.menu_wifi);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void switchAsksTheAgentToTurnWifiOffAndOn() throws Exception {
        WifiSettings screen = open(WifiSettings.class, R.id.menu_wifi);
        // The switch does not call WifiManager; it asks the agent with Enable false while Wi-Fi is
        // on.
        screen.findViewById(R.id.wifiActivationSwitch).performClick();
        assertEquals("com.zenroren.device.security.action.WIFI_ENABLE", lastAgentRequest().getAction());
        assertFalse(lastAgentRequest().getBooleanExtra("Enable", true));

        // The test disables Wi-Fi and sends the state broadcast itself, standing in for the agent;
        // the screen then shows disabled and hides the list.
        wifi.setWifiEnabled(false);
        context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.wifi_disabled), ((TextView) screen.findViewById(R.id.wifi_status)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.wifiRouterList).getVisibility());
        screen.findViewById(R.id.wifiActivationSwitch).performClick();
        assertTrue(lastAgentRequest().getBooleanExtra("Enable", false));
    }

    /**
     * Depth-first search of a view tree for its first EditText; returns null when there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tapAsksForThePasswordAndTheAgentJoins() throws Exception {
        WifiSettings screen = open(WifiSettings.class, R.id.menu_wifi);
        // Row 1 is Cafe, a secured network, so a password dialog titled with the SSID opens.
        row(screen, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectToWifiDialog);
        assertEquals("Cafe", shadowOf(dialog).getTitle().toString());
        findEditText(dialog.getWindow().getDecorView()).setText("coffee42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent request = lastAgentRequest();
        assertEquals("com.zenroren.device.security.action.WIFI_CONNECT", request.getAction());
        assertEquals("Cafe", request.getStringExtra("SSID"));
        // The BSSID sent is 00:00:00:00:00:02, the first Cafe in the scan list at -80, not the
        // stronger -60 entry.
        assertEquals("00:00:00:00:00:02", request.getStringExtra("BSSID"));
        assertEquals("WPA/WPA2 PSK", request.getStringExtra("Security"));
        assertEquals("coffee42", request.getStringExtra("Password"));

        // Tapping the connected row only shows a toast; assertSame proves no new dialog opened.
        row(screen, 0).performClick();
        assertEquals("Already connected!", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressAsksTheAgentToForget() throws Exception {
        WifiSettings screen = open(WifiSettings.class, R.id.menu_wifi);
        // A long press on Guest asks the agent to forget that SSID and BSSID, with no dialog in
        // between.
        row(screen, 2).performLongClick();
        Intent request = lastAgentRequest();
        assertEquals("com.zenroren.device.security.action.WIFI_DISCONNECT", request.getAction());
        assertEquals("Guest", request.getStringExtra("SSID"));
        assertEquals("00:00:00:00:00:03", request.getStringExtra("BSSID"));
    }

    @Test
    public void agentAnswerShowsAndRedraws() throws Exception {
        WifiSettings screen = open(WifiSettings.class, R.id.menu_wifi);
        // The connection moves to Cafe before the agent's message arrives; the message broadcast
        // makes the screen show the text and redraw from the new connection info.
        connectTo("Cafe", "00:00:00:00:00:02");
        context().sendBroadcast(new Intent("com.zenroren.appmanager.action.WIFI_MESSAGE").putExtra("message", "Connected to Cafe"));
        ShadowLooper.idleMainLooper();
        assertEquals("Connected to Cafe", ShadowToast.getTextOfLatestToast());
        assertEquals("Cafe", ((TextView) screen.findViewById(R.id.connected_ssid)).getText().toString());
        assertEquals("Cafe", name(row(screen, 0)));
    }

    @Test
    public void connectorJoinsForgetsAndSwitchesOnTheWifiManager() {
        WifiConnector connector = new WifiConnector(context());
        final List<String> events = new ArrayList<String>();
        connector.registerWifiStateListener(new WifiStateListener() {
            public void onWifiDisabling() { events.add("disabling"); }
            public void onWifiDisabled() { events.add("disabled"); }
            public void onWifiEnabled() { events.add("enabled"); }
            public void onWifiEnabling() { events.add("enabling"); }
            public void onStateChange(int networkId) { }
        });
        // disableWifi changes the WifiManager directly; callbacks only follow the state broadcast,
        // which here yields only "disabled".
        connector.disableWifi();
        assertFalse(connector.isWifiEnbled());
        context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("disabled"), events);
        connector.enableWifi();
        // No enabled broadcast is sent, so the event list keeps just "disabled" until the join
        // below.
        assertTrue(connector.isWifiEnbled());

        ScanResult cafe = network("Cafe", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60);
        connector.setScanResult(cafe, "coffee42");
        connector.connectToWifi(new ConnectionResultListener() {
            public void onStateChange(SupplicantState state) { events.add(state.name()); }
            public void successfulConnect(String ssid) { events.add("joined " + ssid); }
            public void errorConnect(int networkId) { events.add("failed " + networkId); }
        });
        // The connector saves and enables a configuration; the shadow records the last enabled
        // network id so it can be looked up.
        int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(networkId);
        assertEquals("\"Cafe\"", config.SSID);
        // WifiConfiguration expects the SSID and pre-shared key wrapped in double quotes.
        assertEquals("\"coffee42\"", config.preSharedKey);
        connectTo("Cafe", "00:00:00:00:00:02");
        // A COMPLETED supplicant state, with connection info already showing Cafe, gives the state
        // callback and then successfulConnect.
        context().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("disabled", "COMPLETED", "joined Cafe"), events);
        assertEquals("Cafe", connector.getCurrentWifiSSID());

        events.clear();
        RemoveWifiListener remove = new RemoveWifiListener() {
            public void onWifiNetworkRemoved() { events.add("removed"); }
            public void onWifiNetworkRemoveError() { events.add("not saved"); }
        };
        connector.removeWifiNetwork(cafe, remove);
        // The second removal finds no saved Cafe configuration and reports the error callback
        // instead.
        connector.removeWifiNetwork(cafe, remove);
        assertEquals(List.of("removed", "not saved"), events);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void securityLabelsFollowTheCapabilities() {
        // WEP, PSK and EAP markers pick their labels, and capabilities with none of them, such as
        // [ESS], give OPEN.
        assertEquals("WEP", WifiConnector.getWifiSecurityType(network("a", "b", "[WEP][ESS]", 0)));
        assertEquals("WPA/WPA2 PSK", WifiConnector.getWifiSecurityType(network("a", "b", "[WPA-PSK-TKIP]", 0)));
        assertEquals("EAP", WifiConnector.getWifiSecurityType(network("a", "b", "[WPA2-EAP-CCMP]", 0)));
        assertEquals("OPEN", WifiConnector.getWifiSecurityType(network("a", "b", "[ESS]", 0)));
    }
}
