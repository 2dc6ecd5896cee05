/*
 * Lets the user choose a device to share to and returns the choice to the activity that started
 * it. onCreate loads the pairs and the shareable device list into a static adapter. Each onResume
 * starts PingSelectedDevice over the paired names; it records each device's reachability in
 * PairedList and then rebuilds the list adapter on the UI thread. A tap issues a share token for
 * the named device and ends the activity with RESULT_OK, the token and the name.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prirotra.gloo.debug.Log;

import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PickPairedDevice extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	/**
	 * Static, so it outlives this instance; it is reassigned in each onCreate.
	 */
	private static SharedPreferences mPrefs;
	public static ShareableDeviceAdapter mAdapter;
	private String callingActivity = "uknown";
	
	ListView deviceList = null;
		
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
        
		setContentView(R.layout.activity_pickpaireddevice);
		
		// getCallingActivity is non-null only when this activity was started for a result;
		// otherwise the default label is kept for the pick_intent event.
		if (getCallingActivity() != null) {
			callingActivity = getCallingActivity().getClassName();
		} 
		
		// Both lists are initialised before the adapter is built from the active device list.
		PairedList.init(this);
		SharableDeviceActiveList.init(this, true);
		
		deviceList = (ListView) findViewById(R.id.paired_devices_listView);
		deviceList.setOnItemClickListener(this);
		deviceList.setLongClickable(true);
		
		PairedList.getListOfPairs();
			
		mAdapter = 
			new ShareableDeviceAdapter(this, 
									   SharableDeviceActiveList.getDeviceList());
	
		populateTheForm(mAdapter);
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();

		PairedList.init(this);
		
		String[] strings;
		strings = PairedList.getListOfPairs();
		
		// The names are passed as one String[] vararg, so doInBackground finds them in params[0].
		// The form is filled at once with the current adapter and refreshed when the pings finish.
		new PingSelectedDevice().execute(new String[][]{strings});
		
		populateTheForm(mAdapter);		
	}
		
	private void populateTheForm(ListAdapter input) {
			 
	    deviceList.setAdapter(input);
	    int pos = mPrefs.getInt("lastSharedGlooDevice", PairedList.getDefaultIndex());
	    int lastAdapterIndex = input.getCount() - 1;
	}
	
	 @Override
     public void onItemClick(AdapterView<?> a, View v, int i, long id) 
	 {
		 // The list also holds browsers, nearby, Cast and Bluetooth devices after the paired ones, so
		 // the row is looked up by its name; a row that is not paired gets the direct-share token (-1).
		 String name = ((ShareableDevice) a.getItemAtPosition(i)).getDeviceName();
		 
		 MainActivity.fireEvent(this, "pick_intent", 
				 				new BundleWrapper().putString("action", callingActivity)
				 				.putString("label", name));
		 
		 String token = ShareTokens.issueNewToken(PairedList.getIndexByName(name), this);

		 Intent intent = new Intent();
		 intent.putExtra("shareToken", token);
		 intent.putExtra("deviceName", name);

		 // The caller receives shareToken and deviceName with RESULT_OK, and finish returns
		 // control to it.
		 setResult(Activity.RESULT_OK, intent);
		 finish();
    }
	 
	 @Override
	 public boolean onItemLongClick(AdapterView<?> a, View v, int i, long id) {
		 // Returning false leaves a long press unconsumed.
		 return false;
	    }
	

    /**
     * Pings each paired device in turn off the UI thread and stores the result in PairedList; the
     * String result is always null.
     */
    private class PingSelectedDevice extends AsyncTask<String[], Void, String> { 
    
		boolean isOnline = false;
		private String TAG = "PING";
		
		@Override
        protected String doInBackground(String[]... params) {

			HttpGet httpRequest;
			
			if (params[0] == null) return null;
			
			// Earlier ping results are cleared before the new round.
			PairedList.resetPingList();
			
			GlooDevice device = null;
			
			for (int i = 0; i < params[0].length; i++) {	
				
				// Each device gets its own client with 2000 ms connect and read timeouts, so an
				// unreachable device holds up the loop for a bounded time; the finally block shuts
				// that client down.
				BasicHttpParams httpParameters = new BasicHttpParams();
						
    			// Set the timeout in milliseconds until a connection 
    			//is established. The default value is zero, that means 
    			//the timeout is not used. 
    			int timeoutConnection = 2000;
    			HttpConnectionParams.setConnectionTimeout(httpParameters, 
    								timeoutConnection);
    			
    			// Set the default socket timeout (SO_TIMEOUT) 
    			// in milliseconds which is the timeout for  
    			//waiting for data.
    			int timeoutSocket = 2000;
    			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    			HttpClient httpclient = new DefaultHttpClient(httpParameters);

    			try {
    				 device = new GlooDevice(PairedList.getDetailsByName(params[0][i]));
    				
    				 String output = device.getPingUrl(false);
    					
        			 httpRequest = new HttpGet();
        			 
        			 httpRequest.setURI(URI.create(output));

    				 HttpResponse response = httpclient.execute(httpRequest);
    				 Log.d(TAG, device.getName() + " response is " 
    				                  + response.getStatusLine().getStatusCode());
    				 // Only a 501 Not Implemented answer counts as online; any other status, or
    				 // any exception, marks the device offline.
    				 if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
    					 isOnline = true;
    					 PairedList.setDevicePingStatus(device.getName(), true);
    				 }  else {
    					 PairedList.setDevicePingStatus(device.getName(), false);
    				 }

    			} catch (Exception e) { 			  
    				// The raw name is used because the failure may come before device is built.
    				PairedList.setDevicePingStatus(params[0][i], false);
    			} finally {
    				httpclient.getConnectionManager().shutdown();
    			}
			}
			
			return null;
			
		}

        @Override
        protected void onPostExecute(String result) {

        	PairedList.getListOfPairs();

        	// Runs on the UI thread after all pings and rebuilds the list with a new adapter from
        	// the active device list; mAdapter keeps the one built in onCreate.
        	deviceList.setAdapter(new ShareableDeviceAdapter(getBaseContext(), 
        			 									     SharableDeviceActiveList.getDeviceList()));
			deviceList.invalidate();
        }
}
    
}
