/*
 * Keeps one RemoteAppList per paired device address and fills each with that device's app list in
 * the background. Construction seeds every entry with a placeholder row, then an AsyncTask runs
 * retrieveSingleDevicesApps on each entry, choosing HTTP or Bluetooth by the entry's type. The
 * result, or an error row, is written into the same entry objects the UI already holds, and the
 * listener gets ListChanged(true) when the task ends. A static instance is the shared model;
 * refreshApps and newPairingNotification replace it and carry the old listener over.
 */
package com.prirotra.gloo.launch;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Message;

import com.prirotra.gloo.PairedList;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.ShareHandler;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.bluetooth.BTRequest;
import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragments requiring data should obtain it from
 *
 * DataModel mDataModel = DataModel.getInstance();
 */

public class DataModel {

	static String TAG = "DataModel";

	/**
	 * getInstance() returns null until getInstance(addrs) has created the model and started its
	 * query.
	 */
	private static DataModel instance;
	private OnListUpdateListener OnListUpdateListener;
	private ArrayList<RemoteAppList> remoteAppListsArray = new ArrayList<RemoteAppList>();
	/**
	 * Static, so it survives replacement of the instance; set by newPairingNotification and read
	 * or cleared by callers through the accessors.
	 */
	private static boolean recentlyUpdated = false;

	/**
	 * The listener is still null here, but onPostExecute reads the field when the task finishes,
	 * so a listener set before then is still notified.
	 */
	public DataModel (String[] addrs)
	{
		queryLoop(addrs);
	}

	protected DataModel () {

	}

	public DataModel (String[] addrs, OnListUpdateListener OnListUpdateListener)
	{
		this.setOnListUpdateListener(OnListUpdateListener);
		queryLoop(addrs);
	}

	/**
	 * Creates the model only on the first call; later calls return it and ignore addrs.
	 */
	public static DataModel getInstance(String[] addrs) {
		if (instance == null) {
			instance = new DataModel(addrs);
		}

		return instance;
	}

	public static DataModel getInstance() {
		return instance;
	}

	/**
	 * Needs an existing instance, since the old listener is read from it; nothing cancels the old
	 * model's task, so when it finishes it also calls the shared listener.
	 */
	public static DataModel refreshApps(String[] addrs) {
		instance = new DataModel(addrs, instance.getOnListUpdateListener());
		return instance;
	}

	public static void newPairingNotification(String[] addrs) {
		if (instance != null) {
			// Replaces the model only if one exists; the old listener is carried over to the new
			// model.
			instance = new DataModel(addrs, instance.getOnListUpdateListener());
		}
		recentlyUpdated = true;
	}

