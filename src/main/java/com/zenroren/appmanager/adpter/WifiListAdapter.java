/*
 * Shows Wi-Fi scan results in a RecyclerView and passes taps and long presses to a
 * WifiItemListener. Each bind colours the row blue when its SSID equals the SSID the connector
 * reports as current. It also shows the security type from WifiConnector and maps signal strength
 * to one of five signal drawables. Tapping the access point already connected by BSSID shows a
 * toast instead of notifying the listener. A long press is always forwarded.
 */
package com.zenroren.appmanager.adpter;

import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.connector.WifiConnector;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiItem> {

    /**
     * Queried on every bind for the current SSID and on every tap for the connected BSSID.
     */
    private WifiConnector wifiConnector;
    private List<ScanResult> scanResultList = new ArrayList<>();
    /**
     * Not null-checked when used on tap or long press, so it must be non-null.
     */
    private WifiItemListener wifiItemListener;

    public WifiListAdapter(WifiConnector wifiConnector, WifiItemListener wifiItemListener) {
        this.wifiConnector = wifiConnector;
        this.wifiItemListener = wifiItemListener;
    }

    public void setScanResultList(List<ScanResult> scanResultList) {
        // Keeps the caller's list by reference and redraws every row.
        this.scanResultList = scanResultList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WifiItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WifiItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.accesspoint_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final WifiItem holder, final int position) {
        holder.fill(scanResultList.get(position), wifiConnector.getCurrentWifiSSID());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches by BSSID, not SSID, so a different access point with the same network
                // name is still passed to the listener.
                if (wifiConnector.isConnectedToBSSID(scanResultList.get(position).BSSID)) {
                    Toast.makeText(holder.itemView.getContext(), "Already connected!", Toast.LENGTH_SHORT).show();
                } else {
                    wifiItemListener.onWifiItemClicked(scanResultList.get(position));
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                wifiItemListener.onWifiItemLongClick(scanResultList.get(position));
                // Returning true consumes the long press, so a normal click does not fire as well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return scanResultList.size();
    }

    @Override
    public void onViewRecycled(@NonNull WifiItem holder) {
        super.onViewRecycled(holder);
    }

    static class WifiItem extends RecyclerView.ViewHolder {

        private final TextView wifiSSID, wifiSecurity, wifiSignal;
        private final ImageView wifiStatus;

        public WifiItem(View view) {
            super(view);

            wifiSSID = view.findViewById(R.id.wifi_name);
            wifiSecurity = view.findViewById(R.id.wifi_security);
            wifiSignal = view.findViewById(R.id.wifi_signal);
            wifiStatus = view.findViewById(R.id.wifi_signal_status);
        }

        public void fill(ScanResult scanResult, String currentWifiSSID) {

            // A null result shows the plain signal text and hides the icon. The name and security
            // text keep whatever the recycled view showed before.
            if (scanResult == null) {
                wifiSignal.setVisibility(View.VISIBLE);
                wifiStatus.setVisibility(View.GONE);
            } else {
                wifiSignal.setVisibility(View.GONE);
                wifiStatus.setVisibility(View.VISIBLE);
                // Exact string comparison. If the current SSID is null, no row matches and every
                // row is drawn in black.
                if (scanResult.SSID.equals(currentWifiSSID)) {
                    wifiSSID.setTextColor(Color.BLUE);

                    wifiSecurity.setTextColor(Color.BLUE);
                } else {
                    wifiSSID.setTextColor(Color.BLACK);
                    wifiSecurity.setTextColor(Color.BLACK);
                }
                wifiSSID.setText(scanResult.SSID);

                wifiSecurity.setText(WifiConnector.getWifiSecurityType(scanResult));
                // Maps RSSI in dBm onto levels 0 to 4. For example, -50 dBm gives 4 and selects
                // signal_4, while -100 dBm gives 0 and selects signal_0.
                int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
                // The method can only return 0 to 4 for five levels, so every non-null result gets
                // one of these icons.
                if (level == 0) {
                    wifiStatus.setImageResource(R.drawable.signal_0);
                } else if (level == 1) {
                    wifiStatus.setImageResource(R.drawable.signal_1);
                } else if (level == 2) {
                    wifiStatus.setImageResource(R.drawable.signal_2);
                } else if (level == 3) {
                    wifiStatus.setImageResource(R.drawable.signal_3);
                } else if (level == 4) {
                    wifiStatus.setImageResource(R.drawable.signal_4);
                }
            }
        }
    }

    /**
     * onWifiItemClicked receives only results that are not the currently connected BSSID.
     * onWifiItemLongClick receives any row.
     */
    public interface WifiItemListener {
        void onWifiItemClicked(ScanResult scanResult);

        void onWifiItemLongClick(ScanResult scanResult);
    }
}
