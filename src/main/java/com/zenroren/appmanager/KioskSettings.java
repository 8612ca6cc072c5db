/*
 * Activity that shows stored device information and, once a background fetch completes, dashboard
 * text returned by the web service. onCreate refreshes the shared PolicyManager reference held in
 * KioskLogin, fills or hides the device details view and starts GetDashboardDataTask. That task
 * calls GetDashboardData on a worker thread and writes a non-null result into the dashboard view
 * back on the main thread.
 */
package com.zenroren.appmanager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class KioskSettings extends Activity {

    /**
     * Platform line separator placed between the dashboard heading and its data.
     */
    static String NEW_LINE = System.getProperty("line.separator");

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.kiosk_settings);

        // Sets KioskLogin's static reference here so the DeviceInfo read below does not depend on
        // KioskLogin having run first.
        KioskLogin.pmgr = AppInit.getPolicyManager();

        // populate device info
        TextView tvBranding = findViewById(R.id.txtBranding);
        View view = findViewById(R.id.view);
        view.setVisibility(View.VISIBLE);
        tvBranding.setVisibility(View.VISIBLE);
        tvBranding.setText("Device Information");
        TextView tvDeviceDetails = findViewById(R.id.txtDeviceDetails);

        // A null DeviceInfo hides the view instead of showing empty text.
        if (KioskLogin.pmgr.DeviceInfo != null) {
            tvDeviceDetails.setText(KioskLogin.pmgr.DeviceInfo);
        } else {
            tvDeviceDetails.setVisibility(View.GONE);
        }


        findViewById(R.id.back_button).setOnClickListener(

                new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });


        new GetDashboardDataTask().execute();
    }

    public class GetDashboardDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return GetDashboardData();
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result, which GetDashboardData returns on any failure, leaves the dashboard
            // view untouched.
            if (result != null) {
                TextView tvDashboardDetails = findViewById(R.id.txtDashboardDetails);
                tvDashboardDetails.setText("Dashboard Data-->" + NEW_LINE + result);
            }

        }

    }

    /**
     * Sends the stored customer and agent ids in a SOAP GetDashboardData request and returns the
     * GetDashboardDataResult property as text. It blocks on the network, so it runs from
     * GetDashboardDataTask; any exception from the call, the cast or the property lookup returns
     * null.
     */
    public String GetDashboardData() {

        String result = null;

        SoapObject request = new SoapObject("http://tempuri.org/", "GetDashboardData");

        request.addProperty("custid", PolicyManager.GetPolicyString(this, "CustId"));
        request.addProperty("agentid", PolicyManager.GetPolicyString(this, "AgentId"));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(Globals.WebServiceServer, Globals.WebServicePort, Globals.WebServiceRelativeUrl, Globals.WebServiceTimeout);

        try {
            androidHttpTransport.call("http://tempuri.org/IAgentService/GetDashboardData", envelope);
            SoapObject body = (SoapObject) envelope.bodyIn;
            result = body.getProperty("GetDashboardDataResult").toString();
        } catch (Exception e) {
            Log.e("GetDashboardData", e.toString());
            return null;
        }

        return result;

    }
}
