/*
 * Lists paired Bluetooth devices in a RecyclerView, where each row offers two actions: tapping the
 * row and tapping its settings icon. Both actions go to a PairedBluetoothListener. setDevicesList
 * replaces the whole list and redraws all rows. Rows are filled the same way as in the list of
 * available devices. Here, though, a row is disabled while its device is connecting (status 0),
 * not while it is pairing, and the settings icon also refuses clicks in that state.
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

public class PairedBluetoothAdapter extends RecyclerView.Adapter<PairedBluetoothAdapter.Item> {


    private final Bluetooth bluetooth;
    private final PairedBluetoothListener listener;
    /**
     * Starts empty so getItemCount returns 0 until a list is set.
     */
    private List<BluetoothDeviceItem> devicesList = new ArrayList<>();

    public PairedBluetoothAdapter(Bluetooth bluetooth, PairedBluetoothListener listener) {
        this.bluetooth = bluetooth;
        this.listener = listener;
    }

    public void setDevicesList(ArrayList<BluetoothDeviceItem> devicesList) {
        // Keeps the caller's list by reference, so later edits to it change what bound rows and
        // click handlers read.
        this.devicesList = devicesList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Item onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.paired_bluetooth_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Item item, final int position) {
        item.fill(devicesList.get(position));
        // connectionStatus 0 = connecting
        if (devicesList.get(position).connectionStatus == 0) {
            item.itemView.setEnabled(false);
        } else {
            item.itemView.setEnabled(true);
        }
        // The row tap uses the position captured at bind time. The settings icon below instead
        // asks for the current adapter position at click time.
        item.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPairClick(devicesList.get(position));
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
        ImageView bluetooth_pair_settings;

        public Item(View itemView) {
            super(itemView);
            bluetooth_type_icon = itemView.findViewById(R.id.bluetooth_type_icon);
            bluetooth_name = itemView.findViewById(R.id.bluetooth_name);
            bluetooth_pair_settings = itemView.findViewById(R.id.bluetooth_pair_settings);
            bluetooth_description = itemView.findViewById(R.id.bluetooth_description);


            // This listener is set once per view holder, not on every bind. It therefore has to
            // look up the item through getAdapterPosition on each click rather than use a captured
            // position.
            bluetooth_pair_settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ignore clicks on a row whose position is unknown until the next layout
                    // after the list changed
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // ignore settings clicks while the device is connecting
                    if (devicesList.get(getAdapterPosition()).connectionStatus == 0) {
                        return;
                    }
                    // With no listener, settings taps are dropped after the checks above.
                    if (listener != null) {
                        listener.onPairSettings(devicesList.get(getAdapterPosition()));
                    }
                }
            });
        }

        public void fill(BluetoothDeviceItem bd) {
            // A null or empty device name falls back to the hardware address.
            if (TextUtils.isEmpty(bd.device.getName())) {
                bluetooth_name.setText(bd.device.getAddress());
            } else {
                bluetooth_name.setText(bd.device.getName());
            }

            bluetooth_type_icon.setImageResource(BluetoothResourceUtils.getBluetoothDeviceTypeIcon(bd.device));

            // Pairing overrides connectionStatus. A status other than 0 or 1 hides the
            // description.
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
     * onPairClick fires for a tap on a row that is not connecting. onPairSettings fires for the
     * settings icon under the same condition.
     */
    public interface PairedBluetoothListener {
        void onPairClick(BluetoothDeviceItem pair);

        void onPairSettings(BluetoothDeviceItem pair);
    }
}
