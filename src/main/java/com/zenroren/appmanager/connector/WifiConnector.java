/*
 * Wraps WifiManager for the Wi-Fi settings screen. Radio state changes reach a WifiStateListener
 * through a receiver kept until unregistered, and a scan from showWifiList is reported once
 * through a receiver that removes itself. Joining takes two calls. setScanResult stores the target
 * network and password. connectToWifi then builds a configuration from them, adds and enables it,
 * and follows supplicant state broadcasts until the SSID is connected or an error comes.
 * setCurrentWifiInfo takes the connection snapshot that getCurrentWifiSSID reads.
 */
package com.zenroren.appmanager.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenroren.appmanager.connector.interfaces.ConnectionResultListener;
import com.zenroren.appmanager.connector.interfaces.RemoveWifiListener;
import com.zenroren.appmanager.connector.interfaces.ShowWifiListener;
import com.zenroren.appmanager.connector.interfaces.WifiStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches, scans, joins and forgets Wi-Fi networks through the platform's WifiManager.
 */
public class WifiConnector {
    private static final String TAG = "WifiConnector";
    /**
     * Passed to errorSearchingNetworks when the platform refuses to start a scan.
     */
    public static final int SCAN_FAILED = 1;

    private final Context context;
    /**
     * Taken from the application context, so the manager isn't tied to an activity.
     */
    private final WifiManager wifiManager;
    /**
     * Off by default; log() writes debug lines only when it is set.
     */
    private boolean log;
    /**
     * A snapshot from setCurrentWifiInfo, null until that first runs.
     */
    private WifiInfo wifiInfo;
    private ScanResult scanResult;
    private String password;
    private BroadcastReceiver wifiStateReceiver, scanReceiver, connectionReceiver;
    private ShowWifiListener showWifiListener;

    public WifiConnector(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    public boolean isWifiEnbled() {
        return wifiManager.isWifiEnabled();
    }

    public void enableWifi() {
        log("enabling wifi");
        wifiManager.setWifiEnabled(true);
    }

    public void disableWifi() {
        log("disabling wifi");
        wifiManager.setWifiEnabled(false);
    }

    public void registerWifiStateListener(final WifiStateListener listener) {
        // Removes any earlier receiver first, so only the latest listener hears state changes.
        unregisterWifiStateListener();
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky state sent on registration is no change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // WIFI_STATE_UNKNOWN, the default for a missing extra, matches no branch and is
                // ignored.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                log("wifi state " + state);
                if (state == WifiManager.WIFI_STATE_ENABLING) {
                    listener.onWifiEnabling();
                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    listener.onWifiEnabled();
                } else if (state == WifiManager.WIFI_STATE_DISABLING) {
                    listener.onWifiDisabling();
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    listener.onWifiDisabled();
                }
            }
        };
        context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void unregisterWifiStateListener() {
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    /**
     * Starts a scan; its results reach the latest listener once, as a list it may change.
     */
    public void showWifiList(ShowWifiListener listener) {
        showWifiListener = listener;
        // A scan still pending keeps its receiver; the new listener replaces the old one, which
        // then gets nothing.
        if (scanReceiver == null) {
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistered before reporting, so each scan reaches the listener once and
                    // the next showWifiList registers anew.
                    context.unregisterReceiver(this);
                    scanReceiver = null;
                    // Copied so the listener can change the list without touching the manager's
                    // results.
                    List<ScanResult> results = new ArrayList<ScanResult>(wifiManager.getScanResults());
                    log(results.size() + " networks found");
                    showWifiListener.onNetworksFound(wifiManager, results);
                }
            };
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        if (!wifiManager.startScan()) {
            // A false startScan means no results broadcast will come, so the receiver is removed
            // at once and the error goes to this call's listener.
            context.unregisterReceiver(scanReceiver);
            scanReceiver = null;
            listener.errorSearchingNetworks(SCAN_FAILED);
        }
    }

