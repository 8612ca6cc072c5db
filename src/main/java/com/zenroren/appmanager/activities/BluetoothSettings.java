/*
 * Runs a Bluetooth settings screen that turns the radio on and off, lists paired devices and
 * devices found by discovery, and lets the user pair, unpair and connect. Radio state reaches the
 * UI through a state-change broadcast receiver, onResume and the permission result, and all three
 * lead to checkBluetoothDevices or refreshBluetoothDevices. refreshBluetoothDevices rebuilds the
 * paired list and creates both list adapters on its first call, so it has to run before any code
 * that notifies availableBluetoothAdapter. The two device lists are shared with their adapters
 * through setDevicesList, changed in place by the discovery and pairing callbacks, and shown again
 * with notifyDataSetChanged.
 */
package com.zenroren.appmanager.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.adpter.AvailableBluetoothAdapter;
import com.zenroren.appmanager.adpter.PairedBluetoothAdapter;
import com.zenroren.appmanager.bluetoothlibrary.Bluetooth;
import com.zenroren.appmanager.bluetoothlibrary.BluetoothDeviceItem;
import com.zenroren.appmanager.bluetoothlibrary.BluetoothListener;
import com.zenroren.appmanager.bluetoothlibrary.Connection;

import java.util.ArrayList;

public class BluetoothSettings extends Activity {

    /**
     * Views looked up in onCreate. The switch is an ImageView whose drawable shows the on/off
     * state and whose enabled flag blocks taps while the radio is changing state.
     */
    ImageView back_button, bluetoothActivationSwitch, bluetoothRefresh;
    ProgressBar progress;
    NestedScrollView bluetooth_list_part;
    RecyclerView bluetoothPairedList, bluetoothAvailableList;

    /**
     * The same list instance is handed to pairedBluetoothAdapter. It is cleared and refilled in
     * place, never replaced, so each change needs only notifyDataSetChanged.
     */
    ArrayList<BluetoothDeviceItem> pairedDevices = new ArrayList<>();
    /**
     * Devices found by the current discovery run. It is cleared before every call to
     * startDetectNearbyDevices, so results from earlier scans do not carry over.
     */
    ArrayList<BluetoothDeviceItem> availableDevices = new ArrayList<>();

    PairedBluetoothAdapter pairedBluetoothAdapter;
    AvailableBluetoothAdapter availableBluetoothAdapter;

    private Bluetooth bluetooth;
    /**
     * Used only by the paired-list click handler to connect to a device. Its connect timeout is
     * enabled once, in onCreate.
     */
    private Connection connection;

    TextView no_paired_device;

