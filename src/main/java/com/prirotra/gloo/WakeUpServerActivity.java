/*
 * Acts as a short-lived activity that reacts to connectivity changes. In onCreate it starts a task
 * that looks up the device's best network address off the main thread and hands it to WebServer.
 * Back on the main thread, the task reads the intent extras "wifiConnected" and "isACConnected",
 * along with preferences and Bluetooth capability, and picks one of three paths. The first starts
 * the web server, adding a visible multicast listener and auto pairing on hard-wired Wi-Fi. The
 * second makes the server visible through multicast and pairing. The third stops the server and
 * multicast and clears cached addresses. The activity finishes itself however that work ends.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;

//this activity does the following
//1. retrieves any param's passed with the original intent
//2. launches the server (or closes it) depending on get param's passed

public class WakeUpServerActivity extends Activity {

	private String TAG = "WakeServerActivity";

	WebServerController webCtrl = null;
	/**
	 * Static, so these keep the last "allowRemoteLaunch" and "recvMode" values read, across
	 * activity instances.
	 */
	static boolean appLaunch = true;
	static int recvMode = WifiSettingsFragment.RECV_AUTO;

	private static SharedPreferences mPrefs;
	
	@Override
	protected void onStop(){
		super.onStop();
		Log.d(TAG, "wake activity on stop");

		// Drops the controller reference when the activity stops. The controller itself is left as
		// it is.
		if(this.webCtrl != null){
			this.webCtrl = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the address lookup runs in doInBackground; all controller work happens in
		// onPostExecute on the main thread.
		new LookOurIPAddr(this).execute();
	}

	private class LookOurIPAddr extends AsyncTask<Void, Void, String>  {

		private Context ctx;

		public LookOurIPAddr(Context ctx){
			this.ctx = ctx;
		}

		@Override
		protected String doInBackground(Void... params) {
			//look up our best interface
			try {

				// Any failure here, including a missing interface, is swallowed, so WebServer
				// keeps whatever address it had before.
				WebServer.setServerAddress(CommsUtil.getBestNetworkInterface(ctx).getStringIpAddr());

			} catch (Exception e) {
				//oh well... Can't find us on the network
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				boolean b_wifi = false;
				boolean isACConnected = false;
				boolean active;

				// A missing extra counts as false, so an intent with neither extra takes the
				// shutdown path unless Bluetooth is enabled.
				if(WakeUpServerActivity.this.getIntent().hasExtra("wifiConnected"))
					b_wifi = WakeUpServerActivity.this.getIntent().getBooleanExtra("wifiConnected", false);

				if(WakeUpServerActivity.this.getIntent().hasExtra("isACConnected"))
					isACConnected = WakeUpServerActivity.this.getIntent().getBooleanExtra("isACConnected", false);


				if(b_wifi)
					Log.d(TAG, " waking server...");
				else if(isACConnected){
					Log.d(TAG, "make server visible...");
				}
				else
					Log.d(TAG, " shutting down server...");

				mPrefs = ctx.getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);

				boolean b_btEnabled = false;

				// Bluetooth only counts from API level 15 on. The "disableBluetooth" preference
				// overrides capability and also marks the Bluetooth manager disabled.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					//check bt as well
					BTDeviceManager btdm = BTDeviceManager.getInstance(ctx);
					if(btdm != null) 
						b_btEnabled = btdm.isBluetoothCapable();

					//need to override 
					if(mPrefs.getBoolean("disableBluetooth", false)){
						b_btEnabled = false;
						BTDeviceManager.setDisabled(true);
					}
				}

				//get captive web server instance
				webCtrl = WebServerController.retrieveRunningInstance(ctx.getApplicationContext(), (!b_wifi && !isACConnected && !b_btEnabled) ? true : false);
				webCtrl.rebindActivity(ctx);

				//get multicast controller
				MCastServerController mcastCtrl = MCastServerController.retrieveInstance(ctx);
				Log.d(TAG, "controllers retrieved");

				// Receiving is treated as enabled for any mode above RECV_OFF; the default is
				// RECV_AUTO.
				recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_AUTO);

				// Bluetooth alone also enters this branch. The Wi-Fi address reset and the
				// multicast setup inside it still require b_wifi.
				if(b_wifi || b_btEnabled){
					Log.d(TAG, " wifi is connected ");

					appLaunch = mPrefs.getBoolean("allowRemoteLaunch" , true);

					// The server is only started when it is not already running, so repeated
					// wake-ups don't restart it.
					if(recvMode > WifiSettingsFragment.RECV_OFF && !webCtrl.isWebServerRunning()){
						Log.d(TAG, "fire up webserver from wakeup");
						webCtrl.setAppLaunchEnabled(appLaunch);
						webCtrl.setReceivingEnabled(true);

						if(b_wifi){
							webCtrl.checkResetWifiAddress();
						}
						
						//check if we're on a hardwired network then visible multicast
						if(b_wifi && CommsUtil.isHardWiredDevice(ctx)){

							Log.d(TAG, "turn on multicasting");
							mcastCtrl.setRunMode(MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER);
							mcastCtrl.startListening();

							//enable auto pairing mode
							webCtrl.setPairingEnabled(true);
						}

						Log.d(TAG, "firing it up");
						webCtrl.startWebServer();
						
					}
					else{
						Log.d(TAG, " server already running or not configured to auto start- ");
					}

					// The notification is cancelled before it is reposted, so it is refreshed
					// instead of duplicated.
					if(mPrefs.getBoolean("historyNotification", false)){
						Log.d(TAG, "display history shortcut" );
						((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HistoryActivity.HISTORY_INTENT_ID);
						HistoryActivity.repostNotification(getApplicationContext());
					}

				}
				else if(isACConnected){

					// This branch is reached only when power is connected and neither Wi-Fi nor
					// Bluetooth is up. It enables pairing and a visible multicast listener without
					// starting the server.
					active = true;
					//make server visible - multicasting
					webCtrl.rebindActivity(ctx);

					if(webCtrl != null && recvMode > WifiSettingsFragment.RECV_OFF) {

						webCtrl.setPairingEnabled(active);
						MCastServerController mcCtrl = MCastServerController.retrieveInstance(ctx);
						if(mcCtrl != null){
							mcCtrl.setRunMode(MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER);
							mcCtrl.startListening();
						}
					}
				}

				else if(((!b_wifi) && (!isACConnected) && (!b_btEnabled))){
					// Runs when no link is up. It stops the server and both multicast roles.
					if(webCtrl != null)
						webCtrl.stopWebServer();

					if(mcastCtrl != null){
						mcastCtrl.stopQuerying();
						mcastCtrl.stopListening();
					}

					//toggle the comms utility variables
					CommsUtil.bestAddr = null;
					// Clearing both cached addresses means the next wake-up must find the network
					// address again.
					WebServerController.setServerIPAddr(null);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// Finishing in finally means the activity closes even when a controller call
				// throws.
				WakeUpServerActivity.this.finish();
			}
		}
	}

}
