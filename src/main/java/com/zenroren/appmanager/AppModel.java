/*
 * Wraps one installed package for display. It holds the platform ApplicationInfo, a label filled
 * in by loadLabel or setLabel, and an icon that is loaded lazily. getIcon caches the icon and
 * checks whether the APK file exists to tell whether the package is mounted.
 * getIconFromPackageName prefers a high-density drawable from the package's own resources and
 * falls back to the icon from PackageManager.
 */
package com.zenroren.appmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class AppModel {
    private final Context mContext;
    private final File mApkFile;
    private final android.content.pm.ApplicationInfo mInfo;
    private Drawable mIcon;
    private boolean mMounted;
    private String mAppLabel;
    /**
     * This is the name the caller passed in, and it is what loadLabel and the grid's order sort
     * use; getApplicationPackageName reads mInfo instead.
     */
    String packagename;

    public AppModel(Context context, android.content.pm.ApplicationInfo info, String pkgname) {
        mContext = context;
        mInfo = info;
        packagename = pkgname;
        // sourceDir is the APK path. getIcon later tests whether this file exists to decide
        // whether the package's storage is mounted.
        mApkFile = new File(info.sourceDir);

    }

    public android.content.pm.ApplicationInfo getAppInfo() {
        return mInfo;
    }

    public String getApplicationPackageName() {
        return getAppInfo().packageName;
    }

    public String getLabel() {
        return mAppLabel;
    }

    public void setLabel(String lbl) {
        mAppLabel = lbl;
    }

    public Drawable getIconFromPackageName(String packageName, Context context) {

        PackageManager pm = context.getPackageManager();

        // getDrawableForDensity needs API 15, so on older releases only the PackageManager
        // fallback below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                PackageInfo fullPackageInfo = pm.getPackageInfo(packageName, 0);
                Context fullPackageContext =
                        context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);

                // Try high densities first, falling back to lower ones
                int maxDpi[] = {320, 240, 213};
                // Tries the densities 320, 240 and 213 in that order and returns the first
                // non-null drawable. A missing resource or an OutOfMemoryError at one density
                // moves on to the next.
                for (int i : maxDpi) {
                    try {
                        Drawable fullIcon =
                                fullPackageContext.getResources().getDrawableForDensity(
                                        fullPackageInfo.applicationInfo.icon, i);
                        if (fullIcon != null) {
                            return fullIcon;
                        }
                    } catch (Resources.NotFoundException notFoundException) {
                    } catch (java.lang.OutOfMemoryError err) {
                        continue;
                    }
                }
            } catch (Throwable e2) {
                // Any failure, such as a package that is not found or a refused package context,
                // is logged and falls through to the fallback.
                Log.e("getIconFromPackageName", "exception: " + e2.toString());
            }
        }

        // Reached when the API is too old or no density gave a drawable. The method returns null
        // only if this lookup fails as well.
        try {

            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.loadIcon(pm);
        } catch (Throwable e) {
            Log.e("getIconFromPackageName",
                    "can't load icon from pkg: " + packageName + ", exception: " + e.toString());
            return null;
        }
    }

    /**
     * mMounted starts false, and a first load that succeeds leaves it false. Later calls therefore
     * reload the icon through the second branch until that branch sets mMounted to true; from then
     * on the cached icon is returned.
     */
    public Drawable getIcon() {
        Drawable res;
        if (mIcon == null) {
            if (mApkFile.exists()) {
                mIcon = getIconFromPackageName(mInfo.packageName, mContext);
                return mIcon;
            } else {
                mMounted = false;
            }
            // While the APK is missing, the system default icon is returned without being cached,
            // so the next call tries again.
            res = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        } else if (!mMounted) {
            // If the app wasn't mounted but is now mounted, reload
            // its icon.
            if (mApkFile.exists()) {
                mMounted = true;
                mIcon = getIconFromPackageName(mInfo.packageName, mContext);
                return mIcon;
            }
            res = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        } else {
            res = mIcon;
        }

        return res;
    }

    /**
     * Labels the entry from the package's launch activity. When no activity resolves, mAppLabel
     * stays as it was, which may be null.
     */
    void loadLabel(Context context) {
        PackageManager pkg = context.getPackageManager();
        ResolveInfo resolveInfo =
                pkg.resolveActivity(context.getPackageManager().getLaunchIntentForPackage(
                        packagename), 0);
        if (resolveInfo != null) {
            mAppLabel = resolveInfo.activityInfo.loadLabel(context.getPackageManager()).toString();

            // An empty activity label falls back to the application label, and then to the package
            // name.
            if (mAppLabel == null || mAppLabel != null && mAppLabel.length() == 0) {
                CharSequence label = mInfo.loadLabel(context.getPackageManager());
                mAppLabel = label != null ? label.toString() : mInfo.packageName;
            }
        }
    }
}