    /**
     * Keeps the switch and lists in step with the radio's state. It is registered in onCreate and
     * unregistered in onDestroy, so it also sees changes made outside this screen.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, the default ERROR matches no case and the UI is left as
                // it is.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Re-enables the switch that the click handler disabled before calling
                        // turnOff.
                        bluetoothActivationSwitch.setEnabled(true);
                        bluetooth_list_part.setVisibility(View.GONE);
                        bluetoothRefresh.setVisibility(View.GONE);
                        bluetoothActivationSwitch.setImageResource(R.drawable.switch_off);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // Stays disabled until STATE_OFF or STATE_ON.
                        bluetoothActivationSwitch.setEnabled(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothActivationSwitch.setEnabled(true);
                        // refreshBluetoothDevices comes first because it shows the list and
                        // creates availableBluetoothAdapter, which the next lines notify. Stale
                        // scan results are then cleared and a new discovery run is started.
                        refreshBluetoothDevices();
                        bluetoothActivationSwitch.setImageResource(R.drawable.switch_on);
                        availableDevices.clear();
                        availableBluetoothAdapter.notifyDataSetChanged();
                        bluetooth.startDetectNearbyDevices();
                        break;
                }
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bluetooth_settings);

        back_button = findViewById(R.id.back_button);
        bluetoothActivationSwitch = findViewById(R.id.bluetoothActivationSwitch);
        bluetoothRefresh = findViewById(R.id.bluetoothRefresh);
        progress = findViewById(R.id.progress);
        bluetoothPairedList = findViewById(R.id.bluetoothPairedList);
        bluetoothAvailableList = findViewById(R.id.bluetoothAvailableList);
        bluetooth_list_part = findViewById(R.id.bluetooth_list_part);
        no_paired_device = findViewById(R.id.no_paired_device);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both helpers are built before any listener below is set, because every callback uses
        // them.
        bluetooth = new Bluetooth(this);
        connection = new Connection(this);
        connection.enableConnectTimeout();

        bluetoothActivationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap checks the prerequisites in order: Bluetooth permissions, then fine
                // location permission plus the GPS provider, then the actual toggle. When a
                // prerequisite fails, the tap only requests it, and the user must tap again after
                // granting it.
                if (permissionBluetoothState()) {

                    if (permissionLocationOn()) {

                        if (bluetooth.isOn()) {

                            // The drawable changes right away and the switch stays disabled until
                            // the receiver sees STATE_OFF.
                            bluetoothActivationSwitch.setImageResource(R.drawable.switch_off);
                            bluetoothActivationSwitch.setEnabled(false);
                            bluetooth.turnOff();
                            bluetooth_list_part.setVisibility(View.GONE);
                            bluetoothRefresh.setVisibility(View.GONE);
                            // This is the same bluetooth.onStop call the activity makes in onStop.
                            bluetooth.onStop();
                        } else {

                            bluetoothActivationSwitch.setImageResource(R.drawable.switch_on);
                            bluetoothActivationSwitch.setEnabled(false);
                            // The lists stay hidden here. They appear only when the receiver gets
                            // STATE_ON and calls refreshBluetoothDevices.
                            bluetooth.turnOnWithoutPermission();
                        }
                    } else {
                        checkLocationTurnOn();
                    }
                } else {
                    grantBluetoothStatePermission();
                }
            }
        });

        bluetoothRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the same refresh-and-rescan sequence as the STATE_ON branch, but only while
                // the radio is on.
                if (bluetooth.isOn()) {
                    refreshBluetoothDevices();
                    availableDevices.clear();
                    availableBluetoothAdapter.notifyDataSetChanged();
                    bluetooth.startDetectNearbyDevices();
                }
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        bluetooth.setOnDetectNearbyDeviceListener(new BluetoothListener.onDetectNearbyDeviceListener() {

            @Override
            public void onDeviceDetected(BluetoothDevice device) {

                BluetoothDeviceItem item = new BluetoothDeviceItem(device);

                // ArrayList.contains compares with equals. A device that is already paired, or
                // already listed by this scan, is skipped, so repeat detections during one run add
                // no duplicate rows.
                if (pairedDevices.contains(item) || availableDevices.contains(item))
                return;

                availableDevices.add(new BluetoothDeviceItem(device));
                availableBluetoothAdapter.notifyDataSetChanged();
            }
        });

        bluetooth.setOnDiscoveryStateChangedListener(new BluetoothListener.onDiscoveryStateChangedListener() {
            @Override
            public void onDiscoveryStateChanged(int state) {

                // Discovery events that arrive while the radio is off are ignored, so the spinner
                // and refresh button do not reappear after the lists have been hidden.
                if (bluetooth.isOn()) {

                    // The spinner and refresh button swap places, which keeps the refresh button
                    // unreachable while a scan is running.
                    if (state == Bluetooth.DISCOVERY_STARTED) {
                        progress.setVisibility(View.VISIBLE);
                        bluetoothRefresh.setVisibility(View.GONE);
                    }

                    if (state == Bluetooth.DISCOVERY_FINISHED) {
                        progress.setVisibility(View.GONE);
                        bluetoothRefresh.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        bluetooth.setOnDevicePairListener(new BluetoothListener.onDevicePairListener() {
            @Override
            public void onDevicePaired(BluetoothDevice device) {

                BluetoothDeviceItem item = new BluetoothDeviceItem(device);

                // The item is added only if it is not already paired. It is removed from the
                // available list in every case; remove(Object) does nothing when the item is
                // absent.
                if (!pairedDevices.contains(item)) {
                    pairedDevices.add(item);
                    pairedBluetoothAdapter.notifyDataSetChanged();

                    checkPairedDevices();
                }

                availableDevices.remove(item);
                availableBluetoothAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(BluetoothDevice device) {

                BluetoothDeviceItem item = new BluetoothDeviceItem(device);

                // Clears the isPairing flag that the available adapter's click set, so the row
                // leaves its pairing state. If the device is no longer listed, nothing happens.
                int index = availableDevices.indexOf(item);

                if (index != -1) {

                    // The stored instance is updated, not the new item, so any other fields on the
                    // listed item are kept.
                    item = availableDevices.get(index);
                    item.isPairing = false;
                    availableDevices.set(index, item);
                    availableBluetoothAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every return to the screen, for example after the user comes back from the
        // system location settings. This resyncs the switch and lists with the radio.
        if (permissionBluetoothState()) {
            checkBluetoothDevices();
        } else {
            grantBluetoothStatePermission();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Called on every stop, not only when the radio is switched off.
        bluetooth.onStop();
    }

    /**
     * Shows either the paired list or the "no paired device" message. It runs after every change
     * to pairedDevices so the two views never show at the same time.
     */
    private void checkPairedDevices() {

        if (pairedDevices.size() > 0) {

            bluetoothPairedList.setVisibility(View.VISIBLE);
            no_paired_device.setVisibility(View.GONE);
        } else {

            bluetoothPairedList.setVisibility(View.GONE);
            no_paired_device.setVisibility(View.VISIBLE);
        }
    }

