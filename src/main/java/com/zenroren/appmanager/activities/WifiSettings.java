/*
 * Activity screen that shows whether Wi-Fi is on, the connected SSID and a list of scanned
 * networks, and lets the user toggle Wi-Fi, connect with a password or remove a network. Every
 * state change (WifiConnector's state listener, connectivity and Wi-Fi broadcasts, the custom
 * message broadcast, and onResume) ends in the same refresh: onWifiEnabled or onWifiDisabled
 * redraws the screen, then scanForWifiNetworks and setCurrentWifiInfo fill it. Below Android Q,
 * toggling, connecting and removing call WifiConnector directly; on Q and later they are passed to
 * MDMCall instead. Scanning needs fine location permission plus the GPS provider; otherwise
 * checkLocationTurnOn requests the permission or prompts for location settings.
 */
package com.zenroren.appmanager.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.Utils.MDMCall;
import com.zenroren.appmanager.adpter.WifiListAdapter;
import com.zenroren.appmanager.connector.WifiConnector;
import com.zenroren.appmanager.connector.interfaces.ConnectionResultListener;
import com.zenroren.appmanager.connector.interfaces.RemoveWifiListener;
import com.zenroren.appmanager.connector.interfaces.ShowWifiListener;
import com.zenroren.appmanager.connector.interfaces.WifiConnectorModel;
import com.zenroren.appmanager.connector.interfaces.WifiStateListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

//Activity for viewing and managing wifi networks

public class WifiSettings extends Activity implements WifiConnectorModel {

    /**
     * Request code sent with the CHANGE_WIFI_STATE request; the location request uses the literal
     * 1001 instead.
     */
    private static final int WIFI_STATE_PERMISSION_REQUEST = 10002;
    /**
     * ImageView used as a toggle: its image swaps between switch_on and switch_off, and it is
     * disabled while Wi-Fi is enabling or disabling.
     */
    private ImageView wifiActivationSwitch;
    ImageView wifiRefresh;
    ImageView back_button;
    private RecyclerView wifiRouterList;
    /**
     * Both are built in createWifiConnectorObject, and the adapter is given the connector, so
     * neither exists before onCreate has run.
     */
    private WifiListAdapter adapter;
    private WifiConnector wifiConnector;
    /**
     * Visible only while Wi-Fi is on; onWifiDisabled hides it.
     */
    LinearLayout connected_part;
    ProgressBar progressBar;
    TextView wifi_status,connected_ssid;

    /**
     * Asks the connector to refresh its record of the current connection before reading the SSID
     * from it, so the label reflects the latest state.
     */
    private void setCurrentWifiInfo() {
    //set currently connected wifi part
        wifiConnector.setCurrentWifiInfo();

        // A null SSID clears the label; an empty SSID is shown as is, unlike onWifiEnabled, which
        // treats empty like null.
        if (wifiConnector.getCurrentWifiSSID() != null) {
            connected_ssid.setText(wifiConnector.getCurrentWifiSSID());
        }else {
            connected_ssid.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_settings);

        wifiActivationSwitch = findViewById(R.id.wifiActivationSwitch);
        wifiRouterList = findViewById(R.id.wifiRouterList);
        progressBar = findViewById(R.id.progress);
        wifi_status = findViewById(R.id.wifi_status);
        connected_ssid = findViewById(R.id.connected_ssid);
        back_button = findViewById(R.id.back_button);
        wifiRefresh = findViewById(R.id.wifiRefresh);
        connected_part = findViewById(R.id.connected_part);

        // Must run after the findViewById calls, because it attaches click listeners to
        // wifiRefresh and wifiActivationSwitch and sets the adapter on wifiRouterList; onResume
        // also relies on wifiConnector existing by then.
        createWifiConnectorObject();

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }

