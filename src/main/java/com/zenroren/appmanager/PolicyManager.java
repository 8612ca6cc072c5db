/*
 * Reads the kiosk policy from the MDM agent's content provider into public fields that the screens
 * read, with one query per key. getAppPolicy refreshes all fields in place.
 * RegisterContentObserver calls getAppPolicy on every provider change before passing the change
 * on, so callers holding this instance see the new values. The admin-unlocked flag is kept locally
 * through LocalPolicyHelper rather than in the provider.
 */
package com.zenroren.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The kiosk policy that the MDM agent publishes through its content provider, as name/value rows.
 */
public class PolicyManager {

    /**
     * Queried for each key, and also watched with its descendants by RegisterContentObserver.
     */
    public static final Uri POLICY_URI = Uri.parse("content://com.zenroren.device.security.policy/policy");
    private static final String ADMIN_UNLOCKED = "AdminUnlocked";

    /**
     * True once the agent's provider has answered a query.
     */
    public static boolean mPolicyRead = false;

    private final Context context;
    public String DeviceInfo;
    public boolean allowAllApps;
    public String allowedApps;
    /**
     * -1 until read, and whenever the key is absent.
     */
    public int iconLayoutColumn = -1;
    public String iconLayoutOrder;
    /**
     * getAppPolicy replaces this list with a new one rather than filling it, so a list taken
     * earlier keeps the old shortcuts.
     */
    public ArrayList<WebShortcutBean> Webshortcuts = new ArrayList<WebShortcutBean>();
    public boolean enableDistractedDriving;

    public PolicyManager(Context context) {
        this.context = context;
    }

    /**
     * Re-reads every field into this instance, so every holder of it sees the new policy.
     */
    public PolicyManager getAppPolicy() {
        DeviceInfo = GetPolicyString(context, "DeviceInfo");
        // Boolean.parseBoolean gives true only for "true" in any case; an absent key (null) or any
        // other text reads as false.
        allowAllApps = Boolean.parseBoolean(GetPolicyString(context, "allowAllApps"));
        allowedApps = GetPolicyString(context, "allowedApps");
        String column = GetPolicyString(context, "iconLayoutColumn");
        // Trimmed, so " 4 " gives 4; text that isn't an integer throws NumberFormatException out
        // of getAppPolicy, leaving the later fields unread.
        iconLayoutColumn = column != null ? Integer.parseInt(column.trim()) : -1;
        iconLayoutOrder = GetPolicyString(context, "iconLayoutOrder");
        enableDistractedDriving = Boolean.parseBoolean(GetPolicyString(context, "enableDistractedDriving"));
        ArrayList<WebShortcutBean> shortcuts = new ArrayList<WebShortcutBean>();
        String json = GetPolicyString(context, "Webshortcuts");
        try {
            // An absent key parses as an empty array, giving no shortcuts.
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Each entry needs both name and url; a missing one throws, and the list keeps
                // only the entries before it, e.g. 1 of 3 when the second lacks url.
                shortcuts.add(new WebShortcutBean(item.getString("name"), item.getString("url")));
            }
        } catch (Exception e) {
            Log.e("PolicyManager", "can not read web shortcuts: " + e);
        }
        Webshortcuts = shortcuts;
        return this;
    }

    /**
     * The value of one policy key, or null when it is absent or the agent can't be reached.
     */
    public static String GetPolicyString(Context context, String key) {
        // Selects rows whose name equals key, projecting name then value; try-with-resources
        // closes the cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(POLICY_URI, new String[]{"name", "value"},
                "name=?", new String[]{key}, null)) {
            if (cursor == null) {
                // ContentResolver.query returns null when no provider answers the URI, which
                // leaves mPolicyRead unchanged.
                return null;
            }
            // Set as soon as any query returns a cursor, even one with no matching row; nothing in
            // this class sets it back to false.
            mPolicyRead = true;
            // Column 1 is value in the projection; with duplicate rows only the first counts.
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        } catch (Exception e) {
            Log.e("PolicyManager", "can not read policy " + key + ": " + e);
            return null;
        }
    }

    /**
     * allowedApps lists package names separated by '|'.
     */
    public boolean isAllowed(String packageName) {
        if (allowAllApps) {
            return true;
        }
        if (allowedApps != null) {
            // E.g. "com.a | com.b" splits into "com.a " and " com.b", which trim to match com.a or
            // COM.B, since case is ignored.
            for (String allowed : allowedApps.split("\\|")) {
                if (allowed.trim().equalsIgnoreCase(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAdminUnlocked() {
        return LocalPolicyHelper.GetPolicyBool(context, ADMIN_UNLOCKED);
    }

    public void setAdminUnlocked(boolean unlocked) {
        LocalPolicyHelper.SetPolicyBool(context, ADMIN_UNLOCKED, unlocked);
    }

    /**
     * Re-reads the policy on every change, then hands the change to the receiver as a broadcast
     * would, so the loader it starts reads the new policy.
     */
    public void RegisterContentObserver(final BroadcastReceiver receiver) {
        // The handler on the main looper makes onChange, and so the receiver, run on the main
        // thread.
        context.getContentResolver().registerContentObserver(POLICY_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        getAppPolicy();
                        receiver.onReceive(context, new Intent(Intent.ACTION_PROVIDER_CHANGED, uri));
                    }
                });
    }
}