    private void refreshBluetoothDevices() {

        bluetooth_list_part.setVisibility(View.VISIBLE);
        bluetoothRefresh.setVisibility(View.VISIBLE);

        // The list is rebuilt from scratch on each call. Devices unpaired elsewhere disappear, and
        // every item is new, so any connectionStatus set earlier is lost.
        ArrayList<BluetoothDevice> devices = bluetooth.getPairedDevices();
        pairedDevices.clear();

        for (int i = 0; i < devices.size(); i++) {
            pairedDevices.add(new BluetoothDeviceItem(devices.get(i)));
        }

        checkPairedDevices();

        // Both adapters are created on the first call only. Later calls just hand the current
        // lists to them again.
        if (pairedBluetoothAdapter == null) {

            pairedBluetoothAdapter = new PairedBluetoothAdapter(bluetooth, new PairedBluetoothAdapter.PairedBluetoothListener() {

                @Override
                public void onPairSettings(BluetoothDeviceItem device) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(BluetoothSettings.this);
                    dialog.setIcon(R.drawable.bluetooth_manager_icon);

                    String[] items = new String[]{getString(R.string.unpair)};
                    dialog.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The dialog has a single entry, so index 0 is the unpair action.
                            if (i == 0) {

                                // The device is removed from the local list right after the unpair
                                // request, without waiting for a callback. Discovery then
                                // restarts, and because the detect listener no longer finds the
                                // device in pairedDevices, it can reappear under available
                                // devices.
                                bluetooth.unpairDevice(device.device);

                                if (pairedDevices.contains(device)) {
                                    pairedDevices.remove(device);
                                    pairedBluetoothAdapter.notifyDataSetChanged();
                                    checkPairedDevices();
                                }
                                bluetooth.startDetectNearbyDevices();
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.create().show();
                }

                @Override
                public void onPairClick(BluetoothDeviceItem device) {

                    // The listener maps connection states onto the paired item's connectionStatus:
                    // CONNECTING is 0, CONNECTED is 1, DISCONNECTED is 2 (and also calls
                    // disconnect), and a failure is -1.
                    connection.connect(device.device, true, new BluetoothListener.onConnectionListener() {

                        @Override
                        public void onConnectionStateChanged(BluetoothSocket socket, int state) {

                            // Looked up again on each event because the device may have been
                            // unpaired and removed since the click. An index of -1 drops the
                            // event.
                            int index = pairedDevices.indexOf(device);
                            if (index == -1) return;

                            BluetoothDeviceItem item = pairedDevices.get(index);
                            switch (state) {
                                case Connection.CONNECTING: {
                                    item.connectionStatus = 0;
                                    break;
                                }
                                case Connection.CONNECTED: {
                                    item.connectionStatus = 1;
                                    break;
                                }
                                case Connection.DISCONNECTED: {
                                    item.connectionStatus = 2;
                                    connection.disconnect();
                                    break;
                                }
                            }
                            pairedDevices.set(index, item);
                            pairedBluetoothAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onConnectionFailed(int error) {

                            int index = pairedDevices.indexOf(device);
                            if (index == -1) return;

                            BluetoothDeviceItem item = pairedDevices.get(index);
                            item.connectionStatus = -1;

                            pairedDevices.set(index, item);
                            pairedBluetoothAdapter.notifyDataSetChanged();
                        }
                    }, new BluetoothListener.onReceiveListener() {
                        // Data received over the connection is ignored on this screen.
                        @Override
                        public void onReceived(String data) {
                        }
                    });
                }
            });

            bluetoothPairedList.setAdapter(pairedBluetoothAdapter);
            bluetoothPairedList.setLayoutManager(new LinearLayoutManager(this));
            bluetoothPairedList.setHasFixedSize(true);
        }

        // Passes the same pairedDevices instance on every call, so the adapter keeps seeing the
        // in-place edits.
        pairedBluetoothAdapter.setDevicesList(pairedDevices);

        if (availableBluetoothAdapter == null) {

            availableBluetoothAdapter = new AvailableBluetoothAdapter(bluetooth, new AvailableBluetoothAdapter.BluetoothListener() {
                @Override
                public void onClick(BluetoothDeviceItem device) {

                    // Marks the row as pairing before the request is sent. The result comes back
                    // through onDevicePaired or onCancelled, which clear or move the item.
                    int index = availableDevices.indexOf(device);

                    if (index != -1) {

                        BluetoothDeviceItem item = availableDevices.get(index);
                        item.isPairing = true;
                        availableDevices.set(index, item);
                        availableBluetoothAdapter.notifyDataSetChanged();
                    }

                    bluetooth.requestPairDevice(device.device);
                }
            });

            bluetoothAvailableList.setAdapter(availableBluetoothAdapter);
            bluetoothAvailableList.setLayoutManager(new LinearLayoutManager(this));
            bluetoothAvailableList.setHasFixedSize(true);
        }

        availableBluetoothAdapter.setDevicesList(availableDevices);
    }

    /**
     * On API 31 and above, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. Below that,
     * only BLUETOOTH is checked.
     */
    private Boolean permissionBluetoothState() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            return (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == (PackageManager.PERMISSION_GRANTED)) && (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == (PackageManager.PERMISSION_GRANTED));
        }

