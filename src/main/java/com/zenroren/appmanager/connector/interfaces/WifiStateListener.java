package com.zenroren.appmanager.connector.interfaces;

/**
 * <h1>WifiStateListener</h1>
 *
 * <p>
 * This interface provides lambda callbacks for the Wifi's hardware state switching ON/OFF
 */

public interface WifiStateListener {

    void onWifiDisabling();

    void onWifiDisabled();

    void onWifiEnabled();

    void onWifiEnabling();

    /**
     * Unlike the hardware on/off callbacks, this one reports a network id.
     */
    void onStateChange(int sNetworkId);
}
