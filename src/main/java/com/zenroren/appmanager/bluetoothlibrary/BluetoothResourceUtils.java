/*
 * Picks a drawable for a Bluetooth device from its major device class, falling back to a generic
 * icon.
 */
package com.zenroren.appmanager.bluetoothlibrary;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.zenroren.appmanager.R;

public class BluetoothResourceUtils {

    /**
     * The icon of the device's kind, from its major class.
     */
    public static int getBluetoothDeviceTypeIcon(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // A device without a class reads as UNCATEGORIZED and takes the default bt_other icon, as
        // does every class other than phone, computer and audio/video.
        int major = bluetoothClass == null ? BluetoothClass.Device.Major.UNCATEGORIZED : bluetoothClass.getMajorDeviceClass();
        switch (major) {
            case BluetoothClass.Device.Major.PHONE:
                return R.drawable.bt_phone;
            case BluetoothClass.Device.Major.COMPUTER:
                return R.drawable.bt_computer;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return R.drawable.bt_audio;
            default:
                return R.drawable.bt_other;
        }
    }
}
