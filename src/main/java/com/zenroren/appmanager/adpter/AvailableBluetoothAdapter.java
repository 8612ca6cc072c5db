/*
 * Shows a list of Bluetooth device items in a RecyclerView, one row per item, and passes row taps
 * to a listener. setDevicesList swaps in a whole new list and redraws every row. onBindViewHolder
 * fills each row's name, type icon and status text, and disables the row while its item is
 * pairing. The click handler reads the list at the bound position when the tap happens, so it sees
 * whichever list is current at that moment.
 */
package com.zenroren.appmanager.adpter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.bluetoothlibrary.Bluetooth;
import com.zenroren.appmanager.bluetoothlibrary.BluetoothDeviceItem;
import com.zenroren.appmanager.bluetoothlibrary.BluetoothResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class AvailableBluetoothAdapter extends RecyclerView.Adapter<AvailableBluetoothAdapter.Item> {

    private final Bluetooth bluetooth;
    private final BluetoothListener listener;
    /**
     * Starts empty so getItemCount returns 0 until setDevicesList is first called.
     */
    private List<BluetoothDeviceItem> devicesList = new ArrayList<>();

    public AvailableBluetoothAdapter(Bluetooth bluetooth, BluetoothListener listener) {

        this.bluetooth = bluetooth;
        this.listener = listener;
    }

    public void setDevicesList(ArrayList<BluetoothDeviceItem> devicesList) {
        // The caller's list object itself is kept, not copied, so later edits to it change what
        // the rows read.
        this.devicesList = devicesList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Item onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.available_bluetooth_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Item item, final int position) {
        item.fill(devicesList.get(position));
        // A pairing row is disabled so taps on it don't reach the listener. The else branch is
        // needed because a recycled row view keeps the enabled state of the item it showed before.
        if (devicesList.get(position).isPairing) {
            item.itemView.setEnabled(false);
        } else {
            item.itemView.setEnabled(true);
        }

        // A new click listener is set on every bind, so a recycled view reports the item it now
        // shows.
        item.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, taps are simply ignored.
                if (listener != null) {
                    listener.onClick(devicesList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    public class Item extends RecyclerView.ViewHolder {
        ImageView bluetooth_type_icon;
        TextView bluetooth_name;
        TextView bluetooth_description;

        public Item(View itemView) {
            super(itemView);
            bluetooth_type_icon = itemView.findViewById(R.id.bluetooth_type_icon);
            bluetooth_name = itemView.findViewById(R.id.bluetooth_name);
            bluetooth_description = itemView.findViewById(R.id.bluetooth_description);
        }

        public void fill(BluetoothDeviceItem bd) {
            // Falls back to the hardware address when the device name is null or empty, so every
            // row shows some label.
            if (TextUtils.isEmpty(bd.device.getName())) {
                bluetooth_name.setText(bd.device.getAddress());
            } else {
                bluetooth_name.setText(bd.device.getName());
            }

            bluetooth_type_icon.setImageResource(BluetoothResourceUtils.getBluetoothDeviceTypeIcon(bd.device));

            // Pairing takes precedence over connectionStatus. Any status other than 0 or 1 hides
            // the description line completely.
            if (bd.isPairing) {
                bluetooth_description.setVisibility(View.VISIBLE);
                bluetooth_description.setText(R.string.pairing);
            } else {
                // connectionStatus: 0 = connecting, 1 = connected
                if (bd.connectionStatus == 0) {
                    bluetooth_description.setVisibility(View.VISIBLE);
                    bluetooth_description.setText(R.string.connecting);
                } else if (bd.connectionStatus == 1) {
                    bluetooth_description.setVisibility(View.VISIBLE);
                    bluetooth_description.setText(R.string.connected);
                } else {
                    bluetooth_description.setVisibility(View.GONE);
                }
            }


        }

    }

    /**
     * Receives the tapped item from the row's click handler, on the main thread.
     */
    public interface BluetoothListener {
        void onClick(BluetoothDeviceItem bluetoothDeviceItem);

    }
}