    public void setCurrentWifiInfo() {
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * The connected SSID without the quotes WifiInfo adds, or null when none is connected.
     */
    public String getCurrentWifiSSID() {
        // WifiInfo reports UNKNOWN_SSID when no network is connected, so that maps to null too;
        // call setCurrentWifiInfo first for a current answer.
        if (wifiInfo == null || wifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            return null;
        }
        // E.g. "\"Office\"" becomes "Office".
        return unquote(wifiInfo.getSSID());
    }

    public boolean isConnectedToBSSID(String bssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Reads fresh connection info, not the snapshot; case is ignored, so AA:BB matches aa:bb.
        return info != null && bssid != null && bssid.equalsIgnoreCase(info.getBSSID());
    }

    public static String getWifiSecurityType(ScanResult scanResult) {
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        // Checked in this order, so capabilities naming both PSK and EAP read as PSK; e.g.
        // "[WPA2-PSK-CCMP][ESS]" gives "WPA/WPA2 PSK", and null or none of the three gives "OPEN".
        if (capabilities.contains("WEP")) {
            return "WEP";
        } else if (capabilities.contains("PSK")) {
            return "WPA/WPA2 PSK";
        } else if (capabilities.contains("EAP")) {
            return "EAP";
        }
        return "OPEN";
    }

    /**
     * Must precede connectToWifi, which reads both fields for the configuration and the success
     * check.
     */
    public void setScanResult(ScanResult scanResult, String password) {
        this.scanResult = scanResult;
        this.password = password;
    }

    /**
     * Joins the network given to setScanResult and reports the supplicant states until it is
     * connected or the attempt fails.
     */
    public void connectToWifi(final ConnectionResultListener listener) {
        // addNetwork returns -1 when the platform rejects the configuration, and that value is
        // what errorConnect gets below.
        final int networkId = wifiManager.addNetwork(createConfiguration());
        log("connecting to " + scanResult.SSID + " as network " + networkId);
        if (networkId == -1) {
            listener.errorConnect(networkId);
            return;
        }
        // A receiver left from an earlier attempt is removed, so only this attempt reports.
        if (connectionReceiver != null) {
            context.unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                listener.onStateChange(state);
                setCurrentWifiInfo();
                // COMPLETED alone isn't enough, since the supplicant can complete on another
                // network; the refreshed SSID must match the target's.
                if (state == SupplicantState.COMPLETED && scanResult.SSID.equals(getCurrentWifiSSID())) {
                    stopConnectionReceiver();
                    listener.successfulConnect(scanResult.SSID);
                } else if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                    // An error extra, e.g. a failed authentication, ends the attempt.
                    stopConnectionReceiver();
                    listener.errorConnect(networkId);
                }
            }
        };
        // Registered before enableNetwork, so no early state change is missed.
        context.registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        // enableNetwork with true also disables the other saved networks so the device tries this
        // one; if either call fails, no broadcast is awaited.
        if (!wifiManager.enableNetwork(networkId, true) || !wifiManager.reconnect()) {
            stopConnectionReceiver();
            listener.errorConnect(networkId);
        }
    }

    private void stopConnectionReceiver() {
        // Called only while a connection receiver is registered, once per attempt.
        context.unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
    }

    private WifiConfiguration createConfiguration() {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects ASCII SSIDs and passphrases in double quotes; e.g. Office
        // becomes "\"Office\"".
        config.SSID = "\"" + scanResult.SSID + "\"";
        String security = getWifiSecurityType(scanResult);
        if (security.equals("WEP")) {
            // A WEP key in quotes is taken as ASCII text and sent as key index 0 with shared-key
            // authentication.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (security.equals("WPA/WPA2 PSK")) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (security.equals("EAP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            // Only the password is set; the EAP method and identity stay at their defaults.
            config.enterpriseConfig.setPassword(password);
        } else {
            // Open networks use no key management and ignore the password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * Forgets every saved network with the result's SSID.
     */
    public void removeWifiNetwork(ScanResult scanResult, RemoveWifiListener listener) {
        boolean removed = false;
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration config : configured) {
                // Saved SSIDs are quoted and scan SSIDs are not, so the saved one is unquoted
                // before comparing; every match is removed, not just the first.
                if (scanResult.SSID.equals(unquote(config.SSID)) && wifiManager.removeNetwork(config.networkId)) {
                    removed = true;
                }
            }
        }
        log("forgetting " + scanResult.SSID + ": " + removed);
        // saveConfiguration runs only after a removal; nothing removed and a failed save both
        // report an error.
        if (removed && wifiManager.saveConfiguration()) {
            listener.onWifiNetworkRemoved();
        } else {
            listener.onWifiNetworkRemoveError();
        }
    }

    private static String unquote(String ssid) {
        // The length check keeps a lone quote character from counting as both ends; unquoted text
        // comes back unchanged.
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
