/*
 * Keeps a text log in log.txt under the app's internal files directory and can export it. The
 * export goes to Documents/AppManager as a copy named by time; the original is then deleted and
 * the path is shown in a dialog. Errors are printed and swallowed, so a failed write or export
 * loses that entry without telling the caller.
 */
package com.zenroren.appmanager.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.FileUtils;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;

import com.zenroren.appmanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

public class FileWriterLog {

    /**
     * The writers do not check this flag themselves; each caller tests it before logging.
     */
    public static boolean enableLog = true;

    public static void writeString(Context context, String message) {

        FileOutputStream stream;
        try {

            // Each call opens the file in append mode, writes a "Time:" line from Date.toString()
            // followed by the message line, and then closes the file. Nothing stays open between
            // calls.
            stream = new FileOutputStream(context.getFilesDir() + "/log.txt", true);
            stream.write(("Time: " + Calendar.getInstance().getTime().toString()
                    ).getBytes()
            );
            stream.write("\n".getBytes());
            stream.write(message.getBytes());
            stream.write("\n".getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the same file as writeString, but without the time header line.
     */
    public static void writeStringWithoutTime(Context context, String message) {

        FileOutputStream stream;
        try {

            stream = new FileOutputStream(context.getFilesDir() + "/log.txt", true);
            stream.write(message.getBytes());
            stream.write("\n".getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyLog(Context context){
        File sourceLocation = new File (context.getFilesDir()+"/log.txt");
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+"/AppManager/";
        // The pattern gives a 14-digit stamp from year down to second, so two exports within the
        // same second target the same file name.
        String exportPath = path + "log_" + getTimeString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".txt";
        File targetLocation = new File (exportPath);
        File file = new File(path);
        try {
            // With no log yet, nothing is copied and no dialog appears.
            if (sourceLocation.exists()) {

                if(!file.exists()){
                    file.mkdirs();
                }

                FileInputStream is = new FileInputStream(sourceLocation);
                FileOutputStream os = new FileOutputStream(targetLocation);
                FileUtils.copy(is, os);
                is.close();
                os.close();

                // Deleting the source starts a fresh log, which the next write recreates through
                // append mode.
                sourceLocation.delete();

                // Needs a context that can show a window; DistractedDriving passes the activity
                // itself.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
                builder.setMessage(context.getString(R.string.file_export) + " " +exportPath)
                        .setTitle(R.string.distracted_driving).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats epoch milliseconds with an Android DateFormat pattern such as "yyyyMMddHHmmss".
     */
    public static String getTimeString(long time,String format) {
        // The pattern letters follow Android DateFormat: "HH" gives a 24-hour clock and "hh" a
        // 12-hour clock.
        return DateFormat.format(format,time).toString();
    }
}
