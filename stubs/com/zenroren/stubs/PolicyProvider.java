// Stand-in for the MDM agent's policy provider (authority com.zenroren.device.security.policy),
// which is outside code that can't be had. Runs and tests register it with Robolectric.
package com.zenroren.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the policy as name/value rows and notifies the URI's observers on every change.
 */
public class PolicyProvider extends ContentProvider {
    private final Map<String, String> rows = new TreeMap<String, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers every row, or with the selection "name=?" the row of that name.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "value"});
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (selection == null || row.getKey().equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{row.getKey(), row.getValue()});
            }
        }
        return cursor;
    }

    /**
     * Sets the value of the row named in the values; insert and update do the same.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(values.getAsString("name"), values.getAsString("value"));
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int removed = rows.remove(selectionArgs[0]) != null ? 1 : 0;
        getContext().getContentResolver().notifyChange(uri, null);
        return removed;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/policy";
    }
}
