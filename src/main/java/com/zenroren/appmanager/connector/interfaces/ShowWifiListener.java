package com.zenroren.appmanager.connector.interfaces;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONArray;

/**
 * <h1>ShowWifiListener</h1>
 *
 * <p>
 * This interface provides lambda callbacks for networks being scanned
 * and for any errors when executing the scan
 */

public interface ShowWifiListener {

    void onNetworksFound(WifiManager sWifiManager, List<ScanResult> sScanResults);

    /**
     * Overload that delivers scan results already packed as a JSON array instead of raw ScanResult
     * objects.
     */
    void onNetworksFound(JSONArray sJSONArray);

    void errorSearchingNetworks(int sResult);
}
