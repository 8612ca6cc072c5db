package com.zenroren.appmanager.connector.interfaces;

import android.net.wifi.SupplicantState;

/**
 * <h1>ConnectionResultListener</h1>
 *
 * <p>
 * This interface declares the listeners for inbuilt {@link android.net.wifi.WifiManager} lambda listeners. The below
 * methods are called each time there is a state update for the {@link android.net.wifi.WifiManager} manager
 * object.
 * </p>
 *
 */

public interface ConnectionResultListener {

    /**
     * Called on each supplicant state change during a connection attempt.
     */
    void onStateChange(SupplicantState sSupplicantState);

    void successfulConnect(String sSsid);

    /**
     * Failure is reported by network id, while success reports the SSID.
     */
    void errorConnect(int sNetworkId);
}
