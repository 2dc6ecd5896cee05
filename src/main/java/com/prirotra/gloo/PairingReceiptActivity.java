/*
 * Shows a pairing request from another device, passed as a JSON "GlooDevice" extra in the
 * launching intent, and lets the user accept or ignore it. onCreate parses the JSON into the
 * static pendingDevice and fills the labels. acceptPair later reads that same field, saves it
 * through PairedList, and starts a background HTTP GET telling the other device the pairing was
 * accepted. Both buttons cancel notification 666 and close the screen.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/** Screen to accept / reject pairing requests from other devices which
 * just arrived at this device
 * 
 *
 */
public class PairingReceiptActivity extends Activity {

	/**
	 * Static, so acceptPair sees the device parsed in onCreate; if parsing fails it keeps whatever
	 * an earlier request left, or null if there was none.
	 */
	static GlooDevice pendingDevice;
	public String TAG = "PairingReceipt";
	/** 1-qr; 2-nfc*/
	long pairMethod = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing_receipt);
		// Loads the saved pairs before any change; init returns at once when already loaded.
		PairedList.init( this);
		Intent in = getIntent();
		// Without a "GlooDevice" extra there is nothing to show, so the screen closes before any
		// label is filled.
		if ( in == null || in.getExtras() == null 
				|| !in.hasExtra("GlooDevice") ) {
			finish();
			return;
		}
		String tmp;
		tmp = (String)in.getExtras().get("GlooDevice");
		pairMethod = 0;
		
		// Turns the pairMethod extra into the code sent with the pair_accepted event: "QRCode"
		// gives 1, "NFC" gives 2, and any other value or no extra leaves 0.
		if (in.hasExtra("pairMethod") ) {
		    String sm = (String)in.getExtras().get("pairMethod");
			if ( "QRCode".equalsIgnoreCase(sm) )
			        pairMethod = 1;
			if ( "NFC".equalsIgnoreCase(sm) )
		        pairMethod = 2;
		}
		
		Log.d(TAG, "GlooDevice JSON from pairing req:" + tmp);
		try {
			pendingDevice = new GlooDevice(new JSONObject(tmp));
			String deviceName = pendingDevice.getIpAddr();
			
			TextView tv = (TextView)findViewById(R.id.textIPAddr);
			tv.setText("IP Address : " + deviceName);
			
			tv = (TextView)findViewById(R.id.textName);
			tv.setText("Name : " + pendingDevice.getName());
			
			tv = (TextView)findViewById(R.id.textDetails);
			tv.setText("Device OS Type : " + pendingDevice.getDeviceOS()
			 + "\nDevice OS Version : " + pendingDevice.getOsVersion());

		} catch (JSONException e) {
			// On bad JSON the labels keep their layout text and the screen stays open.
			e.printStackTrace();
		}	
	}
	
	
    /**
     * ignore the request - just clear the notification
     */
    public void ignorePair(View v) {
  	 NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
     nm.cancel(666);
     finish();
    }

    /**
     * accept the request - save the pairing and confirm it to the other device
     */
    public void acceptPair(View v) {
  	   NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
       nm.cancel(666);
       // save new pair 
       PairedList.init(this);
       try {
    	  // This return skips the finish() below, so with no pending device the screen stays open.
    	  if ( pendingDevice == null ) return;
    	  String newPairName = pendingDevice.getName();
    	  
    	  // Saves to the pairs file, notifies DataModel if the name is new, and activates the
    	  // device's shortcut.
    	  PairedList.addReplace(pendingDevice);
    	  Toast.makeText( this, "Pairing request accepted and saved.", Toast.LENGTH_LONG ).show();
    	  // The confirmation runs off the UI thread; the activity finishes without waiting for its
    	  // result.
    	  new GlooPairingConfirmation().execute( pendingDevice);
    	  
    		   // The event's label needs the local address, so nothing is fired until that address
    		   // is known.
    		   if ( CommsUtil.bestAddr != null ) {
    			   MainActivity.fireEvent( this,  "pair_accepted",
    					   new BundleWrapper()
    					   .putString( "action" , newPairName )
    					   .putString( "label" , CommsUtil.bestAddr.getCompositeHostName() )
    					   .putLong( "code" , pairMethod) );
    		   }
    		   
    		   
       } catch (Exception e) {
     	  e.printStackTrace();
       }
       finish();
    }
    
    
    /**
     * Static, so the task holds no reference to the activity that is finishing while it runs.
     */
    private static class GlooPairingConfirmation extends AsyncTask <GlooDevice, Void, String> {
        
    	private String TAG = "PairingReceiptActivity";

    	@Override
        protected String doInBackground( GlooDevice... device ) {
 
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain http is bound to GlooDevice.DEFAULT_PORT, the port used when a URL names none.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), GlooDevice.DEFAULT_PORT));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            HttpClient client = new DefaultHttpClient( cm, params);
            URI uri = null;
            HttpGet qgloo = new HttpGet();

   		    try {
				// The first try uses getPairingConfirmationUrl(false); an IllegalArgumentException
				// while building or sending that request leads to one retry with true.
				uri = new URI( device[0].getPairingConfirmationUrl(false) );
	        	Log.d(TAG,"sending pairing confirmation to "+uri );
	        	qgloo.setURI(uri);
	        	
	        	HttpResponse response       = client.execute(qgloo);
	        	Log.d( TAG, "\nCONFIRM pairing URL = " + device[0] );
	        	Log.d( TAG, " \n\nPairing CONFIRM response is " + response.getStatusLine().getStatusCode());
			} catch ( IllegalArgumentException e ) {
				// try again with full tokenised name
				try {
					uri = new URI( device[0].getPairingConfirmationUrl(true) );
		        	Log.d(TAG,"re-sending pairing confirmation to "+uri );
		        	qgloo.setURI(uri);
		        	HttpResponse response       = client.execute(qgloo);
		        	
		        	// Reached only when the retry's request returned; addReplace then saves the
		        	// pair again and reruns its shortcut and default-index updates.
		        	device[0].setHostName(null); // this will generate IP address in getURL
		        	PairedList.addReplace(device[0]);
		        	Log.d( TAG, "\nCONFIRM pairing URL = " + device[0] );
		        	Log.d( TAG, " \n\nPairing CONFIRM response is " + response.getStatusLine().getStatusCode());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
    		catch (Exception e) {   
    			e.printStackTrace(); 
    		} finally {
    			// Runs on every path, releasing the connection manager created for this one task.
    			client.getConnectionManager().shutdown();
    		}
            return null;
        }       
}// eo cls asyncExecutor

	
}//eof
