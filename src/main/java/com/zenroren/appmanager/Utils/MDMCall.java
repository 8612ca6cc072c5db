/*
 * Sends Wi-Fi commands to the MDM agent as explicit broadcasts. Each public method puts its action
 * and extras on an intent and hands it to send, which tags the source and addresses the agent's
 * receiver directly. Nothing here waits for the reply.
 */
package com.zenroren.appmanager.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Wi-Fi requests to the MDM agent, which switches and joins networks for this app from Android 10
 * on. The agent answers with com.zenroren.appmanager.action.WIFI_MESSAGE.
 */
public class MDMCall {
    private static final String ACTION_PREFIX = "com.zenroren.device.security.action.";

    public static void enableWifi(Context context, boolean enable) {
        Intent intent = new Intent(ACTION_PREFIX + "WIFI_ENABLE");
        intent.putExtra("Enable", enable);
        send(context, intent);
    }

    public static void connectWifi(Context context, String ssid, String bssid, String securityType, String password) {
        Intent intent = new Intent(ACTION_PREFIX + "WIFI_CONNECT");
        intent.putExtra("SSID", ssid);
        intent.putExtra("BSSID", bssid);
        intent.putExtra("Security", securityType);
        intent.putExtra("Password", password);
        send(context, intent);
    }

    public static void disconnectWifi(Context context, String ssid, String bssid) {
        Intent intent = new Intent(ACTION_PREFIX + "WIFI_DISCONNECT");
        intent.putExtra("SSID", ssid);
        intent.putExtra("BSSID", bssid);
        send(context, intent);
    }

    private static void send(Context context, Intent intent) {
        intent.putExtra("Source", "appmanager");
        // Lets the broadcast reach the agent even while its package is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // An explicit component makes the agent's receiver the only one that gets the intent,
        // password included.
        intent.setComponent(new ComponentName("com.zenroren.device.security", "com.zenroren.device.agent.CPBroadcastReceiver"));
        context.sendBroadcast(intent);
    }
}
