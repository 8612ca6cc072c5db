/*
 * Wraps the default Bluetooth adapter for the settings screens. startDetectNearbyDevices registers
 * one receiver for found devices, discovery start and finish, and bond changes, and routes each to
 * the matching listener. onStop cancels discovery and removes that receiver, so the two bracket
 * the screen's lifetime. Pairing starts with requestPairDevice, and its outcome arrives only
 * through that receiver, so it is reported only while the receiver is registered.
 */
package com.zenroren.appmanager.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

/**
 * Switches the adapter, lists bonded devices, discovers nearby ones and pairs with them.
 */
public class Bluetooth {
    /**
     * Passed to the discovery listener when ACTION_DISCOVERY_STARTED arrives, as
     * DISCOVERY_FINISHED is on finish.
     */
    public static final int DISCOVERY_STARTED = 113;
    public static final int DISCOVERY_FINISHED = 114;

    private final Context context;
    private final BluetoothAdapter adapter;
    private BluetoothListener.onDetectNearbyDeviceListener detectListener;
    private BluetoothListener.onDiscoveryStateChangedListener discoveryListener;
    private BluetoothListener.onDevicePairListener pairListener;
    /**
     * Guards against registering the receiver twice, and against unregistering one that isn't
     * registered, which throws IllegalArgumentException.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for the discovery start and finish actions, which carry no device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Listeners are called without null checks, so all three setters must run before
                // the first broadcast arrives.
                detectListener.onDeviceDetected(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryListener.onDiscoveryStateChanged(DISCOVERY_STARTED);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryListener.onDiscoveryStateChanged(DISCOVERY_FINISHED);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED) {
                    pairListener.onDevicePaired(device);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                    // Reached only when bonding ends in BOND_NONE straight from BOND_BONDING, e.g.
                    // a refused pairing; an unpair goes from BONDED to NONE and reports nothing.
                    pairListener.onCancelled(device);
                }
            }
        }
    };

    public Bluetooth(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isOn() {
        return adapter.isEnabled();
    }

    public void turnOnWithoutPermission() {
        // BluetoothAdapter.enable switches the radio on without the user confirmation dialog.
        adapter.enable();
    }

    public void turnOff() {
        adapter.disable();
    }

    public ArrayList<BluetoothDevice> getPairedDevices() {
        // A new list copied from the bonded set, so changes to it don't reach the adapter.
        return new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
    }

    /**
     * Listens for the discovery and bond broadcasts until onStop, and starts a discovery.
     */
    public void startDetectNearbyDevices() {
        if (!listening) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            listening = true;
        }
        // Runs on every call, including when the receiver is already registered.
        adapter.startDiscovery();
    }

    public void onStop() {
        adapter.cancelDiscovery();
        if (listening) {
            context.unregisterReceiver(receiver);
            listening = false;
        }
    }

    public void requestPairDevice(BluetoothDevice device) {
        // createBond returns at once; the result comes back as ACTION_BOND_STATE_CHANGED.
        device.createBond();
    }

    /**
     * removeBond is hidden from apps, so it is called by name.
     */
    public void unpairDevice(BluetoothDevice device) {
        try {
            // Any failure, including the method being absent, is only logged.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e("Bluetooth", "can not unpair " + device.getAddress() + ": " + e);
        }
    }

    public void setOnDetectNearbyDeviceListener(BluetoothListener.onDetectNearbyDeviceListener listener) {
        detectListener = listener;
    }

    public void setOnDiscoveryStateChangedListener(BluetoothListener.onDiscoveryStateChangedListener listener) {
        discoveryListener = listener;
    }

    public void setOnDevicePairListener(BluetoothListener.onDevicePairListener listener) {
        pairListener = listener;
    }
}
