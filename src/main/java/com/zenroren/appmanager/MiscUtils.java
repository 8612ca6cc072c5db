/*
 * Stateless static helpers used across the app. Each takes a Context only where it needs a system
 * service, the package manager or resources, and either returns a plain value or acts at once,
 * catching and printing exceptions where noted.
 */
package com.zenroren.appmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class MiscUtils {

    public static boolean isTablet(Context context) {
        // The mask isolates the screen size bits, whose values rise with size, so large and
        // extra-large screens pass; any null along the chain gives false.
        return context != null && context.getResources() != null && context.getResources().getConfiguration() != null
                && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * Decided by Build.MANUFACTURER alone, ignoring case.
     */
    public static boolean isSamsungDevice(Context context) {

        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    public static boolean isLGDevice(Context context) {

        return Build.MANUFACTURER.equalsIgnoreCase("lge");
    }

    /**
     * Compares the argument with each running service's full class name, not its package, so it
     * must be a fully qualified service class name.
     */
    public static boolean isServiceRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (packageName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when this app's package name equals the fixed package string.
     */
    public static boolean isZenrorenProcess(Context context) {
        String myProcessName = context.getPackageName();
        if (myProcessName.equals("com.zenroren.device.security"))
            return true;
        else
            return false;
    }

    /**
     * Null and empty input come back unchanged; otherwise only the first character is upper-cased,
     * so abc becomes Abc.
     */
    public static final String ConvertUpperCaseFirstChar(String source) {

        if ((source == null) || (source.length() == 0)) {
            return source;
        }

        StringBuilder result = new StringBuilder();

        result.append(Character.toUpperCase(source.charAt(0))).append(source.length() > 1 ? source.substring(1) : "");

        return result.toString();

    }

    /**
     * Opens the system uninstall prompt for packageName; removal still needs the user's
     * confirmation.
     */
    public static void InitatePackageUnInstall(Context context, String packageName) {
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
        uninstallIntent.setData(Uri.parse("package:" + packageName));
        uninstallIntent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
        context.startActivity(uninstallIntent);
    }

    public static boolean isPropertyValid(String Property) {

        // Rejects null, empty, and the words null and None in any case, so a missing value
        // serialized as text counts as invalid.
        return !((Property == null) || (Property.length() == 0) || (Property.compareToIgnoreCase("null") == 0) || (Property.compareToIgnoreCase("None") == 0));
    }

    public static void playSound(Context context, boolean loop) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Plays only when a default notification sound exists and the alarm stream is not muted;
        // the sound goes out on the alarm stream, so it follows alarm volume.
        if (soundUri != null && manager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(context, soundUri);
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(loop);
                // A finished player is released; a looping one never finishes.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                // prepare loads the source synchronously; any error is printed and the sound is
                // skipped.
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns as a String the same text printStackTrace writes to standard error, in the form
     * CrashMgr.UploadCrash takes as errorTrace.
     */
    public static String getStacktrace(Throwable ex) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String sStackTrace = sw.toString();
        pw.close();
        return sStackTrace;
    }

    public static boolean isValidEmail(String target) {
        if (target == null) {
            return false;
        } else {
            // Matches the whole string against the platform email pattern, so leading or trailing
            // spaces make it fail.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Looks for a launcher activity whose label equals a fixed label and, if found, asks the
     * launcher through the INSTALL_SHORTCUT broadcast to add a shortcut called name that opens it.
     * Nothing is sent when no label matches, and exceptions are printed.
     */
    public static void createShortCut(Context context, String name) {
        boolean foundShortCutEntry = false;
        int foundAt = -1;

        try {
            PackageManager packageManager = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);

            for (int index = 0; index < list.size(); index++) {
                ResolveInfo entry = list.get(index);
                String label = entry.activityInfo.loadLabel(packageManager).toString();
                if (label.equals("Zenroren® Security, MDM and Antivirus free")) {
                    foundShortCutEntry = true;
                    foundAt = index;
                    break;
                }
            }

            if (foundShortCutEntry) {
                ActivityInfo activityInfo = list.get(foundAt).activityInfo;
                Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                shortcutIntent.setClassName(activityInfo.packageName, activityInfo.name);
                // NEW_TASK lets the launcher start the activity from outside any task; CLEAR_TOP
                // drops activities above an existing instance of it.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks wifi, then mobile, then the active network, counting connecting as connected; any
     * exception, such as a missing permission, gives false.
     */
    public static boolean isConnected(Context context) {

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                return true;
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                return true;
            networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                return true;

        } catch (Exception e) {
            Log.e("isConnected", "exception: " + e.toString());
            return false;
        }
        return false;
    }

    /**
     * Strips every repeated leading and trailing copy of trim: StringTrim("//a//", "/") goes //a//
     * to /a// to a// to a/ to a. Null s or trim returns s unchanged.
     */
    public static String StringTrim(String s, String trim) {
        if (s != null && trim != null) {
            while (s.startsWith(trim)) {
                s = s.substring(trim.length());
            }
            while (s.endsWith(trim)) {
                s = s.substring(0, s.length() - trim.length());
            }
        }
        return s;
    }

    public static String GetPhoneNumber(Context context) {
        String number = "N/A";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns N/A when there is no telephony service or the line number is null or empty;
        // otherwise the number formatted by PhoneNumberUtils.
        if (telephonyManager != null && telephonyManager.getLine1Number() != null && telephonyManager.getLine1Number().length() > 0) {
            number = PhoneNumberUtils.formatNumber(telephonyManager.getLine1Number());
        }
        return number;
    }

    /**
     * Scans all installed applications for a case-insensitive package match and returns its label,
     * or an empty string when none matches.
     */
    public static String getPackageLabel(PackageManager pMgr, String packageId) {
        for (ApplicationInfo info : pMgr.getInstalledApplications(0)) {
            if (info.packageName != null && info.packageName.equalsIgnoreCase(packageId)) {
                return pMgr.getApplicationLabel(info).toString();
            }
        }
        return "";
    }

    /**
     * Shows a non-cancelable alert whose single button, labelled command, just closes it; the
     * method returns at once without waiting for the tap.
     */
    public static void ShowMessageBox(final Context ctx, String message, String command) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(command,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
