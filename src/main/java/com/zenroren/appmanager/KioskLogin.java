/*
 * Activity that unlocks the kiosk after an administrator signs in against the web service. Tapping
 * login calls showDialog(1); onCreateDialog validates email and password and builds the spinner,
 * and onPrepareDialog starts a ProgressThread that hashes the password, calls UserLogin and posts
 * the numeric result to handler. The handler removes the spinner and maps the code to a message;
 * any code other than 0, 2 or 3 counts as success, and confirming it stores the admin-unlocked
 * state, broadcasts the unlock action and opens Home.
 */
package com.zenroren.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenroren.appmanager.Utils.HashUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class KioskLogin extends Activity {
    /**
     * Filled from the editors in onCreateDialog and read by ProgressThread, so they hold the
     * values of the latest attempt.
     */
    String email, password, hashedpassword;
    /**
     * Static, so shared by every instance of this activity; true only while a ProgressThread run
     * is in progress.
     */
    static boolean processing = false;
    Button login, subscribe;
    ProgressDialog progDialog;
    ProgressThread progThread;
    /**
     * Static and also assigned by KioskSettings, which reads DeviceInfo through this reference.
     */
    static PolicyManager pmgr;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.kiosk_login);
        pmgr = AppInit.getPolicyManager();
        // retrieve shared preference implementation object
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        EditText uid = findViewById(R.id.userideditor);
        EditText pw = findViewById(R.id.passwordeditor);

        // Prefills the user id from the default preference key adminuserid, or leaves it empty
        // when the key is absent.
        uid.setText(sharedPreferences.getString("adminuserid", ""));

        login = findViewById(R.id.loginbutton);
        login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Dialog id 1 is the login spinner; the fields are validated in onCreateDialog
                // before the spinner exists.
                showDialog(1);
            }
        });

    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch dialogs; it receives
     * the code ProgressThread stores under the key result.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // removeDialog, unlike dismissDialog, drops the cached dialog, so the next tap runs
            // onCreateDialog again and revalidates the fields.
            removeDialog(1);

            // act potentially based on the message type
            int result = (int) msg.getData().getLong("result");
            if (result == 0) {
                MiscUtils.ShowMessageBox(KioskLogin.this, "Can not login, Please check the internet connection and try again.", "Continue");
            } else if (result == 2) {
                MiscUtils.ShowMessageBox(KioskLogin.this, "Invalid Password. Please try again!", "Continue");
            }
            else if (result == 3)
            {
                MiscUtils.ShowMessageBox(KioskLogin.this, "Your account is not registered Or Invalid Email. Please subscribe to Examplesoft®", "Okay");
            }
            else
            {
                // Every other value, 1 for example, is treated as a successful login.
                new AlertDialog.Builder(KioskLogin.this)
                        .setMessage("Logged in successfully.")
                        .setCancelable(false)
                        .setNegativeButton("Continue",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog, final int id) {
                                        // The unlock happens only after the user confirms, and
                                        // before Home starts and this activity finishes.
                                        enableAdminUnlockedState();
                                        Intent i = new Intent(KioskLogin.this, Home.class);
                                        startActivity(i);
                                        Toast.makeText(KioskLogin.this, "Kiosk unlocked successfully!", Toast.LENGTH_LONG).show();
                                        finish();
                                        return;

                                    }
                                }).create().show();


            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Reads the editors each time the dialog is created; since the handler removes dialog 1,
        // every tap creates it anew.
        EditText uid = findViewById(R.id.userideditor);
        EditText pw = findViewById(R.id.passwordeditor);

        switch (id) {
            case 1:
                email = uid.getText().toString();
                password = pw.getText().toString();
                //test if empty or invalid...
                if (email.length() == 0 || MiscUtils.isValidEmail(email) == false) {
                    MiscUtils.ShowMessageBox(this, "Invalid Email. Please re-enter account email and try again.", "Okay");
                    // Returning null means no dialog is shown, so onPrepareDialog is not reached
                    // and no login thread starts.
                    return null;
                }
                if (password.length() == 0) {
                    MiscUtils.ShowMessageBox(this, "Invalid Password. Please re-enter password and try again.", "Okay");
                    return null;
                }

                progDialog = new ProgressDialog(KioskLogin.this);
                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDialog.setMessage("Logging into Examplesoft® Platform Please wait...");
                return progDialog;
            default:
                return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                progDialog.setProgress(0);
                // Skips starting a thread while an earlier run has not yet cleared processing.
                if (!processing) {
                    // kick off the background thread
                    progThread = new ProgressThread(handler);
                    progThread.start();
                }
                break;
        }
    }

    private class ProgressThread extends Thread {
        // Class members
        Handler mHandler;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        public void run() {
            processing = true;
            try {

                // Only the SHA-1 hash from HashUtils is sent to the service, never the typed
                // password.
                hashedpassword = HashUtils.GetStringHash(password, "SHA-1");
                long reason = UserLogin(email, hashedpassword);
                // send message to main thread
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putLong("result", reason);
                msg.setData(b);
                mHandler.sendMessage(msg);
            } catch (Throwable t) {
                // If anything throws, no message reaches the handler; processing is still cleared
                // below.
                Log.e("LoginUI", "Login failed", t);
            }
            // Cleared on both outcomes so the next tap can start a new thread.
            processing = false;
        }
    }

    /**
     * Synchronous SOAP UserLogin call returning the first property of the reply body parsed as a
     * long, or 0 when the call, cast or parse throws. For example, a reply whose first property is
     * 2 yields 2, which the handler shows as an invalid password.
     */
    public long UserLogin(String userid, String password) {
        long result = 0;

        SoapObject request = new SoapObject("http://tempuri.org/", "UserLogin");

        request.addProperty("userid", userid);
        request.addProperty("password", password);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(Globals.WebServiceServer, Globals.WebServicePort, Globals.WebServiceRelativeUrl, Globals.WebServiceTimeout);

        try {
            androidHttpTransport.call("http://tempuri.org/IAgentService/UserLogin", envelope);

            SoapObject body = (SoapObject) envelope.bodyIn;
            Log.i("UserLogin:", body.toString());
            // An empty body leaves this array empty, so reading properties[0] throws and the catch
            // leaves the result at 0.
            String[] properties = new String[body.getPropertyCount()];
            for (int i = 0; i < body.getPropertyCount(); i++) {
                properties[i] = body.getProperty(i).toString();
            }

            result = Long.parseLong(properties[0]);

        } catch (Exception e) {
            Log.e("UserLogin", e.toString());
        }

        return result;
    }

    /**
     * Stores the unlocked state through PolicyManager before broadcasting the unlock action that
     * PackageIntentReceiver listens for, so receivers reloading on it see the stored state.
     */
    public void enableAdminUnlockedState() {
        pmgr.setAdminUnlocked(true);
        Intent intent = new Intent();
        intent.setAction(Globals.AdminUnlockBroadcast);
        sendBroadcast(intent);

    }

}