	private void queryLoop(String[] addrs) {

		for (int i = 0; i < addrs.length; i++) {
			// A JSONException skips only this address, and the remaining addresses are still
			// added.
			try {
				RemoteAppList remoteAppList;
				remoteAppList = new RemoteAppList(PairedList.getDetailsByName(addrs[i]));
				// The placeholder gives the UI a row to show until the query writes the real list;
				// org.json's lenient parser accepts the unquoted key.
				remoteAppList.setAppListJSON(new JSONArray("[{appDispName:\"retrieving app info...\"}]"));
				remoteAppListsArray.add(remoteAppList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		QueryRemoteDevices qrd = new QueryRemoteDevices();
		// The task gets the very list this model exposes, so results land in the entries already
		// returned by getAppLists.
		qrd.execute(remoteAppListsArray);

	}

	/**
	 * Case-insensitive match on the entry's name; returns the first match or null, and a null
	 * deviceName throws NullPointerException.
	 */
	public RemoteAppList getRemoteAppListByName (String deviceName) {
		RemoteAppList returnApps = null;

		for (int i = 0; i < remoteAppListsArray.size(); i++) {
			if (deviceName.equalsIgnoreCase(remoteAppListsArray.get(i).name)) {
				returnApps = remoteAppListsArray.get(i);
				break;
			}
		}

		return returnApps;
	}

	public ArrayList<RemoteAppList> getAppLists() {
		return remoteAppListsArray;
	}

	/**
	 * Sets the listener on the object creating the data model so that it
	 * can perform callbacks
	 * @param OnListUpdateListener
	 */
	public void setOnListUpdateListener(
			OnListUpdateListener OnListUpdateListener) {
		this.OnListUpdateListener = OnListUpdateListener;
	}

	public OnListUpdateListener getOnListUpdateListener () {
		return this.OnListUpdateListener;
	}

	public void triggerUpdate () {
		if (OnListUpdateListener != null) {
			OnListUpdateListener.ListChanged(true);
		}
	}

	public void addDevice(RemoteAppList item) {
		remoteAppListsArray.add(item);

	}

	/**
	 * Returns true when an HTTP query produced a list or a Bluetooth request was sent. The flags
	 * are reset first, so a device counts as inactive until a reply marks it active.
	 */
	public static boolean retrieveSingleDevicesApps (RemoteAppList remoteApps, ShareHandler mHandler) {

		if (remoteApps == null) return false;
	
		remoteApps.setRemoteDeviceIsActive(false);
		remoteApps.setRemoteDeviceLaunchEnabled(true);

		if (remoteApps.getType() == RemoteAppList.OBJECT_TYPE.JSON_GLOO_DEVICE) {
			return retrieveItemViaHttp(remoteApps);
		} else if (remoteApps.getType() == RemoteAppList.OBJECT_TYPE.SHARABLE_DEVICE) {
			// Check the underlying ShareableDevice to decide how to talk to it
			ShareableDevice sharableDevice = SharableDeviceActiveList.getDeviceByName(remoteApps.getName());

			
			// Bluetooth needs a handler to receive the reply; the background task passes null, so
			// Bluetooth devices return false there.
			if ((sharableDevice != null) && sharableDevice.isBluetooth() && (mHandler != null)){
				Log.d(TAG, " clicked BT device");
				return retrieveItemViaBuetooth (remoteApps, mHandler);
				
			} else if ((sharableDevice != null) && sharableDevice.isNearByGlooDevice()){
				Log.d(TAG, " clicked nearby device");


				
			} else if ((sharableDevice != null) && sharableDevice.isBrowser()){
				Log.d(TAG, " clicked browser device");


			}

		}


		return false;

	}
	
	/**
	 * Hands the entry to the handler before sending so the later reply can be tied to it; returns
	 * true once the request is issued, not when data arrives.
	 */
	private static boolean retrieveItemViaBuetooth (RemoteAppList remoteApps, ShareHandler mHandler) {
		BTRequest mBTRequest = new BTRequest(BTRequest.BT_REQUEST_TYPE.GET_APP_LIST, mHandler);
		
		
		
		mHandler.setItem(remoteApps);

		BTDeviceManager mBTDeviceMgr = BTDeviceManager.getInstance();
		
		ShareableDevice sharableDevice = null;
		sharableDevice = SharableDeviceActiveList.getDeviceByName(remoteApps.getName());

		if ((mBTDeviceMgr != null) && (sharableDevice != null)){

			// An active discovery scan slows Bluetooth connections, so it is stopped first.
			mBTDeviceMgr.stopDiscovery();

			if (sharableDevice.isBluetooth()) {

				Log.d(TAG, "starting bt query..");
				mBTDeviceMgr.performRequest((BluetoothDevice) sharableDevice.getBackingObject(), mBTRequest);
				return true;
			}

		} else {
			Log.d(TAG, "som'ton b null :(");

		}
		
		return false;
	}

	/**
	 * Only a reply code of 200 changes the entry: a JSON array body becomes the list and marks the
	 * device active, and a body that fails to parse disables launching.
	 */
	public void btActionCompletionCallBack (RemoteAppList remoteApps, Message msg, int replyCode, String replyBody, String logMsg) {

		if (replyCode == HttpStatus.SC_OK) {
			try {
				remoteApps.setAppListJSON(new JSONArray(replyBody));
				remoteApps.setRemoteDeviceIsActive(true);

			} catch (JSONException e) {
				e.printStackTrace();
				remoteApps.setRemoteDeviceLaunchEnabled(false);
			}


		}

	}

	/**
	 * @param remoteApps  the RemoteAppList  corresponding to the Gloo device we want to query
	 * @return  true if we successfully retrieve a list from the paired GlooDevice
	 */
	public static boolean retrieveItemViaHttp (RemoteAppList remoteApps) {

		String queryStr = "";
		// build the URL for the request

		queryStr = remoteApps.getScheme() + "://" + remoteApps.getIpAddr() + ":" + 
				remoteApps.getPort() + remoteApps.getQueryUri();

		BasicHttpParams basicHttpParams = new BasicHttpParams();
		// Connect and read each time out after 8000 ms, so an unreachable device ends in the
		// IOException branch.
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, 8000);
		HttpConnectionParams.setSoTimeout(basicHttpParams, 8000);

		HttpClient httpclient = new DefaultHttpClient(basicHttpParams);
		HttpResponse response;

		try {
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(URI.create(queryStr));
			
			response = httpclient.execute(httpGet);
			Log.d("QUERY-MODEL", remoteApps.getName() + " response is "
					+ response.getStatusLine().getStatusCode());

			// 501 means launching is turned off on the remote device: it counts as active, launch
			// is disabled and a notice row replaces the list.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_IMPLEMENTED) {
				remoteApps.setRemoteDeviceLaunchEnabled(false);

				remoteApps.setRemoteDeviceIsActive(true);

				try {
					remoteApps.setAppListJSON(new JSONArray("[{appDispName:\"App Launching disabled on device\"}]"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return false;
			}
			else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response.getEntity().writeTo(out);

				// try to parse 			
				try {
					remoteApps.setAppListJSON(new JSONArray(out.toString()));
					remoteApps.setRemoteDeviceIsActive(true);
				} catch (JSONException e) {
					// if we couldn't parse the JSON we'll just display an error -
					e.printStackTrace();
					remoteApps.setRemoteDeviceLaunchEnabled(false);

					return false;
				}

			} else {

				// Any other code, 403 included, still counts as a reachable device with launching
				// disabled.
				remoteApps.setRemoteDeviceIsActive(true);

				remoteApps.setRemoteDeviceLaunchEnabled(false);
				try {
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)

						remoteApps.setAppListJSON(new JSONArray("[{appDispName:\"Forbidden -No longer paired to remote device\"}]"));
					else
						remoteApps.setAppListJSON(new JSONArray("[{appDispName:\"Error on remote device\"}]"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return false;

			}


		} catch (ClientProtocolException e) {

			// ClientProtocolException is caught ahead of IOException, its superclass, as Java
			// rejects a subclass catch placed after its superclass.
			e.printStackTrace();
			remoteApps.setRemoteDeviceIsActive(false);

			try {
				remoteApps.setAppListJSON(new JSONArray("[{appDispName:\"Error communicating with device\"}]"));
				return false;
			} catch (JSONException e1) {
				e.printStackTrace();
				return false;
			}

		} catch (IOException e) {

			// Timeouts and refused connections end here; the entry is marked inactive and shows a
			// refresh prompt.
			e.printStackTrace();

			remoteApps.setRemoteDeviceIsActive(false);

			try {
				remoteApps.setAppListJSON(new JSONArray("[{appDispName:\"No response. " +
						"Start Air-Share server on remote device.\nClick here to refresh.\"}]"));
				return false;
			} catch (JSONException e1) {
				e1.printStackTrace();
				return false;
			}

		} catch (IllegalArgumentException e) {
			// thrown if the URI is rubbish e.g. remote device not paired properly
			
			e.printStackTrace();

			remoteApps.setRemoteDeviceIsActive(false);

			try {
				remoteApps.setAppListJSON(new JSONArray("[{appDispName:\"Error communicating with device\"}]"));
				return false;
			} catch (JSONException e1) {
				e.printStackTrace();
				return false;
			}

		} finally {

			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();

		}

		return true;
	}



	public static interface OnListUpdateListener
	{
		// Method declared in interface must be public but it is by default anyways
		void ListChanged(boolean refreshRequired);
		void setOnListUpdateListener(GlooDeviceItemDetailFragment OnListUpdateListener);

	}

	private class QueryRemoteDevices extends
	AsyncTask<ArrayList<RemoteAppList>, Void, Integer> {

		@Override
		protected Integer doInBackground(ArrayList<RemoteAppList>... params) {

			int deviceCount = 0;

			if (params == null) {
				return deviceCount;
			}

			// Entries are queried one after another on the worker thread with no handler, so only
			// HTTP queries can add to the count.
			for (int i = 0; i < params[0].size(); i++) {
				boolean success = retrieveSingleDevicesApps(params[0].get(i), null);

				if (success) {
					deviceCount++;
				}
			}

			return deviceCount;

		}


		/**
		 * Runs on the UI thread and notifies the listener whatever the count, zero included.
		 */
		@Override
		protected void onPostExecute(Integer deviceCount) {
			Log.d("QUERY-MODEL", "deviceCount from Query remote Launch is " + deviceCount);
			if (OnListUpdateListener != null) {
				OnListUpdateListener.ListChanged(true);
			}
		}
	}


	public static boolean isRecentlyUpdated() {
		return recentlyUpdated;
	}


	public static void setRecentlyUpdated(boolean recentlyUpdated) {
		DataModel.recentlyUpdated = recentlyUpdated;
	}
}
