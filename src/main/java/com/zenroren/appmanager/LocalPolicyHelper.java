/*
 * Reads and writes policy values in the app's default shared preferences, prefixing every key with
 * LocalPolicy: so these entries stay apart from other preference keys. A missing string reads as
 * null and a missing boolean as false; setters write synchronously with commit.
 */
package com.zenroren.appmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LocalPolicyHelper {

    private static String keyTag = "LocalPolicy:";

    public static String GetPolicyString(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(keyTag + key, null);
    }

    public static boolean GetPolicyBool(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(keyTag + key, false);

    }

    public static void SetPolicyString(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(keyTag + key, value);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
    }

    public static void SetPolicyBool(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(keyTag + key, value);
        editor.commit();
    }


}