    /**
     * True whenever any active network exists, whatever its type, so mobile data alone also gives
     * true.
     */
    private boolean checkNetworkConnection() {
    //find status of network
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Reached only from the toggle below Android Q; the user has to tap the toggle again after
     * granting.
     */
    public void grantWifiStatePermission() {
    //grant of wifi state Permission
        requestPermissions(new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                WIFI_STATE_PERMISSION_REQUEST);
    }

    /**
     * Reports whether CHANGE_WIFI_STATE is granted, which the pre-Q toggle needs before it calls
     * the connector.
     */
    private Boolean permissionWifiState() {
    //find of permission allowed
        int permissionCheck = checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when fine location is granted and, on Marshmallow or later, the GPS provider is
     * also enabled; below Marshmallow only the permission counts.
     */
    private Boolean permissionLocationOn() {
    //check location is permitted or turn on
        boolean permissionGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            permissionGranted = permissionGranted && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return permissionGranted;
    }

    /**
     * On Marshmallow or later without fine location, asks for both coarse and fine location under
     * code 1001. Otherwise it does the same redraw as onResume, whether Wi-Fi is on or off.
     */
    private void setLocationPermission() {
    //location Permission grant query
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
        } else if (wifiConnector.isWifiEnbled()) {
            onWifiEnabled();
            scanForWifiNetworks();
            setCurrentWifiInfo();
        } else {
            onWifiDisabled();
        }
    }

    /**
     * Called from onDestroy to detach the state listener that createWifiConnectorObject
     * registered.
     */
    @Override
    public void destroyWifiConnectorListeners() {
        wifiConnector.unregisterWifiStateListener();
    }

    @Override
    public void createWifiConnectorObject() {
    //this method calls when we create object of wifi connector class

        wifiConnector = new WifiConnector(this);
        // Turns on connector logging; connectToWifiAccessPoint sets it again before each
        // connection.
        wifiConnector.setLog(true);
        // Connector callbacks drive the UI: enabled triggers the full redraw, scan and SSID
        // refresh, and onStateChange is ignored.
        wifiConnector.registerWifiStateListener(new WifiStateListener() {
            @Override
            public void onStateChange(int state) {
            }

            @Override
            public void onWifiEnabled() {
                WifiSettings.this.onWifiEnabled();
                scanForWifiNetworks();
                setCurrentWifiInfo();
            }

            @Override
            public void onWifiEnabling() {
                // Disabling the toggle during a transition blocks repeat taps; onWifiEnabled and
                // onWifiDisabled turn it back on.
                wifiActivationSwitch.setEnabled(false);
            }

            @Override
            public void onWifiDisabling() {
                wifiActivationSwitch.setEnabled(false);
            }

            @Override
            public void onWifiDisabled() {
                WifiSettings.this.onWifiDisabled();
            }
        });

        // Refresh empties the list first so stale results vanish while the new scan runs; it does
        // nothing while Wi-Fi is off, when the button is also hidden.
        wifiRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wifiConnector.isWifiEnbled()) {
                    adapter.setScanResultList(new ArrayList<ScanResult>());
                    scanForWifiNetworks();
                }
            }
        });

        wifiActivationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Q the toggle flips Wi-Fi through the connector after the permission check.
                // On Q and later it sends MDMCall the opposite of the current state, e.g. false
                // when Wi-Fi is on.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (permissionWifiState()) {
                        if (wifiConnector.isWifiEnbled()) {
                            wifiConnector.disableWifi();
                        } else {
                            wifiConnector.enableWifi();
                        }
                    } else {
                        grantWifiStatePermission();
                    }
                } else {
                    MDMCall.enableWifi(WifiSettings.this, !wifiConnector.isWifiEnbled());
                }
            }
        });


        // A tap opens the password dialog for that network; a long press removes it through
        // disconnectFromAccessPoint.
        adapter = new WifiListAdapter(wifiConnector, new WifiListAdapter.WifiItemListener() {
            @Override
            public void onWifiItemClicked(ScanResult scanResult) {
                openConnectDialog(scanResult);
            }

            @Override
            public void onWifiItemLongClick(ScanResult mDisconnectNetwork) {
                disconnectFromAccessPoint(mDisconnectNetwork);
            }
        });
        wifiRouterList.setAdapter(adapter);
        wifiRouterList.setLayoutManager(new LinearLayoutManager(this));
        // Declares that item changes do not resize the RecyclerView itself, letting it skip
        // re-measuring its own bounds.
        wifiRouterList.setHasFixedSize(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on each resume so the screen matches any Wi-Fi change made while the activity
        // was paused.
        if (wifiConnector.isWifiEnbled()) {
            onWifiEnabled();
            scanForWifiNetworks();
            setCurrentWifiInfo();
        } else {
            onWifiDisabled();
        }

        // The null checks register each receiver at most once; onPause unregisters them and sets
        // them to null, so the next onResume registers fresh ones.
        if (mNetworkChangeReceiver == null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(mNetworkChangeReceiver, filter);
        }

        if (wifiMDMReceiver == null) {
            // App-specific action; WifiMDMReceiver shows its "message" extra as a toast before
            // redrawing.
            IntentFilter intentFilter = new IntentFilter("com.zenroren.appmanager.action.WIFI_MESSAGE");
            wifiMDMReceiver = new WifiMDMReceiver();
            registerReceiver(wifiMDMReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are only registered while resumed, so no broadcast reaches the screen while it
        // is paused.
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }
        if (wifiMDMReceiver != null) {
            unregisterReceiver(wifiMDMReceiver);
            wifiMDMReceiver = null;
        }
    }

    NetworkChangeReceiver mNetworkChangeReceiver;

    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
    //Broadcast Receiver for detecting NetworkChanged event
            // The sticky state sent on registration repeats what onResume just drew.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // Any later connectivity or Wi-Fi state broadcast repeats the onResume redraw,
            // including a fresh scan when Wi-Fi is on.
            if (wifiConnector.isWifiEnbled()) {
                onWifiEnabled();
                scanForWifiNetworks();
                setCurrentWifiInfo();
            } else {
                onWifiDisabled();
            }
        }
    }

    WifiMDMReceiver wifiMDMReceiver;

    public class WifiMDMReceiver extends BroadcastReceiver {
    //Wifi status from MDM
        @Override
        public void onReceive(Context context, Intent intent) {

            // Shows the text from the broadcast, then re-reads the real Wi-Fi state rather than
            // trusting the message.
            String message = intent.getStringExtra("message");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            if (wifiConnector.isWifiEnbled()) {
                onWifiEnabled();
                scanForWifiNetworks();
                setCurrentWifiInfo();
            } else {
                onWifiDisabled();
            }
        }
    }


    @Override
    public void scanForWifiNetworks() {
    //find wifi available
        if (permissionLocationOn()) {
            progressBar.setVisibility(View.VISIBLE);
            wifiConnector.showWifiList(new ShowWifiListener() {
                @Override
                public void onNetworksFound(WifiManager mWifiManager, List<ScanResult> mWifiList) {
                    // Edits mWifiList in place: drops entries with an empty SSID, moves the entry
                    // whose BSSID is the current connection to the front, and keeps only the first
                    // entry for each SSID. Example: [empty, B1, C, B2] loses the empty entry (i
                    // steps back so the shifted B1 is checked), then B2 matches B1's SSID and is
                    // removed, giving [B1, C].
                    for(int i = 0 ; i < mWifiList.size() ; i++){
                        ScanResult mScanResult = mWifiList.get(i);
                        if(TextUtils.isEmpty(mScanResult.SSID)) {
                            mWifiList.remove(i);
                            // Removal shifts the next entry into index i, so i is decremented to
                            // examine it on the next pass.
                            i--;
                            continue;
                        }

                        if(wifiConnector.isConnectedToBSSID(mScanResult.BSSID)){
                            mWifiList.remove(i);
                            mWifiList.add(0 , mScanResult);
                        }

                        for(int j = i+1 ; j < mWifiList.size() ; j++){
                            if(!TextUtils.isEmpty(mWifiList.get(j).SSID) && mWifiList.get(j).SSID.equals(mScanResult.SSID)) {
                                mWifiList.remove(j);
                                // Same reasoning for j: the entry after a removed duplicate now
                                // sits at j.
                                j--;
                            }
                        }
                    }

                    adapter.setScanResultList(mWifiList);
                    progressBar.setVisibility(View.GONE);
                    // Refreshes the SSID label from the connector once the list is shown.
                    if (wifiConnector.getCurrentWifiSSID() != null) {
                        connected_ssid.setText(wifiConnector.getCurrentWifiSSID());
                    }else {
                        connected_ssid.setText("");
                    }
                }

                @Override
                public void onNetworksFound(JSONArray wifiList) {
                    progressBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    if (wifiConnector.getCurrentWifiSSID() != null) {
                        connected_ssid.setText(wifiConnector.getCurrentWifiSSID());
                    }else {
                        connected_ssid.setText("");
                    }
                }

                @Override
                public void errorSearchingNetworks(int errorCode) {
                    Toast.makeText(WifiSettings.this, "Error on getting wifi list, error code: " + errorCode, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }
            });

        } else {
            checkLocationTurnOn();
        }

    }

    @Override
    public void connectToWifiAccessPoint(final ScanResult scanResult, String password) {
    //connect to wifi
        wifiConnector.setScanResult(scanResult, password);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            progressBar.setVisibility(View.VISIBLE);
            wifiConnector.setLog(true);
            wifiConnector.connectToWifi(new ConnectionResultListener() {
                @Override
                public void successfulConnect(String SSID) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(WifiSettings.this, "You are connected to " + scanResult.SSID + "!!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void errorConnect(int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(WifiSettings.this, "Error on connecting to wifi: " + scanResult.SSID + "\n" +
                            "Error code: " + errorCode, Toast.LENGTH_SHORT).show();
                }

                // Any supplicant state change hides the spinner, so it can disappear before
                // success or error is reported.
                @Override
                public void onStateChange(SupplicantState state) {
                    progressBar.setVisibility(View.GONE);
                }

            });
        } else {
            // On Q and later, MDMCall receives the SSID, BSSID, the security type worked out by
            // WifiConnector.getWifiSecurityType, and the password; no spinner or result callback
            // is used on this path.
            MDMCall.connectWifi(this, scanResult.SSID, scanResult.BSSID, WifiConnector.getWifiSecurityType(scanResult), password);
        }

    }

    @Override
    public void disconnectFromAccessPoint(ScanResult scanResult) {
        // Below Q, both success and failure stop the spinner and empty the list; it refills on the
        // next scan, such as from a broadcast or the refresh button.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            progressBar.setVisibility(View.VISIBLE);
            wifiConnector.removeWifiNetwork(scanResult, new RemoveWifiListener() {
                @Override
                public void onWifiNetworkRemoved() {
                    progressBar.setVisibility(View.GONE);
                    adapter.setScanResultList(new ArrayList<ScanResult>());
                }

                @Override
                public void onWifiNetworkRemoveError() {
                    progressBar.setVisibility(View.GONE);
                    adapter.setScanResultList(new ArrayList<ScanResult>());
                }

            });
        } else {
            MDMCall.disconnectWifi(this, scanResult.SSID, scanResult.BSSID);
        }

    }

    /**
     * Shows the password dialog; its connect button passes the network and the typed password to
     * connectToWifiAccessPoint.
     */
    public void openConnectDialog(ScanResult scanResult) {
    //call dialog when wifi items clicked
        ConnectToWifiDialog connectToWifiDialog = new ConnectToWifiDialog(this, scanResult);
        connectToWifiDialog.setConnectButtonListener(new ConnectToWifiDialog.DialogListener() {
            @Override
            public void onConnectClicked(ScanResult result, String password) {
                connectToWifiAccessPoint(result, password);
            }
        });

        connectToWifiDialog.show();

    }

    /**
     * Treats both null and empty SSIDs as no connection. It only redraws; callers run
     * scanForWifiNetworks and setCurrentWifiInfo themselves.
     */
    private void onWifiEnabled() {
    //here we show when wifi turn on
        wifiActivationSwitch.setEnabled(true);
        wifiRefresh.setVisibility(View.VISIBLE);
        wifiActivationSwitch.setImageResource(R.drawable.switch_on);
        wifi_status.setText(R.string.wifi_enabled);
        if (!TextUtils.isEmpty(wifiConnector.getCurrentWifiSSID())) {
            connected_ssid.setText(wifiConnector.getCurrentWifiSSID());
        }else {
            connected_ssid.setText("");
        }
        wifiRouterList.setVisibility(View.VISIBLE);
        connected_part.setVisibility(View.VISIBLE);

    }

    /**
     * Empties the adapter so that turning Wi-Fi back on starts from an empty list until the new
     * scan arrives.
     */
    private void onWifiDisabled() {
    //here we show when wifi turn off
        wifiRefresh.setVisibility(View.GONE);
        wifiActivationSwitch.setEnabled(true);
        wifiActivationSwitch.setImageResource(R.drawable.switch_off);
        wifi_status.setText(R.string.wifi_disabled);
        connected_ssid.setText("");
        adapter.setScanResultList(new ArrayList<ScanResult>());
        wifiRouterList.setVisibility(View.GONE);
        connected_part.setVisibility(View.GONE);

    }

    /**
     * Detaches the connector listener before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        destroyWifiConnectorListeners();
        super.onDestroy();
    }


    /**
     * Without fine location it defers to setLocationPermission. With the permission on Marshmallow
     * or later and GPS off, it shows a dialog; with both in place it does nothing.
     */
    private void checkLocationTurnOn() {
    // pop up message for turn on location
        boolean permissionGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            setLocationPermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isGpsEnabled) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(R.string.turn_on_location);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system location settings; the user returns to onResume,
                        // which scans again.
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                        dialog.dismiss();
                        // Cancel closes the activity, since scanning cannot proceed without
                        // location.
                        finish();
                    }
                });
                alertDialog.show();
            }
        }
    }
}
