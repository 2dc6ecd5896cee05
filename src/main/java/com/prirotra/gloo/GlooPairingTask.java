/*
 * Sends a pairing request from this device to a target device as an HTTP GET and reports the
 * outcome in a Toast. doInBackground builds the local device with GlooDevice.selfie and puts its
 * name, text block and pairing method into the query string. It then requests the target's pairing
 * URL, retrying once with the IP-address form if the host-name attempt throws
 * IllegalArgumentException. An HTTP 200 marks the target as pair-pending; every other outcome
 * becomes a message, which onPostExecute shows over the parent activity.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Pairing Task. Run in background.
 */
public class GlooPairingTask extends AsyncTask<GlooDevice, Void, String> {
    private String TAG = "GlooPairingTask";
    /**
     * Set to true on HTTP 200; nothing in this class reads it.
     */
    private boolean reachedRemoteDevice = false;
    WebServerController webCtrl = null;
    String msg = null;
    String method = PAIR_METHOD_ZEROCONF;
    public static final String PAIR_METHOD = "pairMethod";
    public static final String PAIR_METHOD_ZEROCONF = "ZeroConf";
    public static final String PAIR_METHOD_QR_CODE = "QRCode";
    public static final String PAIR_METHOD_NFC = "NFC";

    
    /**
     * Stored by the constructor; the request itself goes to the device passed to execute
     * (gTarget[0]).
     */
    GlooDevice dev;
    Activity parent;
    
    public GlooPairingTask(GlooDevice g, Activity parentAct, String fromMethod) {
        dev = g;
        parent = parentAct;
	method = fromMethod;
    }

    protected String doInBackground(GlooDevice... gTarget) {
	HttpParams httpParams = new BasicHttpParams();
	// Ten seconds each for connecting and for waiting on data.
	HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
	HttpConnectionParams.setSoTimeout(httpParams, 10000);
	HttpClient httpClient = new DefaultHttpClient(httpParams);

	List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
	// Passing false resolves this device's host name synchronously, which is acceptable here
	// because the call runs on the background thread.
	GlooDevice g = GlooDevice.selfie(parent.getApplicationContext(), false);
	if (g == null) {
	    msg = "Trouble getting network details for this device. Pairing cannot proceed. Is wifi connected?";
	    return msg;
	}
	nameValuePairs.add(new BasicNameValuePair(GlooDevice.JSON_NAME, g.getName()));
	nameValuePairs.add(new BasicNameValuePair(GlooDevice.JSON_GLOO_MDNSTXT, g.getGlooTxtJSON()));
	nameValuePairs.add(new BasicNameValuePair(PAIR_METHOD, method));
	Log.d(TAG, "list:" + nameValuePairs.toString());

	HttpGet httpGet = new HttpGet();
	String pairUrl = gTarget[0].getPairingUrl(false);
	if (pairUrl.endsWith("?") == false)
            pairUrl += "?";
        try {
		Log.d(TAG, " part 1 = " + pairUrl); 
		URI pu;
		HttpResponse httpResponse;
		try {
            		pu = new URI(pairUrl + URLEncodedUtils.format(nameValuePairs, "utf-8"));
		    	httpGet.setURI(pu);
                        Log.d(TAG, "1 pair url:" + pu);
			// If building the URI or executing the request throws IllegalArgumentException, the
			// catch below retries once with the IP-address URL.
			httpResponse = httpClient.execute(httpGet);
	    	} catch (IllegalArgumentException iae) {
			// The host name could not be used; retry with the IP address
	    			pu = new URI(gTarget[0].getPairingUrl(true)
								+ "?"
								+ URLEncodedUtils.format(
										nameValuePairs, "utf-8"));
			    		httpGet.setURI(pu);
                                        Log.d(TAG, "2 pair url : " + pu);
					httpResponse = httpClient.execute(httpGet);
			    		gTarget[0].setHostName(null);
			    		NearbyGlooDevices.addReplace(gTarget[0]);
	    	}
	    		Log.d(TAG, "\nrequested pairing URL = " + pu);
			Log.d(TAG, " \n\nPairing response is " + 
                                httpResponse.getStatusLine().getStatusCode());
	    		    // 200 means the target accepted the request for approval, 501 is reported as
	    		    // the server not accepting pairing, and any other code is shown as a number.
	    		    if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				this.reachedRemoteDevice = true;
				gTarget[0].setPairPending(true);
				msg = "Pairing request sent to remote device; waiting for approval";
			    } else if (httpResponse.getStatusLine()
					    .getStatusCode() == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
				msg = "Remote device not accepting pairing requests. Is the "
					+ "the remote device visible and is the server running?";
			    } else {
					msg = "Remote device returns status code of " + 
                                                httpResponse.getStatusLine().getStatusCode();
			    }
		    } catch (Exception e) {
		// Any exception, including one from the IP-address retry, becomes the message shown to the
		// user.
		msg = e.toString();
                Log.printStackTrace(TAG, e);

	    } finally {
		// Runs on every path so the client's connections are released.
		httpClient.getConnectionManager().shutdown();
            } 
	    return msg;
    }

    @Override
    protected void onPostExecute(String result) {
	// msg holds the same text that doInBackground returned as result.
	if (msg != null) {
	    Toast.makeText(parent, msg, Toast.LENGTH_LONG).show();
	}
    }
}
