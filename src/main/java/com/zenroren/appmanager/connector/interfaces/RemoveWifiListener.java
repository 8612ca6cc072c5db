package com.zenroren.appmanager.connector.interfaces;

/**
 * <h1>RemoveWifiListener</h1>
 *
 * <p>
 * This interface provides lambda callbacks for network removal
 */
public interface RemoveWifiListener {

    /**
     * Carries no details; callers learn only whether removal succeeded.
     */
    void onWifiNetworkRemoved();

    void onWifiNetworkRemoveError();
}
