/*
 * Builds a crash report and sends it to the agent web service as a SOAP LogError call. UploadCrash
 * joins the error trace with one pipe-separated info string: stored customer and agent ids, app
 * version, OS release, maker, model and the caller's extra text. UploadCrashTask runs that
 * blocking call off the main thread through its outer instance, so the instance's context must be
 * set first. Failures are only logged, never rethrown.
 */
package com.zenroren.appmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class CrashMgr {
    Context context;

    public CrashMgr(Context context) {
        this.context = context;
    }

    /**
     * Blocks on network I/O, so call it from a worker thread such as UploadCrashTask; any
     * exception from the call or the reply cast is caught and logged under the LogBlob tag.
     */
    public void UploadCrash(String errorTrace, String otherInfo) {
        SoapObject request = new SoapObject("http://tempuri.org/", "LogError");

        request.addProperty("name", "AppManager");
        request.addProperty("error", errorTrace);
        request.addProperty("otherinfo", "custid=" + GetCustId(this.context) + " | agentid=" + GetAgentId(this.context) + " | version=" + GetAppVersion(this.context) + " | osver=" + Build.VERSION.RELEASE + " | manufacturer=" + Build.MANUFACTURER + " | model=" + Build.MODEL + " | other=" + otherInfo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet mode makes ksoap2 serialize the request in the form a .NET SOAP service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(Globals.WebServiceServer, Globals.WebServicePort, Globals.WebServiceRelativeUrl, Globals.WebServiceTimeout);
        try {
            androidHttpTransport.call("http://tempuri.org/IAgentService/LogError", envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
        } catch (Exception e) {
            Log.e("LogBlob", e.toString());
        }
    }

    private String GetCustId(Context context) {
        return PolicyManager.GetPolicyString(context, "CustId");
    }

    private String GetAgentId(Context context) {
        return PolicyManager.GetPolicyString(context, "AgentId");
    }

    /**
     * Falls back to N/A when the context is null or the package lookup throws, so the report
     * string always carries a version field.
     */
    private String GetAppVersion(Context context) {
        String appversion = "N/A";
        if (context != null) {
            try {
                appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable e) {
                Log.e("GetAppVersion", e.toString());
            }
        }
        return appversion;
    }

    public class UploadCrashTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... tasknames) {
            Log.i("CrashMgr", "uploading crash");
            // With one argument the trace is sent with N/A as extra info; with no arguments
            // nothing is sent.
            if (tasknames.length >= 2) {
                CrashMgr.this.UploadCrash(tasknames[0], tasknames[1]);
            } else if (tasknames.length == 1) {
                CrashMgr.this.UploadCrash(tasknames[0], "N/A");
            }
            return null;
        }
    }
}
