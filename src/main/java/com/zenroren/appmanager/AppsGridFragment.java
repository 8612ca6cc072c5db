/*
 * Grid screen that lists the apps a user may launch. It starts an AppsLoader through the
 * LoaderManager and receives the list in onLoadFinished. It then reorders the list by the policy's
 * configured package order and hands it to AppListAdapter. Tapping a cell launches that package,
 * falls back to a dial intent for the phone package, and reports any failure to start as a crash.
 */
package com.zenroren.appmanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppsGridFragment extends GridFragment implements
		LoaderManager.LoaderCallbacks<ArrayList<AppModel>> {

	AppListAdapter mAdapter;
	ArrayList<AppModel> allApps = new ArrayList<AppModel>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		try {

			// This text stays visible while the grid is hidden, until the first load finishes.
			setEmptyText("Loading application icons...");
			mAdapter = new AppListAdapter(getActivity());

			setGridAdapter(mAdapter);
			setGridShown(false);
			// Loader id 0 uses this fragment as its callbacks; onCreateLoader supplies the
			// AppsLoader.
			getLoaderManager().initLoader(0, null, this);
		} catch (Throwable e) {
			setEmptyText("Loading application icons, error: " + e.getMessage());
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Reapplies the order and the column count on every resume, so policy changes show up
		// without a reload; mAdapter must already exist.
		refreshGridApps();
	}
	@Override
	public Loader<ArrayList<AppModel>> onCreateLoader(int id, Bundle args) {
		return new AppsLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<AppModel>> loader,
			ArrayList<AppModel> data) {
		// data is null after a failed load, and setData(null) then leaves the grid empty.
		allApps = data;
		refreshGridApps();
		if (isResumed()) {
			setGridShown(true);
		} else {
			setGridShownNoAnimation(true);
		}

	}
	private void refreshGridApps() {

        filterSortApps();
        PolicyManager pmgr = AppInit.getPolicyManager();
		if (pmgr.iconLayoutColumn != -1) {
			setGridColumn(pmgr.iconLayoutColumn);
		}
		mAdapter.setData(allApps);
	}
	/**
	 * Returns the index of the first entry that matches case-insensitively, skipping blank
	 * entries. Unlisted packages get Integer.MAX_VALUE and so sort after all listed ones. With the
	 * order {"b","a"}, b gets 0, a gets 1 and c comes last.
	 */
	private int getAppPosition(String[] order, String packageName) {
		for (int x = 0; x < order.length; x++) {
			if (!TextUtils.isEmpty(order[x])) {
				if (order[x].equalsIgnoreCase(packageName)) {
					return x;
				}
			}
		}
		return Integer.MAX_VALUE;
	}
	private void filterSortApps() {

		PolicyManager pmgr = AppInit.getPolicyManager();
		// allApps is null after a failed load, which leaves nothing to sort.
		if (allApps != null && !TextUtils.isEmpty(pmgr.iconLayoutOrder)) {
			// The order string is split on ';' or ','. Collections.sort is stable, so unlisted
			// apps keep the alphabetical order the loader gave them.
			final String[] order = pmgr.iconLayoutOrder.split("[;,]");
			Collections.sort(allApps, new Comparator<AppModel>() {
				@Override
				public int compare(AppModel a1, AppModel a2) {
					return Integer.compare(getAppPosition(order, a1.packagename),
							getAppPosition(order, a2.packagename));
				}
			});
		}

	}

	@Override
	public void onLoaderReset(Loader<ArrayList<AppModel>> loader) {
		// Empties the adapter before the list is cleared, so the grid no longer shows the released
		// data.
		mAdapter.setData(null);
		if (allApps != null) {
			allApps.clear();
		}
	}

	@Override
	public void onGridItemClick(GridView g, View v, final int position, long id) {
		final AppModel app = (AppModel) getGridAdapter().getItem(position);

		if (app != null) {
			try {
				Intent appIntent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(app.getApplicationPackageName());
				if (appIntent != null) {
					startActivity(appIntent);
				} else {
					// The phone package can be in the list without a launch intent, so a plain
					// dial intent is tried for it instead.
					if (app.getApplicationPackageName().equalsIgnoreCase("com.android.phone")) {
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
						if (phoneIntent.resolveActivity(getActivity().getPackageManager()) != null) {
							startActivity(phoneIntent);
						} else {
							MiscUtils.ShowMessageBox(v.getContext(), "No dialer found", "OK");
						}
					} else {
						Log.e("onGridItemClick", "App can not be launched: " + app.getApplicationPackageName());
					}
				}
			} catch (Throwable e) {
				// A failed launch is sent through CrashMgr's upload task, with a message and the
				// stack trace.
				new CrashMgr(v.getContext()).new UploadCrashTask().execute(
						"can not start the app: " + app.getApplicationPackageName() + " , exception: "
								+ e.toString(), MiscUtils.getStacktrace(e));
			}
		}
	}
}
