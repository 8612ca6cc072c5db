/*
 * Wraps a BluetoothDevice for list display, with mutable pairing and connection fields. Equality
 * and hashing by address let a list find a device again when it is detected a second time.
 */
package com.zenroren.appmanager.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;

/**
 * A listed device with its pairing mark and connection status (0 connecting, 1 connected; -1 until
 * a connection starts). Items are equal when their devices have the same address.
 */
public class BluetoothDeviceItem {
    public BluetoothDevice device;
    public boolean isPairing;
    public int connectionStatus = -1;

    public BluetoothDeviceItem(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothDeviceItem && device.getAddress().equals(((BluetoothDeviceItem) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }
}