        return (checkSelfPermission(Manifest.permission.BLUETOOTH) == (PackageManager.PERMISSION_GRANTED));
    }

    /**
     * The request code that onRequestPermissionsResult matches to tell this request apart from the
     * location request.
     */
    private static final int BLUETOOTH_STATE_PERMISSION_REQUEST = 10003;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void grantBluetoothStatePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The order of this array sets the result indices: SCAN is at 2 and CONNECT is at 3.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_STATE_PERMISSION_REQUEST);
        } else {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, BLUETOOTH_STATE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == BLUETOOTH_STATE_PERMISSION_REQUEST) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only SCAN and CONNECT decide the outcome. For example, results {denied, denied,
                // granted, granted} proceed to checkBluetoothDevices. A shorter array, or a denial
                // at index 2 or 3, closes the screen.
                if ((grantResults.length >= 4) && (grantResults[2] == PackageManager.PERMISSION_GRANTED) && (grantResults[3] == PackageManager.PERMISSION_GRANTED)) {
                    checkBluetoothDevices();
                } else {
                    finish();
                }
            } else {

                // Below API 31, only the first result (BLUETOOTH) decides. An empty array, which
                // happens when the request is interrupted, closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBluetoothDevices();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Brings the switch and lists in line with the radio's current state. When the radio is on, it
     * refreshes, clears old scan results and starts discovery. When it is off, it hides the lists
     * and the refresh button.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void checkBluetoothDevices() {

        if (bluetooth.isOn()) {

            refreshBluetoothDevices();

            bluetoothActivationSwitch.setImageResource(R.drawable.switch_on);
            availableDevices.clear();
            availableBluetoothAdapter.notifyDataSetChanged();
            bluetooth.startDetectNearbyDevices();
        } else {

            bluetoothActivationSwitch.setImageResource(R.drawable.switch_off);
            bluetooth_list_part.setVisibility(View.GONE);
            bluetoothRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when fine location is granted and, on API 23 and above, the GPS provider
     * is enabled. Below API 23, the permission check alone decides.
     */
    private Boolean permissionLocationOn() {

        boolean result = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == (PackageManager.PERMISSION_GRANTED));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            result = result && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return result;
    }

    /**
     * Fixes whichever prerequisite failed, checking the permission before the GPS provider. In the
     * dialog, OK opens the system location settings and the screen is rechecked in onResume.
     * Cancel closes the screen.
     */
    private void checkLocationTurnOn() {

        boolean location = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == (PackageManager.PERMISSION_GRANTED));

        if (!location) {

            setLocationPermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BluetoothSettings.this);
                alertDialog.setMessage(R.string.turn_on_location);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alertDialog.show();
            }
        }
    }

    private void setLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Asks for both coarse and fine location with code 1001.
                // onRequestPermissionsResult does not act on that code, so after granting, the
                // user taps the switch again to continue.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }
        }
    }
}
