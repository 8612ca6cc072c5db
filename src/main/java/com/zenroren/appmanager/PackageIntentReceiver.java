/*
 * Broadcast receiver that tells an AppsLoader to reload when packages are added, removed or
 * changed, when apps on external storage come or go, or when the admin-unlock action is broadcast.
 * The constructor registers all three filters on the loader's context, hooks itself into
 * PolicyManager's content observer and binds the remote side once. Every later receive repeats
 * content-changed followed by bindRemote.
 */
package com.zenroren.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class PackageIntentReceiver extends BroadcastReceiver {

    final AppsLoader mLoader;


    public PackageIntentReceiver(AppsLoader loader) {

        mLoader = loader;


        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);

        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);

        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");

        mLoader.getContext().registerReceiver(this, filter);


        // External-application broadcasts carry no data URI, so they need their own filter without
        // the package scheme.
        IntentFilter sdFilter = new IntentFilter();

        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);

        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);

        mLoader.getContext().registerReceiver(this, sdFilter);

        IntentFilter unlockFilter = new IntentFilter();

        unlockFilter.addAction(Globals.AdminUnlockBroadcast);

        mLoader.getContext().registerReceiver(this, unlockFilter);

        mLoader.getPmgr().RegisterContentObserver(this);

        Log.i("CObzerv", "Remote Observation started");

        mLoader.bindRemote();

    }


    @Override

    public void onReceive(Context context, Intent intent) {

        // Every matched action takes the same path; the intent's action is never checked.
        mLoader.onContentChanged();

        Log.i("CObzerv", "Loader is loading apps.. some changes were made");

        mLoader.bindRemote();

        Log.i("CObzerv", "Rcent reshaping");

    }

}
