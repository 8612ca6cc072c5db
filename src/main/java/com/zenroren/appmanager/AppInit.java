/*
 * Stores the application context and a policy object in static fields for app-wide lookup, and
 * initializes the shared ImageLoader with a default configuration when the process starts.
 */
package com.zenroren.appmanager;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AppInit extends Application {
    private static PolicyManager pmgr = null;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        // getPolicyManager returns null until this line runs, yet the adapter, fragment and loader
        // use its result without a null check.
        pmgr = new PolicyManager(context).getAppPolicy();
    }

    public static Context getAppContext() {
        return context;
    }

    public static PolicyManager getPolicyManager(){
        return pmgr;
    }
}
