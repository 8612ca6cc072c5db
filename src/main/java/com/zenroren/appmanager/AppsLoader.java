/*
 * Background loader that builds the list of apps the grid may show. It reads every installed
 * application and keeps each one that the policy allows, or all of them when the admin has
 * unlocked, as long as it has a launch intent. It relabels or drops this app's own entry and sorts
 * the rest by label. On construction it runs a one-time check that a companion management package
 * is installed. Results are cached in mInstalledApps, redelivered on restart and cleared on reset.
 */
package com.zenroren.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsLoader extends AsyncTaskLoader<ArrayList<AppModel>> {

	private static final String LOG_TAG = "Examplesoft App Manager";
	/**
	 * Collator orders labels by the rules of the current locale rather than by raw character
	 * codes; a null label makes compare throw.
	 */
	public static final Comparator<AppModel> ALPHA_COMPARATOR = new Comparator<AppModel>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(AppModel object1, AppModel object2) {
			return sCollator.compare(object1.getLabel(), object2.getLabel());
		}
	};

	final PackageManager mPm;

    ArrayList<AppModel> mInstalledApps;
    PolicyManager pmgr;
	PackageIntentReceiver mPackageObserver;
	Context activityContext;
    Home home;
    KioskLogin kLogin;

	public AppsLoader(Context context) {
		super(context);

        Log.i("Examplesoft", "MDM Check passed going to onload apps");
		mPm = context.getPackageManager();
        pmgr=AppInit.getPolicyManager();
        // The check runs on whatever thread creates the loader and may show a dialog through the
        // passed context.
        CheckZenrorenMDM(context);
		this.activityContext=context;
	}
    public PolicyManager getPmgr() { return pmgr;}
    private void CheckZenrorenMDM(Context context){


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference flag limits the check and its messages to a single run, and the flag is
        // set whether or not the package was found.
        boolean checkNotified = prefs.getBoolean("ZenrorenCheckNotified", false);
        if(checkNotified==false) {
            boolean exist = false;
            // Any of four package names, matched case-insensitively, counts as present.
            for (android.content.pm.ApplicationInfo packageInfo : context.getPackageManager().getInstalledApplications(0)) {
                if (packageInfo.packageName.equalsIgnoreCase("com.zenroren.device.security") ||
                 packageInfo.packageName.equalsIgnoreCase("com.zenroren.galaxy.security") ||
                        packageInfo.packageName.equalsIgnoreCase("com.zenroren.samsung.security") ||
                        packageInfo.packageName.equalsIgnoreCase("com.zenroren.lg.security")) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                MiscUtils.ShowMessageBox(context, "Examplesoft MDM is not setup, Please visit http://www.examplesoft.example and sign-up for Examplesoft", "OK");
            } else {
                // The policy is re-read only when the package exists; PolicyManager.mPolicyRead
                // then tells whether that read got any data.
                pmgr= pmgr.getAppPolicy();
                if(!PolicyManager.mPolicyRead){
                    MiscUtils.ShowMessageBox(context, "Can't get the data from Examplesoft MDM App, Please make sure that latest 'Examplesoft MDM app' is installed and activated.", "OK");
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ZenrorenCheckNotified", true);
            // commit writes synchronously, so the flag is stored before the constructor returns.
            editor.commit();
        }

    }

	@Override
	public ArrayList<AppModel> loadInBackground() {

try {
		List<android.content.pm.ApplicationInfo> apps = mPm.getInstalledApplications(0);

        Log.i("loadInBackground","Loading Allowed Apps");
		// A null list is treated as no installed apps, which gives an empty result.
		if (apps == null) {
			apps = new ArrayList<android.content.pm.ApplicationInfo>();
		}

         Context context = getContext();
        ArrayList<AppModel> items = new ArrayList<AppModel>(apps.size());
        for (int i = 0; i < apps.size(); i++) {
            String pkgName = apps.get(i).packageName;


            // An admin unlock bypasses the per-package allow check.
            if ((pmgr.isAllowed(pkgName)) || pmgr.isAdminUnlocked()) {

                AppModel application = new AppModel(context,apps.get(i),pkgName);
                Intent intent=context.getPackageManager().getLaunchIntentForPackage(pkgName);
                // Packages without a launch intent are skipped. The exception is the phone package
                // on devices that MiscUtils.isLGDevice accepts, which is added with a fixed label.
                if(intent!=null) {
                    application.loadLabel(context);
                    // This app's own entry is shown as "Web Shortcuts" only when shortcuts are configured
                    if (application.getLabel() != null && application.getLabel().equals("App Manager")) {
                        // With no shortcuts configured, the app's own entry is left out entirely.
                        if (pmgr.Webshortcuts != null && !pmgr.Webshortcuts.isEmpty()) {
                            application.setLabel("Web Shortcuts");
                            items.add(application);
                        }
                    } else {
                        items.add(application);
                    }
                }
                else{
                    // Phone app on LG devices has no launch intent
                    if(pkgName.equalsIgnoreCase("com.android.phone") && MiscUtils.isLGDevice(context)){
                        application.setLabel("Phone");
                        items.add(application);
                    }
                }

            }
        }

		// Sorts alphabetically; the grid fragment may reorder the list by policy afterward.
		Collections.sort(items, ALPHA_COMPARATOR);
		return items;
} catch (Throwable e) {
    // On any failure the user sees a message, a crash report is sent, and null is returned, which
    // the fragment shows as an empty grid.
    MiscUtils.ShowMessageBox(this.getContext(),
            "Could not load apps. [Error:" + e.toString() + "], Please contact support@examplesoft.example", "OK");
    new CrashMgr(this.getContext()).new UploadCrashTask().execute(
            "can not load apps, exception: " + e.toString(),
            MiscUtils.getStacktrace(e));
}
return null;
	}

	@Override
	public void deliverResult(ArrayList<AppModel> installedApps) {
		if (isReset()) {

			if (installedApps != null) {
				onReleaseResources(installedApps);
			}
		}
		
		ArrayList<AppModel> oldInstalledApps = installedApps;
		mInstalledApps = installedApps;

		// Only a started loader hands data to the callbacks; otherwise the list is just kept in
		// mInstalledApps for the next onStartLoading.
		if (isStarted()) {

			super.deliverResult(installedApps);
		}

		if (oldInstalledApps != null) {
			onReleaseResources(oldInstalledApps);
		}

	}

	/**
	 * Hook for freeing resources held by a result; nothing is held here, so it does nothing.
	 */
	protected void onReleaseResources(ArrayList<AppModel> apps) {

	}

	/**
	 * activityContext must be a Home instance or the cast throws. Re-reads the policy and pushes it
	 * to that Home.
	 */
	public void bindRemote() {

		home= (Home) activityContext;

				Log.d("BindRemote", "Contents are changed - Reloading policies");
				pmgr = pmgr.getAppPolicy();
		Log.d("BindRemote","Recent reshaping in loader");
		home.refreshUI(pmgr);



	}
	@Override
	protected void onStartLoading() {

        // activityContext is the Context given to the constructor, while getContext() is the
        // application context, so only activityContext can be cast to Home.
        home= (Home) activityContext;

		// A cached result is delivered again at once, and Home is refreshed with the current
		// policy.
		if (mInstalledApps != null) {

			deliverResult(mInstalledApps);
            Log.d("AppsLoader","OnStartLoading - refresh1");
			home.refreshUI(pmgr);
		}

		// Created once and kept until onReset unregisters it.
		if (mPackageObserver == null) {
			mPackageObserver = new PackageIntentReceiver(this);
		}

		// A fresh load runs when a content change was flagged or nothing is cached. refreshUI runs
		// right after forceLoad, before the background load has finished.
		if (takeContentChanged() || mInstalledApps == null) {

			forceLoad();
            Log.d("AppsLoader","OnStartLoading - refresh2");
			home.refreshUI(pmgr);
		}
	}

	@Override
	protected void onStopLoading() {

		// Cancels any load in progress; the cached list is kept for the next start.
		cancelLoad();
	}

	@Override
	public void onCanceled(ArrayList<AppModel> apps) {

		super.onCanceled(apps);

		// A cancelled result is passed to the same release hook as a delivered one.
		onReleaseResources(apps);
	}

	@Override
	protected void onReset() {

		// Cancels first, then drops the cache, so the next start reloads from scratch.
		onStopLoading();

		if (mInstalledApps != null) {
			onReleaseResources(mInstalledApps);
			mInstalledApps = null;
		}

		if (mPackageObserver != null) {
			// Clearing the field after unregistering makes the next onStartLoading create a new
			// observer.
			getContext().unregisterReceiver(mPackageObserver);
			mPackageObserver = null;
		}
	}
}
