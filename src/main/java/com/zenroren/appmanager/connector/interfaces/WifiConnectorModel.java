package com.zenroren.appmanager.connector.interfaces;

import android.net.wifi.ScanResult;

/**
 * <h1>WifiConnectorModel</h1>
 *
 * <p>
 * This interface contains the main declarations of the methods that need to be
 * implemented by a Wifi connector.
 * </p>
 *
 */

public interface WifiConnectorModel {

    /**
     * Results arrive through the scan listener callbacks.
     */
    void scanForWifiNetworks();

    void connectToWifiAccessPoint(final ScanResult sScanResult, String sWifiPassword);

    /**
     * Takes the scan result of the target network; no password is needed to disconnect.
     */
    void disconnectFromAccessPoint(final ScanResult sScanResult);

    void createWifiConnectorObject();

    void destroyWifiConnectorListeners();
}
