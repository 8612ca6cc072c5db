/*
 * Builds an alert dialog titled with the scanned SSID and holding one masked password field.
 * Pressing Connect passes the scan result and the typed text to the listener set through
 * setConnectButtonListener.
 */
package com.zenroren.appmanager.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the password of the network that was tapped, and hands it on when Connect is pressed.
 */
public class ConnectToWifiDialog extends AlertDialog {
    private DialogListener listener;

    public ConnectToWifiDialog(Context context, final ScanResult scanResult) {
        super(context);
        final EditText password = new EditText(context);
        password.setHint("Password");
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTitle(scanResult.SSID);
        setView(password);
        setButton(BUTTON_POSITIVE, "Connect", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read when the button is pressed, so the listener gets what was typed;
                // setConnectButtonListener must have been called by then, since listener is used
                // without a null check.
                listener.onConnectClicked(scanResult, password.getText().toString());
            }
        });
    }

    public void setConnectButtonListener(DialogListener listener) {
        this.listener = listener;
    }

    public interface DialogListener {
        void onConnectClicked(ScanResult scanResult, String password);
    }
}
