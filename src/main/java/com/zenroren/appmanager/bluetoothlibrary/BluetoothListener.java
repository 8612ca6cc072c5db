/*
 * Groups the callback interfaces that Bluetooth and Connection call: discovery, pairing,
 * connection state and received data. Connection posts its calls to the main thread; Bluetooth's
 * come from its broadcast receiver.
 */
package com.zenroren.appmanager.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * The listeners of Bluetooth and Connection.
 */
public class BluetoothListener {

    public interface onDetectNearbyDeviceListener {
        void onDeviceDetected(BluetoothDevice device);
    }

    /**
     * Bluetooth.DISCOVERY_STARTED or Bluetooth.DISCOVERY_FINISHED.
     */
    public interface onDiscoveryStateChangedListener {
        void onDiscoveryStateChanged(int state);
    }

    public interface onDevicePairListener {
        void onDevicePaired(BluetoothDevice device);

        /**
         * Called when bonding ends in BOND_NONE straight from BOND_BONDING.
         */
        void onCancelled(BluetoothDevice device);
    }

    /**
     * States are Connection.CONNECTING, CONNECTED and DISCONNECTED.
     */
    public interface onConnectionListener {
        void onConnectionStateChanged(BluetoothSocket socket, int state);

        /**
         * Connection always passes CONNECTION_FAILED.
         */
        void onConnectionFailed(int errorCode);
    }

    public interface onReceiveListener {
        /**
         * One line from the device, without its line terminator.
         */
        void onReceived(String receivedData);
    }
}
