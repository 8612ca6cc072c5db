/*
 * Drives the Bluetooth settings screen under Robolectric by faking the adapter, bonded devices and
 * system broadcasts, then checking the switch, the paired and available lists, pairing, unpairing
 * and connecting. The setUp method grants the Bluetooth and location permissions, turns location
 * and the adapter on, and bonds two of three prepared devices; each test then opens the screen and
 * feeds it state changes. Every broadcast helper idles the main looper before returning, so the
 * screen's receivers have run before the next assertion. The list helper also lays the window out,
 * because RecyclerView rows only exist after a layout pass.
 */
package com.zenroren.appmanager.activities;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenroren.appmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingsTest {
    /**
     * The shadowed default adapter; tests change its enabled state and bonded set, and the screen
     * reads the same instance.
     */
    BluetoothAdapter adapter;
    /**
     * Only pixel and unnamed are bonded in setUp, so speaker is the device that discovery reports
     * and that gets paired.
     */
    BluetoothDevice pixel, unnamed, speaker;

    /**
     * Builds a shadow device with a given address, name and device class, so each row's label and
     * icon can be checked.
     */
    static BluetoothDevice device(String address, String name, int major) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // BluetoothClass has no public int constructor, so the hidden one is opened by reflection;
        // the major class passed in decides the type icon, e.g. PHONE gives bt_phone.
        java.lang.reflect.Constructor<BluetoothClass> kind = BluetoothClass.class.getDeclaredConstructor(int.class);
        kind.setAccessible(true);
        shadowOf(device).setBluetoothClass(kind.newInstance(major));
        return device;
    }

    @Before
    public void setUp() throws Exception {
        // Scan, connect and both location permissions are granted up front; tests that need the
        // approximate-location path revoke fine location themselves.
        shadowOf(context()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        pixel = device("11:22:33:44:55:01", "Pixel", BluetoothClass.Device.Major.PHONE);
        // A null name makes the row fall back to the address, as the paired-list test expects
        // "11:22:33:44:55:02".
        unnamed = device("11:22:33:44:55:02", null, BluetoothClass.Device.Major.UNCATEGORIZED);
        speaker = device("11:22:33:44:55:03", "Speaker", BluetoothClass.Device.Major.AUDIO_VIDEO);
        // Set.of gives no iteration order, so tests must not assume which bonded device is row 0.
        shadowOf(adapter).setBondedDevices(Set.of(pixel, unnamed));
    }

    /**
     * Idles the looper so pending updates reach the adapter, then measures and lays out the whole
     * window at 480 by 2000 so getChildAt returns real rows instead of null.
     */
    static RecyclerView list(BluetoothSettings screen, int id) {
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        return screen.findViewById(id);
    }

    /**
     * Returns null for a hidden TextView rather than its stale text, so tests can assertNull on a
     * description that should not be shown.
     */
    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Sends an adapter state broadcast with EXTRA_STATE and lets the screen's receiver handle it
     * before returning.
     */
    static void send(String action, int state) {
        context().sendBroadcast(new Intent(action).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    static void found(BluetoothDevice device) {
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Mimics the system bond broadcast with both previous and new states, e.g. BONDING to NONE for
     * a failed or cancelled pairing.
     */
    static void bond(BluetoothDevice device, int previous, int state) {
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchTurnsBluetoothOffAndOnAndWaitsForTheAdapter() throws Exception {
        BluetoothSettings screen = open(BluetoothSettings.class, R.id.menu_bluetooth);
        ImageView toggle = screen.findViewById(R.id.bluetoothActivationSwitch);
        // The shadow adapter switches off at once, but the screen only redraws when the state
        // broadcasts below arrive.
        toggle.performClick();
        assertFalse(adapter.isEnabled());
        // While the adapter is changing state the switch is disabled, so a second tap cannot start
        // a competing change.
        send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(toggle.isEnabled());
        send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        assertTrue(toggle.isEnabled());
        assertEquals(R.drawable.switch_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // With Bluetooth off the whole list section is hidden, not just emptied.
        assertEquals(View.GONE, screen.findViewById(R.id.bluetooth_list_part).getVisibility());

        toggle.performClick();
        assertTrue(adapter.isEnabled());
        send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_ON);
        assertFalse(toggle.isEnabled());
        send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_ON);
        assertTrue(toggle.isEnabled());
        assertEquals(R.drawable.switch_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetooth_list_part).getVisibility());

        // With approximate location only, a tap asks for location.
        shadowOf(context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With only coarse location granted, the tap leaves the adapter on and instead requests
        // coarse and fine location, in that order.
        toggle.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(java.util.List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                java.util.List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void pairedListShowsBondedDevicesOrTheNoDeviceText() throws Exception {
        BluetoothSettings screen = open(BluetoothSettings.class, R.id.menu_bluetooth);
        RecyclerView paired = list(screen, R.id.bluetoothPairedList);
        // Both bonded devices appear, including the one without a name.
        assertEquals(2, paired.getAdapter().getItemCount());
        // Icons are collected by row name because the bonded set has no fixed order.
        java.util.Map<String, Integer> icons = new java.util.HashMap<String, Integer>();
        for (int i = 0; i < 2; i++) {
            View row = paired.getChildAt(i);
            icons.put(text(row, R.id.bluetooth_name),
                    shadowOf(((ImageView) row.findViewById(R.id.bluetooth_type_icon)).getDrawable()).getCreatedFromResId());
        }
        // The unnamed UNCATEGORIZED device is listed under its address with the generic bt_other
        // icon.
        assertEquals(java.util.Map.of("Pixel", R.drawable.bt_phone, "11:22:33:44:55:02", R.drawable.bt_other), icons);
        assertEquals(View.GONE, screen.findViewById(R.id.no_paired_device).getVisibility());

        // Emptying the bonded set and pressing refresh makes the screen reread it, which swaps the
        // list for the no-device text.
        shadowOf(adapter).setBondedDevices(Set.of());
        screen.findViewById(R.id.bluetoothRefresh).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_paired_device).getVisibility());
        assertEquals(View.GONE, paired.getVisibility());
    }

    @Test
    public void discoveryListsEachNewDeviceOnceWithProgress() throws Exception {
        BluetoothSettings screen = open(BluetoothSettings.class, R.id.menu_bluetooth);
        // Opening the screen with the adapter on starts discovery without any tap.
        assertTrue(adapter.isDiscovering());
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        // While discovery runs the refresh button is replaced by the progress indicator.
        assertEquals(View.GONE, screen.findViewById(R.id.bluetoothRefresh).getVisibility());
        // Speaker is reported twice and the already bonded pixel once; the available list must end
        // up with exactly one row, Speaker.
        found(speaker);
        found(speaker);
        found(pixel);
        RecyclerView available = list(screen, R.id.bluetoothAvailableList);
        assertEquals(1, available.getAdapter().getItemCount());
        assertEquals("Speaker", text(available.getChildAt(0), R.id.bluetooth_name));
        // AUDIO_VIDEO major class maps to the bt_audio icon.
        assertEquals(R.drawable.bt_audio, shadowOf(((ImageView) available.getChildAt(0).findViewById(R.id.bluetooth_type_icon)).getDrawable()).getCreatedFromResId());
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetoothRefresh).getVisibility());
    }

    @Test
    public void tapOnFoundDevicePairsIt() throws Exception {
        BluetoothSettings screen = open(BluetoothSettings.class, R.id.menu_bluetooth);
        // Lets the shadow's createBond succeed, so the tap below moves the bond state off
        // BOND_NONE.
        shadowOf(speaker).setCreatedBond(true);
        found(speaker);
        list(screen, R.id.bluetoothAvailableList).getChildAt(0).performClick();
        assertNotEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        View row = list(screen, R.id.bluetoothAvailableList).getChildAt(0);
        // During pairing the row shows the pairing text and is disabled, so it cannot be tapped
        // again.
        assertEquals(screen.getString(R.string.pairing), text(row, R.id.bluetooth_description));
        assertFalse(row.isEnabled());

        // A bond that falls back to BOND_NONE restores the row: description hidden and row
        // clickable.
        bond(speaker, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        row = list(screen, R.id.bluetoothAvailableList).getChildAt(0);
        assertNull(text(row, R.id.bluetooth_description));
        assertTrue(row.isEnabled());

        row.performClick();
        // Once bonded, the device leaves the available list and the paired list grows from two
        // rows to three.
        bond(speaker, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(0, list(screen, R.id.bluetoothAvailableList).getAdapter().getItemCount());
        assertEquals(3, list(screen, R.id.bluetoothPairedList).getAdapter().getItemCount());
    }

    @Test
    public void unpairRemovesThePairedDevice() throws Exception {
        // Pixel is marked bonded with a created bond so that unpairing it has a bond to remove.
        shadowOf(pixel).setCreatedBond(true);
        shadowOf(pixel).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSettings screen = open(BluetoothSettings.class, R.id.menu_bluetooth);
        RecyclerView paired = list(screen, R.id.bluetoothPairedList);
        // Right after the list is replaced, before the next layout, a tap on the icon is ignored.
        screen.findViewById(R.id.bluetoothRefresh).performClick();
        paired.getChildAt(0).findViewById(R.id.bluetooth_pair_settings).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        paired = list(screen, R.id.bluetoothPairedList);
        // The row order is not fixed, so Pixel is found by its label.
        View row = "Pixel".equals(text(paired.getChildAt(0), R.id.bluetooth_name)) ? paired.getChildAt(0) : paired.getChildAt(1);
        row.findViewById(R.id.bluetooth_pair_settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the pair-settings dialog unpairs, leaving pixel at BOND_NONE.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(BluetoothDevice.BOND_NONE, pixel.getBondState());
        paired = list(screen, R.id.bluetoothPairedList);
        // Only the unnamed device is left, still labelled with its address.
        assertEquals(1, paired.getAdapter().getItemCount());
        assertEquals("11:22:33:44:55:02", text(paired.getChildAt(0), R.id.bluetooth_name));
    }

    @Test
    public void tapOnPairedDeviceConnectsAndShowsTheState() throws Exception {
        shadowOf(adapter).setBondedDevices(Set.of(pixel));
        final BluetoothSettings screen = open(BluetoothSettings.class, R.id.menu_bluetooth);
        // The screen's connect attempt is expected to go through this socket, so blocking its
        // connect keeps the row in the connecting state.
        BluetoothSocket socket = pixel.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).blockConnect();
        // The connect runs off the main thread, since a blocked connect does not stall the tap;
        // the test therefore polls with waitFor.
        list(screen, R.id.bluetoothPairedList).getChildAt(0).performClick();
        waitFor(() -> screen.getString(R.string.connecting).equals(text(list(screen, R.id.bluetoothPairedList).getChildAt(0), R.id.bluetooth_description)));
        shadowOf(socket).unblockConnect();
        waitFor(() -> screen.getString(R.string.connected).equals(text(list(screen, R.id.bluetoothPairedList).getChildAt(0), R.id.bluetooth_description)));
        // One line of input followed by end of stream ends the connection: the description is
        // hidden and the socket reports disconnected.
        shadowOf(socket).getInputStreamFeeder().write("hello\n".getBytes());
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> text(list(screen, R.id.bluetoothPairedList).getChildAt(0), R.id.bluetooth_description) == null);
        assertFalse(socket.isConnected());

        // Clears the shadow's cached socket so the second attempt gets a fresh one instead of the
        // closed socket.
        ShadowBluetoothDevice.reset();
        BluetoothSocket refused = pixel.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(refused).blockConnect();
        list(screen, R.id.bluetoothPairedList).getChildAt(0).performClick();
        waitFor(() -> screen.getString(R.string.connecting).equals(text(list(screen, R.id.bluetoothPairedList).getChildAt(0), R.id.bluetooth_description)));
        // Closing the socket before unblocking makes the pending connect fail, which must also
        // clear the connecting text.
        refused.close();
        shadowOf(refused).unblockConnect();
        waitFor(() -> text(list(screen, R.id.bluetoothPairedList).getChildAt(0), R.id.bluetooth_description) == null);
    }
}
