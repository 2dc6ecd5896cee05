/*
 * Takes an intent shared from another app, or fired by a sharing shortcut, and sends it to a
 * device on the local network. onCreate copies the incoming intent into a JSONIntent and resolves
 * any shortcut extras. For a normal share it builds a list of candidate devices, and a tap runs
 * beginSharingProcess, which vets the share, chooses an ALLOWED_INTENTS value and calls
 * kickOffShareThread. kickOffShareThread then starts a peer, browser or Bluetooth share thread,
 * hands off to the cast activity, or starts a pairing. Static fields such as st, the pending*
 * values, the adapters and the list views are shared across instances. A finished share comes back
 * through shareThreadCompletionCallBack, which reports the result, clears st and finishes the
 * activity, except for matching-app queries and re-pairing.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.bluetooth.BTShareThread;
import com.prirotra.gloo.chromecast.ChromeCastActivity;
import com.prirotra.gloo.chromecast.MediaRouterManager;
import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastServerController;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReceiveLocalIntent handles intents shared to Air-Share and sends them to a device on the local network.
 *
 * It is used both for shortcut sharing and for sharing from another application.
 *
 * Note: this onCreate() is also the entry point when a sharing shortcut is used.
 */

public class ReceiveLocalIntent extends FragmentActivity implements PairingParentActivity, RadioGroup.OnCheckedChangeListener,
																	 CompoundButton.OnCheckedChangeListener,
																	 AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
																	 ExpandableListView.OnGroupExpandListener,
																	 ExpandableListView.OnChildClickListener {

	/**
	 * beginSharingProcess picks one of these from the incoming action and intentMode, and
	 * jsonIntent.setUsersIntent carries it to the receiver. The *_BECOMES_* values record a switch
	 * between SEND and VIEW.
	 */
	public enum ALLOWED_INTENTS { SEND, VIEW, SEND_BECOMES_VIEW, VIEW_BECOMES_SEND, SEND_MULTIPLE,  MEDIA_PLAY_FROM_SEARCH, SEARCH_ACTION };

	private MediaRouterManager mrm = null;

	private BTDeviceManager btm = null;

	/**
	 * Reloaded from the "intentMode" preference in populateTheForm and changed by setIntentMode.
	 * beginSharingProcess compares it with VIEW_MODE and SEND_MODE.
	 */
	int intentMode = 0;
	public static final int VIEW_MODE = 0;
	public static final int SEND_MODE = 1;

	/**
	 * Null while advanced sharing is on or after onPause. Ping results, mDNS refreshes and
	 * filterBadIntents all test it for null before touching the simple list.
	 */
	public static ShareableDeviceAdapter simpleAdapter;
	public static ExpandableShareableDeviceAdapter advancedAdapter;
	/**
	 * Maps each paired device name to the child rows shown under it in the advanced list. Each
	 * name starts with a placeholder row, which updateAdvancedAdapter or updateListViewChildData
	 * replaces when the remote answers.
	 */
	public static HashMap<String,List<JSONObject>> hmListOfMatchingApps;

	static ListView simpleDeviceList;			/* viewable list of pairings */
	static ExpandableListView advancedDeviceList;	/* viewable list of pairings with associated matching apps */
	
	TextView console = null;
	ScrollView scroller = null;

	StringBuilder intentText;

	/* match paired devices with streamable apps */
	static volatile int lastGroupChosen;
	/**
	 * True only after a real matching-app list for lastGroupChosen has been loaded. Until then
	 * onChildClick ignores clicks, so placeholder and error rows never start a share.
	 */
	private static volatile boolean childrenAreValid;
	/**
	 * Set by onGroupExpand once a matching-app query starts. It is cleared when the reply has been
	 * handled, when JSON parsing fails, or in onPause. While it is set, further expands are
	 * ignored, and the completion callback routes QUERY results to the child list.
	 */
	static volatile boolean childUpdatePending;


	/**
	 * Built in onCreate from the cloned incoming intent. The same object is handed to every share
	 * thread after its user intent, suggested action and optional remote app have been set on it.
	 */
	JSONIntent jsonIntent = null;
	/**
	 * The "uknown" spelling is a sentinel that onCreate compares against to decide whether to fall
	 * back to the referrer.
	 */
	private String callingActivity = "uknown";

	/**
	 * Non-null while a share is in flight. onResume skips list refresh and discovery while it is
	 * set, and the completion callback sets it back to null. Because it is static, the progress
	 * dialog's Cancel button can reach it.
	 */
	static SharingThread st;	/* one shared sharing thread */

	/**
	 * Dismissed by shareThreadCompletionCallBack once the thread reports back.
	 */
	ProgressDialog progress;

	/**
	 * Device of the current peer share. The completion callback uses it for the result event and
	 * for launching the device's remote-control app after a success.
	 */
	GlooDevice remoteDev;

	/**
	 * Read from "allowRemoteLaunch" in onCreate and passed to the web server before an automatic
	 * start.
	 */
	private boolean appLaunch ;
	/**
	 * Read from "recvMode" in onCreate. It is compared with RECV_OFF to auto-start the server and
	 * with RECV_MAN for Bluetooth discovery and pause behaviour.
	 */
	private int recvMode ;

	/**
	 * Static and reassigned from the same preference file in several methods, so every instance
	 * reads and writes the same settings.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * Stays -1 unless a share token resolves to a 0-based pairing index. A direct-share shortcut
	 * sets it to 99, and the value 9999 makes onCreate relaunch the activity instead of sharing.
	 */
	int deviceIndex = -1;

	/**
	 * Obtained in onCreate and again in launchPairingRequest if null. onDestroy stops or releases
	 * it and clears the field.
	 */
	private WebServerController	webCtrl;

	// true if Air-Share was called through a share token or a direct share shortcut
	boolean apiCall;		// short-cut mode
	/**
	 * When set, kickOffShareThread skips the device list and looks the target up by
	 * directShareName alone.
	 */
	boolean directShare;	// short-cut to a direct share, without a pairing
	/**
	 * Taken from the shortcut ID extra, then overwritten by a "deviceName" extra if one is
	 * present.
	 */
	String directShareName;

	/**
	 * From the "autoShare" extra. A shortcut share that fails while this is set turns auto sharing
	 * off in the server and in the preferences.
	 */
	boolean autoShare;
	/**
	 * Static, so the previous instance's value decides the first list built in onCreate.
	 * populateTheForm then reloads it from the "advancedSharing" preference, and the switch
	 * changes it.
	 */
	private static boolean advancedSharing;
	/**
	 * Mirrors the "addToPlayList" preference. A simple click adds PlayList.ADD_CMD when it is set.
	 */
	private static boolean addToPlayList;

	private boolean isFlinging = false;		/* set by a fling so that the long-click that follows does not start a share */

	private String TAG = "RecvLocalIntent";
	
	/**
	 * Any exception from super.onStart() is logged and swallowed rather than crashing the
	 * activity.
	 */
	@Override
	public void onStart() {
	try {	
		super.onStart();
		Log.d(TAG ,"onStart");
	} catch(Exception e) {Log.d(TAG,e.toString());  e.printStackTrace();}
	}

	/**
	 * The order of steps matters. First the per-share flags are reset, a first run is redirected,
	 * the intent is cloned and the caller identified. Then shortcut extras are parsed, the device
	 * lists and discovery are started, and the UI is built only for non-shortcut shares. Last, the
	 * web server and Bluetooth are readied and a shortcut share is started at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Log.d(TAG, "onCreate");

		// These flags belong to this share alone, so a shortcut share run meanwhile does not change
		// them; each new share starts from false.
		apiCall = false;
		directShare = false;
		directShareName = null;
		autoShare = false;

		mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);

		// "noob" defaults to true, so until some other screen stores false, every launch opens the
		// help section and this activity finishes without sharing.
		if (mPrefs.getBoolean("noob", true)) {		// first time run
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			mainActivityIntent.putExtra("navToSection", MainActivity.SECT_HELP);
			startActivity(mainActivityIntent);
			this.finish();
			return;
		}

		originalIntent = (Intent) getIntent().clone();		// deep copy, so the system's intent is not affected
		jsonIntent = new JSONIntent(this, originalIntent);

		Log.d(TAG, "who called me..");

		// getCallingActivity() is non-null only when the caller started this activity for a
		// result.
		if (this.getCallingActivity() != null) {
				this.callingActivity = this.getCallingActivity().getClassName();
		}

		// With no calling activity, API 22+ falls back to the referrer URI. A
		// BadParcelableException there is printed and callingActivity stays "uknown".
		if ("uknown".equalsIgnoreCase(this.callingActivity)) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				try {
					if (this.getReferrer() != null)
						callingActivity = this.getReferrer().toString();
				} catch(BadParcelableException be) {
					be.printStackTrace();
				}
			}
		}

		// For token shares, a "callingActivity" extra overrides the detected caller. If reading
		// the extras throws BadParcelableException the user sees a toast and finish() is
		// requested, but finish() only schedules the close, so the rest of onCreate still runs.
		try {
			if (originalIntent.hasExtra("shareToken")) {
				if (originalIntent.hasExtra("callingActivity"))
		 			callingActivity = (String)originalIntent.getExtras().get("callingActivity");
			}
			Log.d(TAG, " = " + callingActivity);
		} catch(BadParcelableException be) {
			// the shared intent contains a custom class
			Toast.makeText(this, "Cannot share this. Calling app sent a bad share intent. (BadParcelableException)", Toast.LENGTH_LONG).show();
			finish();
		}

		try {

			// Resolution order: a share token is looked up first, and a resolved index marks a
			// shortcut share. Otherwise a non-null directShareName marks a direct-share shortcut.
			// An intent with neither extra leaves apiCall false and shows the normal device sheet.
			if (originalIntent.hasExtra("shareToken") || originalIntent.hasExtra("android.intent.extra.shortcut.ID")) {
				String shareToken = null;

				if (originalIntent.hasExtra("shareToken"))
		 			shareToken = (String)originalIntent.getExtras().get("shareToken");
				else if (originalIntent.hasExtra("android.intent.extra.shortcut.ID"))
		 			directShareName = (String)originalIntent.getExtras().get("android.intent.extra.shortcut.ID");
				if (originalIntent.hasExtra("deviceName"))		// a Direct Share target names its device
		 			directShareName = (String)originalIntent.getExtras().get("deviceName");

				if (shareToken != null || directShareName != null) {			// short-cut sharing
					if (originalIntent.hasExtra("autoShare"))
		 				autoShare = (Boolean)originalIntent.getExtras().get("autoShare");

					// queryToken is also called when only directShareName is set. The direct-share
					// branch is taken only when this lookup gives a negative index.
					deviceIndex = ShareTokens.queryToken(shareToken, this);
					if (deviceIndex >= 0) {									// 0 based index
						apiCall = true;
						Log.d(TAG, "share token points to paired device..");
						// The token is invalidated right after it resolves and before the share
						// starts.
						ShareTokens.invalidateToken(shareToken, this);
					} else if (directShareName != null) {					// shortcut to a direct share
						apiCall = true;
						directShare = true;
						deviceIndex = 99;	// dummy non-negative value so that sharing proceeds
						Log.d(TAG, " direct sharing shortcut dest device :" + directShareName);

						// fire an app event
						try {
							// The event's action is the intent URI plus ",src=" and the caller.
							// Any exception while building or firing it is ignored, so analytics
							// cannot stop the share.
							String intentURI = originalIntent.toUri(0) + ",src="+callingActivity ;

							MainActivity.fireEvent(this, "direct_share",
									new BundleWrapper().putString("action", intentURI).putString("label", directShareName));
						} catch (Exception ex) { }
					}

					// Shortcut shares show no device list, so the window is made translucent,
					// untitled and fullscreen. requestWindowFeature must run before any
					// setContentView, and this path never calls setContentView.
					if (apiCall == true) {
						setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						requestWindowFeature(Window.FEATURE_NO_TITLE);
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								   WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			}

		} catch (BadParcelableException be) {
			// the shared intent contains a custom class
			Log.d(TAG, be.toString());
			// popUpRejectIntent reads msg. The activity is finished 5 seconds later whatever the
			// user does in the dialog.
			msg = " BadParcelable Exception. Cannot share intents that contain custom classes.";
			popUpRejectIntent();
			getWindow().getDecorView().postDelayed(new Runnable() {		// the dialog shows for 5 seconds
				@Override
				public void run() {
					finish();
				}
			}, 5000);
		}


		mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);

		// The paired list and the active list must be initialised before createAdapter reads them
		// below.
		PairedList.init(this);
		SharableDeviceActiveList.init(this);

		// fire up the media router
		mrm = MediaRouterManager.getInstance(this);
		if (mrm != null) {
			mrm.registerRouteDiscoveryCallback(true);
			mrm.beginDiscovery();
		}

		// Only the non-shortcut path inflates the layout. For shortcut shares the console and list
		// views stay unset, which is why display() and the adapter callbacks check for null.
		if (!apiCall) {

			Log.d(TAG, "setting view layout..");

			this.setContentView(R.layout.activity_receivelocal);
			this.console = (TextView) this.findViewById(R.id.intentText);

			((RadioGroup) findViewById(R.id.radioGroup_view_share)).setOnCheckedChangeListener(this);

			// createAdapter chooses the list from the static advancedSharing value left by an
			// earlier instance. Passing true makes populateTheForm also push the saved switch and
			// checkbox states into the views.
			Object adapter = createAdapter();
			populateTheForm(adapter, true);
		}


		try {

			Log.d(TAG, " retrieving web svr ctrlr" );

			// Any exception in this block is logged and the remaining server steps are skipped, so
			// a missing controller does not stop the share.
			webCtrl = WebServerController.retrieveRunningInstance(getApplicationContext(),  false) ;

			webCtrl.rebindActivity(this);
			webCtrl.checkResetWifiAddress();

			// The default is RECV_MAN. The server is started only when the mode is above RECV_OFF
			// and it is not already running, with remote launch set from the saved flag.
			recvMode  = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_MAN); // auto-start by default.
			appLaunch = mPrefs.getBoolean("allowRemoteLaunch", true); 	// default true

			if (recvMode > WifiSettingsFragment.RECV_OFF && !webCtrl.isWebServerRunning() ) {        // auto server start
				webCtrl.setAppLaunchEnabled(appLaunch);
				webCtrl.setReceivingEnabled(true);
				webCtrl.startWebServer();
			}

		} catch (Exception e) { Log.printStackTrace(TAG,e); }

		// On API 15+ the Bluetooth manager stops listening for incoming connections and registers
		// for route discovery, which onResume then begins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

			btm = BTDeviceManager.getInstance(this);

			if (btm != null) {
				btm.stopListening();
				btm.registerRouteDiscoveryCallback(true);
			}
		}

		// deviceIndex 9999 relaunches this activity with a copy of the launch intent and does not
		// finish the current instance. Any other non-negative index, a token index or the 99 used
		// by direct shares, starts a short-press share with no matching app and no playlist
		// command.
		if (apiCall == true && deviceIndex == 9999) {
			Intent i = new Intent(getIntent());  			// restart with the activity that takes the user's intent
			ComponentName comp = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.ReceiveLocalIntent");
			i.setComponent(comp);
			this.startActivity(i);
		} else if (apiCall == true && deviceIndex >= 0) {
			beginSharingProcess(false, deviceIndex, false, null, null);
		}

		Log.d(TAG, "Intent received :: " + originalIntent.toUri(1));

	}

	
	/**
	 * The 400 default is replaced by each GestureListener: a visible frame 1080 px wide gives
	 * (int)(1080 × 0.1) = 108 px.
	 */
	private static int SWIPE_MIN_DISTANCE = 400; 			/* overridden in GestureListener using the display width */
	private static int SWIPE_THRESHOLD_VELOCITY = 100;

	// simple gesture-listener class for flinging devices to the left to delete their pairing
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		
		Context shareParent;
		
	    /**
	     * Built per createAdapter call, so the swipe distance follows the current window width.
	     */
	    public GestureListener(Activity caller) {

	    	super();

	    	shareParent = caller.getApplicationContext();

	    	Rect displayRect = new Rect();
    		Window win = caller.getWindow();
    		win.getDecorView().getWindowVisibleDisplayFrame(displayRect);		
    		ReceiveLocalIntent.SWIPE_MIN_DISTANCE	= (int)(displayRect.width() * 0.1f);
	    }

	  /**
	   * Vertical flings and left-to-right flings return false so the list keeps its normal
	   * scrolling. A long enough, fast enough right-to-left fling finds the row it ended on and
	   * offers to delete that device's pairing.
	   */
	  @Override
	  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Vertical tests come first, so a diagonal fling that passes both the vertical and
			// horizontal thresholds is treated as vertical and ignored.
			if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return false;
			}  else  if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return false;
			}  else  if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// left to right swipe
				return false; // not in use
			}  else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// right to left swipe

			Rect hitRect = new Rect();
			
			    	// getChildCount counts only the row views on screen, so row i maps to adapter
			    	// position getFirstVisiblePosition() + i. For example, with position 5 at the
			    	// top, the third visible row (i = 2) is item 7.
			    	int itemCount = simpleDeviceList.getChildCount();
				    int[] rctOnscreen = new int[2];
					
				// find touched view	
					
					simpleDeviceList.getLocationOnScreen(rctOnscreen);
				    // getHitRect returns child bounds relative to the list, so the fling's raw
				    // screen point is shifted by the list's screen origin before testing.
				    int eventXinWindow = (int)e2.getRawX() - rctOnscreen[0];
				    int eventYinWindow = (int)e2.getRawY() - rctOnscreen[1];	

					int i;
					for(i = 0; i < itemCount; i++) {
						View view = null;
						view = simpleDeviceList.getChildAt(i);
						
					      view.getHitRect(hitRect);
					      if (hitRect.contains(eventXinWindow, eventYinWindow)) {
							// this is the view the fling ended on
											
								ShareableDevice sd = (ShareableDevice)simpleAdapter.getItem(simpleDeviceList.getFirstVisiblePosition() + i);

								// only paired devices can have their pairing deleted
								if (sd != null && sd.getType() == ShareableDevice.SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE) {
									// OK deletes the pairing, force-refreshes the active device
									// list and rebuilds the adapter so the removed device
									// disappears. populateTheForm gets false so the toggles are
									// not reset.
									AlertDialog.Builder ad = new AlertDialog.Builder(ReceiveLocalIntent.this);
									ad.setTitle("Delete Pairing?").setMessage("Delete " + sd.getDeviceName() + " from list of paired devices?")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													PairedList.deletePair(sd.deviceName);

													SharableDeviceActiveList.init(ReceiveLocalIntent.this, true);		// force-refresh active list of candidate devices

													// refresh using updated adapter
													simpleAdapter = new ShareableDeviceAdapter(ReceiveLocalIntent.this, SharableDeviceActiveList.getMatchingDeviceList(getIntent().getType()));
													populateTheForm(simpleAdapter, false);
													dialog.dismiss();
												}
											})
											.setNegativeButton("No", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											}).setIcon(android.R.drawable.ic_dialog_alert).show();
								}

								isFlinging = true;	/* disable the long-press share */

								// Returning true consumes the fling for a hit row even when the
								// device is not paired and no dialog is shown.
								return true;
					}
				}
			
						// A right-to-left fling that ended on no row is still consumed.
						return true;
				}
	
	// Flings below the distance or velocity thresholds fall through to the list.
	return(false);
	  }	  

	  /**
	   * Long presses are left to the list's item long-click listener, which starts the queued
	   * share.
	   */
	  @Override
	  public void onLongPress(MotionEvent e) {
	  }

	}
	  
	/**
	 * Pings each named paired device in the background and stores a per-device status in
	 * PairedList. When done it refreshes the simple list on the UI thread.
	 */
	private static class PingSelectedDevice extends AsyncTask<String[], Void, String> {
			private String TAG = "PingDevice";
		ReceiveLocalIntent parent;

		public PingSelectedDevice(ReceiveLocalIntent parent) {
			this.parent = parent;
		}


		@Override
		protected String doInBackground(String[]... listOfParams) {

					// A null name array returns before resetting the ping list, but onPostExecute
					// still refreshes the list.
					if (listOfParams[0] == null)
						return null;

						PairedList.resetPingList();
						GlooDevice remote = null;
						int i,response = 0;
						for (i =0; i < listOfParams[0].length;i++) {
						// Each device gets its own client with 2000 ms connect and read timeouts,
						// shut down in the finally block, so one unresponsive device cannot hold
						// up the next one beyond those limits.
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 2000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT)  in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 2000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						HttpClient client = new DefaultHttpClient(httpParameters);
						try {

							remote = new GlooDevice(PairedList.getDetailsByName(listOfParams[0][i]));
							String pingUrl = remote.getPingUrl(false);
							HttpGet httpget = new HttpGet();
							httpget.setURI(URI.create(pingUrl));
							HttpResponse pingResponse =  client.execute(httpget);
							response = pingResponse.getStatusLine().getStatusCode();
							Log.d(TAG, remote.getName() +  " response is " + pingResponse.getStatusLine().getStatusCode());
							// Only a 501 reply records status true, and every other code records
							// false. The completion callback reports 501 as a device that was
							// found but is not receiving shares.
							if (response == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
								PairedList.setDevicePingStatus(remote.getName(), true);
							}else {
								PairedList.setDevicePingStatus(remote.getName(), false);
							}
						} catch(Exception c) {
							PairedList.setDevicePingStatus(remote.getName(), false);
						} finally {
							// Runs for success and failure alike, so each loop's connections are
							// released before the next device.
							client.getConnectionManager().shutdown();
						}
					}
					return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// Runs on the UI thread. The refresh is skipped in advanced mode or after onPause has
			// cleared the adapter.
			if (advancedSharing == false && simpleAdapter != null) {	// refresh the list with the ping results
				parent.callBackUpdateSimpleAdapter();
			}
			return;
		}
	}
	
	/********************************** helpers ***********************************************/
	
	private Object createAdapter() {

		// Returns the adapter for the current mode and wires the matching list view's listeners,
		// or null if anything throws. The pair names are used only in the advanced branch.
		String[] nameArray = PairedList.getListOfPairs();	// get names of all paired devices

			Log.d(TAG, "create adapter");

			try {
				// The simple list shows entries from the active device list that match the
				// intent's MIME type, answers clicks and long clicks, and feeds touches to the
				// fling detector.
				if (advancedSharing == false) {		// intent share

					advancedAdapter = null;	// free memory
					simpleDeviceList = (ListView) findViewById(R.id.paired_devices_listView);
					simpleDeviceList.setOnItemClickListener(this);
					simpleDeviceList.setLongClickable(true);
					simpleDeviceList.setOnItemLongClickListener(this);

					simpleAdapter = new ShareableDeviceAdapter(this, SharableDeviceActiveList.getMatchingDeviceList(getIntent().getType()));
					GestureDetectorCompat	gdt = new GestureDetectorCompat(ReceiveLocalIntent.this, new GestureListener(ReceiveLocalIntent.this));

					// Each touch clears isFlinging before the detector sees it. onFling sets it
					// again when a row is flung, so onItemLongClick can tell a fling from a real
					// long press. The detector's return value decides whether the list still gets
					// the event.
					simpleDeviceList.setOnTouchListener( new View.OnTouchListener() {
					    @Override
					    public boolean onTouch(View v, MotionEvent event) {
								ReceiveLocalIntent.this.isFlinging = false;
							    return (gdt.onTouchEvent(event));
					    }
					});


					return simpleAdapter;

				} else {											// advanced sharing flavor

					// In advanced mode each paired device is a group, and its children are the
					// apps on that device that can take the intent.
					simpleAdapter = null; // free memory
					advancedDeviceList = (ExpandableListView) findViewById(R.id.paired_devices_explistview);
					advancedDeviceList.setOnGroupExpandListener(this);
					advancedDeviceList.setOnChildClickListener(this);

					hmListOfMatchingApps = new HashMap<String,List<JSONObject>>();

					// A single placeholder list object is shared by every device until a query
					// answer replaces that device's entry.
					ArrayList<JSONObject> loadingBar = new ArrayList<JSONObject>();
					try { JSONObject jo = new JSONObject("{ \"app\":\"Retrieving matching apps...\"}"); loadingBar.add(jo); } catch (org.json.JSONException e) {e.printStackTrace(); }
					// every paired device starts with a placeholder child; the real list is queried when the user expands a group
					for (int i  = 0; i < nameArray.length; i++) {
						hmListOfMatchingApps.put(nameArray[i], loadingBar );
					}

					// Groups follow PairedList order, so a group position is the same pairing
					// index that beginSharingProcess and kickOffShareThread use.
					advancedAdapter = new ExpandableShareableDeviceAdapter(this, Arrays.asList(nameArray), hmListOfMatchingApps);

					return advancedAdapter;
				}

			} catch (Exception e) { e.printStackTrace(); return null; }
	}

	/**
	 * Copies the JSON array into a list of objects, stores it under the device name at
	 * groupClicked, and returns a fresh adapter over all groups. It returns null outside advanced
	 * mode. groupClicked must be a valid index into the current pair list.
	 */
	private Object updateAdvancedAdapter(int groupClicked, JSONArray arrOfMatchingApps) throws JSONException {
		if (advancedSharing == true) {

			String[] nameArray = PairedList.getListOfPairs();

			ArrayList<JSONObject> appList = new ArrayList<JSONObject>();
			int i;
			for (i = 0; i < arrOfMatchingApps.length(); i++) {
				appList.add((JSONObject) arrOfMatchingApps.get(i));
			}
			hmListOfMatchingApps.put(nameArray[groupClicked], appList);
			advancedAdapter = new ExpandableShareableDeviceAdapter(this, Arrays.asList(nameArray), hmListOfMatchingApps);

			return advancedAdapter;
		}
		return null;
	}

	@Override
	public void onResume() {
	    // Reloads the paired list every time, but skips refreshing the active list, restarting
	    // discovery and rebuilding the sheet while a share thread is running.
	    super.onResume();
	    

		Log.d(TAG, "begin onResume");

		PairedList.init(this);
		if (st == null) {
			SharableDeviceActiveList.init(this);	// doesn't need refreshing if a share thread has kicked off.
		}

	    // Long-poll and web-pair entries are tidied before the browser-share path in
	    // kickOffShareThread consults them.
	    LongPollList.cleanUp() ;
        WebPairsList.cleanUp();

		// fire up the media router

		mrm = MediaRouterManager.getInstance(this);
		if (mrm != null && st == null) {			// don't collect new devices if a share is already running
			mrm.registerRouteDiscoveryCallback(true);
			mrm.beginDiscovery();
		}

		// Shortcut shares have no sheet to refresh, and a running share keeps the list as it was.
		if (!apiCall && st == null) {

			String[] nameArray = PairedList.getListOfPairs();	// get names of all paired devices

			if (advancedSharing == false) {
				// ping the paired devices to update their status
				simpleAdapter = new ShareableDeviceAdapter(this, SharableDeviceActiveList.getMatchingDeviceList(getIntent().getType()));
				// The ping runs asynchronously. The current adapter is shown at once, and the
				// ping's onPostExecute rebuilds it with the new statuses.
				new PingSelectedDevice(this).execute(PairedList.getListOfPairs());
				populateTheForm(simpleAdapter, false);
			} else {
				// refresh matching apps list
				ReceiveLocalIntent.pendingQueryMatchingApps = false;
				advancedAdapter = new ExpandableShareableDeviceAdapter(this, Arrays.asList(nameArray), hmListOfMatchingApps);
				populateTheForm(advancedAdapter, false );
			}

			// Registering this activity lets mDNS results refresh the list while it is visible.
			// onPause removes the registration. If a query is already running it is nudged rather
			// than restarted.
			MCastServerController gmscon = MCastServerController.retrieveInstance(this);
			gmscon.registerReceiveLocalIntentCallBack(this);	// set up the callback so that will get active update

			if (gmscon.isQuerying() == false) {
				gmscon.startQuerying(true);
			} else {
				Log.d(TAG, " mDNS querying already in progress ");
				gmscon.giveItAKick();				/* still want to update list */

			}
		}

			// Bluetooth discovery resumes only when the manager initialised and no share is
			// running. The flag passed is true when recvMode is above RECV_MAN.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

				btm = BTDeviceManager.getInstance(this);

				if (btm != null && btm.initOK == true && st == null) {
					btm.registerRouteDiscoveryCallback(true);
					btm.beginDiscovery(this.recvMode > WifiSettingsFragment.RECV_MAN);
				}

			}
	    
	}

	@Override
	protected void onPause() {

		// Undoes onResume's work: mDNS updates are detached, adapters dropped, the pending child
		// query forgotten and media-route discovery slowed.
		super.onPause();

		Log.d(TAG, "onPause");

		MCastServerController gmscon = MCastServerController.retrieveInstance(this);
		// Clearing the callback stops mDNS results from reaching this paused activity.
		gmscon.registerReceiveLocalIntentCallBack(null);		// now fully detach

		// shutdown multicast DNS querying (it's power hungry)
		if (gmscon != null && gmscon.isQuerying() == true) {
			// Hard-wired devices keep querying. Others stop to save power.
			if (CommsUtil.isHardWiredDevice(this) == false )
				gmscon.stopQuerying();
		}

		// Nulling these makes the ping and mDNS callbacks skip their list refresh while paused.
		simpleAdapter = null;		// free memory
		advancedAdapter = null;		// free memory
		childUpdatePending= false;	// drop the chance of deadlock if orientation change during update.


		mrm.slowDiscovery();


		if (this.btm != null) {
			// Passes the same receive-mode flag as onResume so the Bluetooth manager can decide
			// what to keep running.
			btm.onPause(this.recvMode > WifiSettingsFragment.RECV_MAN);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// recvMode is re-read because settings may have changed while this screen was open.
		super.onDestroy();

		Log.d(TAG, "onDestroy");

		ReceiveLocalIntent.mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
		this.recvMode = ReceiveLocalIntent.mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_MAN);		// by default, we are a receiver

		// The web server is stopped only when the media router is absent or safe to destroy and
		// the receive mode is below RECV_MAN. The cast path marks the router unsafe, so a cast in
		// progress keeps both.
		if (mrm == null || mrm.isSafeToDestroy()) {
			if (recvMode < WifiSettingsFragment.RECV_MAN) {			// no longer receiving
				if (webCtrl != null && webCtrl.isWebServerRunning())
					webCtrl.stopWebServer();
			}
		}

		if (webCtrl != null && webCtrl.isWebServerRunning())
			webCtrl.onDestroy();

		webCtrl = null;

		// The router is destroyed only when it reports safe. The field is cleared either way, so
		// this instance never touches it again.
		if (mrm != null && mrm.isSafeToDestroy()) {
			mrm.destroy(this);
		}

		mrm = null;

		btm = null;
	}
	
	/**
	 * Attaches the adapter to the list for the current mode and sizes it. It then restores the
	 * view/send radio buttons from the saved mode, reloads the advanced and playlist flags, and
	 * attaches the toggle listeners. Exceptions are printed and the form is left partly filled.
	 */
	private void populateTheForm(Object adapter, boolean initiateToggles) {

		try {

		Log.d(TAG, "populatye form");

			// The list is chosen with advancedSharing as it was before this call. The preference
			// is reloaded only further down.
			if (advancedSharing == false) {
				simpleDeviceList.setAdapter((ListAdapter) adapter);
				setListViewHeightBasedOnChildren(simpleDeviceList);
				simpleDeviceList.invalidate();

			} else {
				advancedDeviceList.setAdapter((ExpandableShareableDeviceAdapter) adapter);
				setListViewHeightBasedOnChildren(advancedDeviceList);
				advancedDeviceList.invalidate();
			}

			RadioButton rbViewMode = (RadioButton)findViewById(R.id.rb_view_intent);
			RadioButton rbSendMode = (RadioButton)findViewById(R.id.rb_send_intent);

			ReceiveLocalIntent.mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
			intentMode = ReceiveLocalIntent.mPrefs.getInt("intentMode", VIEW_MODE);

			if (intentMode == VIEW_MODE) {
				rbViewMode.setChecked(true); rbSendMode.setChecked(false);
			} else {
				rbViewMode.setChecked(false); rbSendMode.setChecked(true);
			}

			advancedSharing = ReceiveLocalIntent.mPrefs.getBoolean("advancedSharing", false);
			addToPlayList =  ReceiveLocalIntent.mPrefs.getBoolean("addToPlayList", false);


			Switch cbAdvanced = (Switch)findViewById(R.id.cb_advanced_sharing);
			// Listeners are attached before setChecked. With initiateToggles true, a saved value
			// that differs from the layout fires onCheckedChanged, which saves the value again,
			// switches the visible list and rebuilds the adapter.
			cbAdvanced.setOnCheckedChangeListener(this);
			CheckBox cbAddPlaylist = (CheckBox)findViewById(R.id.cb_add_playlist);
			cbAddPlaylist.setOnCheckedChangeListener(this);


			if (initiateToggles == true) {
				cbAdvanced.setChecked(advancedSharing);
				cbAddPlaylist.setChecked(addToPlayList);
			}

		}catch (Exception e) { e.printStackTrace(); }

	}


	@Override
	public void onCheckedChanged(CompoundButton aView, boolean isChecked) {

		// The playlist checkbox is matched by id. Any other compound button sending this callback
		// is treated as the advanced-sharing switch.
		if (aView.getId() == R.id.cb_add_playlist) {			// React to user checkbox for add to play list
			addToPlayList = isChecked;
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("addToPlayList", isChecked);
			editor.commit();
		} else {														// React to user switch for advanced vs regular sharing

			advancedSharing = isChecked;
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("advancedSharing", isChecked);
			editor.commit();

			RadioGroup rgMode = (RadioGroup)findViewById(R.id.radioGroup_view_share);
			ListView normalList = (ListView)findViewById(R.id.paired_devices_listView);
			ExpandableListView advancedList = (ExpandableListView)findViewById(R.id.paired_devices_explistview);

			Button addNew = (Button)findViewById(R.id.bt_new_pairing);
			CompoundButton cbAddPlaylist = (CompoundButton)findViewById(R.id.cb_add_playlist);
			// Advanced mode shows the view/send radio group, the expandable list and the
			// new-pairing button. Simple mode hides all three and shows the flat list.
			if (advancedSharing == true) {
				rgMode.setVisibility(View.VISIBLE);
				normalList.setVisibility(View.GONE);
				advancedList.setVisibility(View.VISIBLE);
				addNew.setVisibility(View.VISIBLE);
				ReceiveLocalIntent.pendingQueryMatchingApps = false;
			} else {
				rgMode.setVisibility(View.GONE);
				normalList.setVisibility(View.VISIBLE);
				advancedList.setVisibility(View.GONE);
				addNew.setVisibility(View.GONE);

			}

			Object adapter = createAdapter();
			populateTheForm(adapter, false);
		}
	}

	/**
	 * The clone made in onCreate. The cast path retargets it at ChromeCastActivity and adds extras
	 * before starting it.
	 */
	private Intent originalIntent;
	/**
	 * Runs the checks in order and stops at the first failure, which shows a dialog, sets reason
	 * and returns false. The order is: multi-file to Bluetooth or cast, no network, Bluetooth not
	 * initialised, no devices at all, the gmail-ls MIME type, and a loop-back share while this
	 * device is not receiving.
	 */
	boolean filterBadIntents(int index) {

		// for Chrome Cast and Bluetooth, sharing multiple files at once is not supported
		boolean isChromeCast = false;
		boolean isBT = false;

		// The device type is known only from the simple sheet. For shortcuts and advanced mode
		// both flags stay false. A null row returns false with no dialog, and reason keeps its
		// previous value.
		if (apiCall == false && simpleAdapter != null) {
			ShareableDevice sd = (ShareableDevice) simpleAdapter.getItem(index);
			if (sd == null)
				return false;
				isBT = sd.isBluetooth();
				isChromeCast = sd.isChromeCast();
		}

		if ((isChromeCast || isBT) && originalIntent.getAction().equalsIgnoreCase("android.intent.action.SEND_MULTIPLE")) {
			msg = " Cannot share multiple files at once with that device type.";
			popUpRejectIntent();
			reason = "send-multiple to BT or Cast";
			return false;
		}

			// Any one of Wi-Fi, Ethernet, Wi-Fi Direct or a hosted hotspot counts as connected.
			// Bluetooth targets skip this check.
			if (CommsUtil.isWifiConnected(this) == false && CommsUtil.isEthernetConnected(this) == false &&
					CommsUtil.isWifiDirectConnected() == false && isBT == false && CommsUtil.isHostingHotspot(this) == false) {
				popUpNoWifi(null);
			reason = "no network connection";
				return false;
			}

			// inform the user when Bluetooth sharing is not active
			if (isBT == true && btm != null && btm.initOK == false) {
				popUpNoWifi("Bluetooth sharing not active. Bluetooth must be on in your devices settings and Air-Share Web Server must be running.");
				reason = "no bluetooth connection";
				return false;
			}

			if (PairedList.isEmpty() && SharableDeviceActiveList.isEmpty()) {
				popUpPairing();
				reason = "no paired devices";
				return false;
			}

			// a GMail view intent cannot be shared
			if ("application/gmail-ls".equalsIgnoreCase(originalIntent.getType())) {
				msg = " Cannot share a GMail View Intent. Use the \"Always\" option to ensure these intents get sent to GMail and not to Air-Share. You can also remove Air-Share from the activity chooser dialog by disabling outgoing shares from the Air-Share settings screen.";
				popUpRejectIntent();
				reason = "gmail intent";
				return false;
			}

			// sharing to Loop-Back requires this device to be receiving
			String[] nameAndIP = PairedList.getDeviceByIndex(index);
			// isServerRunning is set only through callBackServerIsRunning, so it is false until
			// that has been called.
			if (nameAndIP[0] != null && nameAndIP[PairedList.PAIR_NAME].equalsIgnoreCase("Loop-Back (this device)") && !ReceiveLocalIntent.isServerRunning) {
				popUpServerNotRunning();
				reason = "loopback; but server not receiving";
				return false;
			}

			return true;
	}

	private void popUpNoWifi(String customMsg) {

		// customMsg replaces the default text. OK always finishes the activity.
		String msg = "You need to be connected to a WiFi/Ethernet network for Air-Share to work.";
		if (customMsg != null)
			msg = customMsg;

 		new AlertDialog.Builder(this)
        .setTitle("No Network Connectivity")
        .setMessage(msg)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
        			ReceiveLocalIntent.this.finish();
                }
			})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	private void popUpPairing() {


			// Do Pairing now opens the pairing section and leaves this activity open, so onResume
			// reloads the pairs on return. Cancel finishes.
			String msg = "You need to perform a device pairing for Air-Share to work. ";

			new AlertDialog.Builder(this)
			.setTitle("No Paired Devices Found")
			.setMessage(msg)
			.setPositiveButton("Do Pairing now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent mainActivityIntent = new Intent(ReceiveLocalIntent.this, MainActivity.class);
					mainActivityIntent.putExtra("navToSection", MainActivity.SECT_PAIRING);
					ReceiveLocalIntent.this.startActivity(mainActivityIntent);
				}
			})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ReceiveLocalIntent.this.finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();


		
	}

	private void popUpServerNotRunning() {


		// Change Settings opens the Wi-Fi settings section without finishing. Cancel finishes.
		String msg = "You have asked to Air-Share an Intent with this device but it is not set to receive incoming shares. ";

		new AlertDialog.Builder(this)
				.setTitle("This Device not Receiving")
				.setMessage(msg)
				.setPositiveButton("Change Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(ReceiveLocalIntent.this, MainActivity.class);
						i.putExtra("navToSection", MainActivity.SECT_WIFI_SETTINGS);
						ReceiveLocalIntent.this.startActivity(i);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ReceiveLocalIntent.this.finish();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();



	}

	/**
	 * Set just before popUpRejectIntent, which appends it to a fixed sentence.
	 */
	String msg = ""; 	// slot for popupRejectIntent
	String reason = "unknown"; 	// description of why filterBadIntents() rejected the share
	private void popUpRejectIntent() {

	
		// OK only closes the dialog and leaves the sheet open for another choice. Cancel finishes
		// the activity.
		String message = "The incoming share intent cannot be be processed. " + msg;

		
 		new AlertDialog.Builder(this)
        .setTitle("Cannot Share")
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	return;
                }
			})
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	ReceiveLocalIntent.this.finish();
                }
			})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	ProgressDialog progressDialogBuilder(Activity parent, String title, String msg) {

		// A 0–100 horizontal dialog that the back button cannot dismiss and that shows at once.
		// Its Cancel button reads the static st when pressed, so it cancels whichever thread is
		// current then and does nothing if none is.
		ProgressDialog progress = new ProgressDialog(parent);
		progress.setTitle(title);
		progress.setMessage(msg);
		progress.setMax(100);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		progress.setIndeterminate(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE,  "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (ReceiveLocalIntent.st != null) {
					ReceiveLocalIntent.st.cancel();
				}
			}
		});

		progress.show();

		return (progress);
	}
	
	// pending share details, kept statically for when the pairing confirmation arrives
	static String recentMsg = "";
	static volatile GlooDevice pendingDevice;
	static boolean pendingLongpress;
	static boolean pendingQueryMatchingApps;
	static ALLOWED_INTENTS pendingUserIntent;



	/**
	 * Called when a pairing has been confirmed. Shows a dialog; once the user continues, the pending intent is shared
	 * with the pending device.
	 * @param device the paired device
	 * @param resultTxt message shown in the dialog
	 */
	@Override
	public void pairConfirmedCallBack(GlooDevice device, String resultTxt) {

		// Kept statically because the dialog builds its message later inside the posted runnable.
		ReceiveLocalIntent.recentMsg = resultTxt;

			// Posted to the UI thread so the dialog can be built even when the confirmation
			// arrives on another thread.
			runOnUiThread(new Runnable() {
				public void run() {

			AlertDialog.Builder adb = new AlertDialog.Builder(ReceiveLocalIntent.this);
			adb.setTitle("Pairing Confirmed");
			adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// pass pending intent to new thread
			try {

			// Unlike kickOffShareThread, this uses an indeterminate dialog with no Cancel button.
			progress = ProgressDialog.show(ReceiveLocalIntent.this, "Air-Share",
					"Sharing file with other device.", true);

					// The user intent and queue flag come from the static pending fields saved by
					// kickOffShareThread when the pairing began, so the confirmed device receives
					// the share first requested.
					jsonIntent.setUsersIntent(ReceiveLocalIntent.pendingUserIntent);
					jsonIntent.setSuggestedActionAsQUEUE(ReceiveLocalIntent.pendingLongpress);

					ShareHandler handler = new ShareHandler(ReceiveLocalIntent.this);

					st = new PeerShareThread(ReceiveLocalIntent.this, handler, ReceiveLocalIntent.pendingDevice.getSharingUrl(false), jsonIntent);
					remoteDev = ReceiveLocalIntent.pendingDevice;
					if (st != null) {
						st.setProgressDialog(progress);
						st.start();
											}
						} catch(Exception e) {
								e.printStackTrace();
								Toast.makeText(ReceiveLocalIntent.this, "Crud. " + e.toString(), Toast.LENGTH_LONG).show();
								return;
			}
			}
			});

			adb.setMessage(ReceiveLocalIntent.recentMsg).setCancelable(false);

			AlertDialog ad = adb.create();
			// No dialog is shown if the activity is already finishing.
			if (ReceiveLocalIntent.this.isFinishing() == false) {
					ad.show();
					ad.setCanceledOnTouchOutside(true);
				}
				}
			});
	}


	/**
	 * Checks the intent and picks the intent type to share, for both regular and advanced sharing.
	 */
	boolean beginSharingProcess(boolean longPress, int  device, boolean getXMLMatches, JSONObject matchingApp, String cmd) {

		// Returns false after filterBadIntents rejects the share and fires a reject event with its
		// reason. Otherwise it returns true once kickOffShareThread is called, whatever that call
		// achieves.
		Log.d(TAG, "begin share process");
		if (this.filterBadIntents(device) == false) {
			try {
				// Turning an intent holding a custom Parcelable into a URI can throw, so a generic
				// action is reported instead.
				MainActivity.fireEvent(this, "reject_intent", new BundleWrapper().putString("action", originalIntent.toUri(0)+",src=" + callingActivity).putString("label", reason)) ;
			} catch(BadParcelableException b) {
				MainActivity.fireEvent(this, "reject_intent", new BundleWrapper().putString("action", "custom class in intent").putString("label", callingActivity)) ;

			}
			return false;
		}

		// Media search and assistant search always go out unqueued. Then multi-send is matched,
		// then the view/send toggle. For example, SEND in view mode gives SEND_BECOMES_VIEW, VIEW
		// in send mode gives VIEW_BECOMES_SEND, and SEND in send mode gives SEND.
		if (originalIntent.getAction().equalsIgnoreCase("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
			kickOffShareThread(ALLOWED_INTENTS.MEDIA_PLAY_FROM_SEARCH, device, false, getXMLMatches, matchingApp, cmd);
		} else if (originalIntent.getAction().equalsIgnoreCase("com.google.android.gms.actions.SEARCH_ACTION")) {
			kickOffShareThread(ALLOWED_INTENTS.SEARCH_ACTION, device, false, getXMLMatches, matchingApp, cmd);
		}else if (originalIntent.getAction().equalsIgnoreCase("android.intent.action.SEND_MULTIPLE")) {
			kickOffShareThread(ALLOWED_INTENTS.SEND_MULTIPLE, device, longPress, getXMLMatches, matchingApp, cmd);
		} else if (intentMode == VIEW_MODE && originalIntent.getAction().equalsIgnoreCase("android.intent.action.SEND")) {
			kickOffShareThread(ALLOWED_INTENTS.SEND_BECOMES_VIEW, device, longPress, getXMLMatches, matchingApp, cmd);
		} else if (intentMode == VIEW_MODE ) {
			kickOffShareThread(ALLOWED_INTENTS.VIEW, device, longPress, getXMLMatches, matchingApp, cmd);
		} else if (intentMode == SEND_MODE && originalIntent.getAction().equalsIgnoreCase("android.intent.action.VIEW")) {
			kickOffShareThread(ALLOWED_INTENTS.VIEW_BECOMES_SEND, device, longPress, getXMLMatches, matchingApp, cmd);
		} else {
			kickOffShareThread(ALLOWED_INTENTS.SEND, device, longPress, getXMLMatches, matchingApp, cmd);
		}

		return true;
	}


	/**
	 * Starts the thread that shares the intent with a paired device, a browser, a Bluetooth device or a Chrome Cast,
	 * or starts a pairing with a discovered device.
	 */
	public void kickOffShareThread(ALLOWED_INTENTS  usersIntent, int device, boolean longPress, boolean getXMLMatches, JSONObject matchingApp, String cmd) {

			// The index is saved before any check, so it is kept even if the share later fails.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("lastSharedGlooDevice", device);
			editor.commit();

			if (!apiCall && simpleAdapter != null) {		// a shortcut's index is no row of an open sheet's list
				ShareableDevice loggedDevice = (ShareableDevice)simpleAdapter.getItem(device);
				Log.d(TAG, "n: " + loggedDevice.deviceName + ", t:" + loggedDevice.type);
			}

			// arr[1] holds the paired device's JSON details. A paired target gets a peer share.
			// Without details, simple mode tries a browser, cast, Bluetooth or a pairing, and
			// advanced mode does nothing.
			String[] arr = PairedList.getDeviceByIndex(device);
			if (arr[1] == null )  // short-cut mode: no paired details at this index, look them up by the direct share name
				arr[1] = PairedList.getDetailsByName(directShareName);

			if (arr[1] != null) {
				try {

					Log.d(TAG, "json1: " + arr[1]);

					if (getXMLMatches == false)
						progress = progressDialogBuilder(this, "Air-Share", "Sharing file with other device.");
					else {
						progress = progressDialogBuilder(this, "Air-Share", "Getting matching app list...");
					}

					// A JSONException in the stored details ends here with a toast.
					remoteDev = new GlooDevice(new JSONObject(arr[1]));

					jsonIntent.setUsersIntent(usersIntent);   // retains android.intent as ACTION_VIEW, VIEW_BECOMES_SEND etc..
					jsonIntent.setCallingActivity(this.callingActivity);

					// QUERY asks the remote only for its apps that can take the intent, as used
					// when a group expands. A normal share suggests VIEW, with the long press
					// turning it into a queued item.
					if (getXMLMatches == true)
						jsonIntent.setSuggestedAction(JSONIntent.SUGGESTED_ACTION.QUERY);
					else {
						jsonIntent.setSuggestedAction(JSONIntent.SUGGESTED_ACTION.VIEW);
						jsonIntent.setSuggestedActionAsQUEUE(longPress);
					}

					if (cmd != null)
						jsonIntent.setPlayListCmd(cmd);

					if (matchingApp != null) {
						jsonIntent.setRemoteApp(matchingApp);
					}


					Log.d(TAG, " Sharing dest url is :" + remoteDev.getSharingUrl(false));

					ShareHandler handler = new ShareHandler( this);
					st = new PeerShareThread(this, handler, remoteDev.getSharingUrl(false), jsonIntent);
					if (st != null) {
						// The pending fields let the 403 re-pair path and pairConfirmedCallBack
						// repeat this share later with the same device and intent.
						ReceiveLocalIntent.pendingLongpress = longPress;
						ReceiveLocalIntent.pendingDevice = remoteDev;
						ReceiveLocalIntent.pendingQueryMatchingApps = getXMLMatches;
						ReceiveLocalIntent.pendingUserIntent = usersIntent;
						ReceiveLocalIntent.pendingDevice.setNotifyPairingConfirmationCallBack(this);  // pending details are kept statically for the pairing confirmation
						st.setProgressDialog(progress);
						st.start();
						// Once a thread is running, media-route discovery is torn down if allowed
						// and Bluetooth stops discovering and listening.
						if (this.mrm != null && this.mrm.isSafeToDestroy()) {
							mrm.destroy(this);
						}

						if (this.btm != null) {
							btm.stopDiscovery();
							btm.stopListening();
						}
					}
				} catch(Exception e) {
					Log.printStackTrace(TAG, e);
					Toast.makeText(this, "Crud. " + e.toString(), Toast.LENGTH_LONG).show();
					return;
				}

			} else if (advancedSharing == false) {
					try {

						Object shareDeviceToMatch = null;
						ShareableDevice sd = null;
						String webPairUrl = null;


						// A direct share has no sheet row. sd and shareDeviceToMatch stay null, so
						// only the browser branch or the failure toast can follow.
						if (directShare == false) {

							if (ReceiveLocalIntent.simpleAdapter == null)	// make sure we have an adapter..
								createAdapter();

							// Here the index is a row of the simple sheet, not a PairedList index.
							sd = (ShareableDevice)simpleAdapter.getItem(device);
							// A match is a discovered device not yet paired, which leads to the
							// pairing branch.
							shareDeviceToMatch = NearbyGlooDevices.findByDeviceName(sd.getDeviceName());
							webPairUrl = WebPairsList.getURLPathByName(sd.getDeviceName());
						} else {
							// short cut to direct sharing
							webPairUrl = WebPairsList.getURLPathByName(directShareName);
						}

						// A browser target needs a stored web-pair URL and at least one open long
						// poll. directShareName is passed as the target name and is null unless
						// this is a direct share.
						if (shareDeviceToMatch == null && webPairUrl != null && LongPollList.getLongPollListSize() > 0 ) {		// share with a browser that is long polling
							jsonIntent.setUsersIntent(usersIntent);   /* retains android.intent as ACTION_VIEW, VIEW_BECOMES_SEND etc..*/
							progress = progressDialogBuilder(this, "Air-Share", "Sharing..");
							ShareHandler handler = new ShareHandler(this);
							st = new BrowserShareThread(this, handler, directShareName, webPairUrl, jsonIntent, longPress);
							if (st != null) {
								ReceiveLocalIntent.pendingLongpress = longPress;
								ReceiveLocalIntent.pendingDevice = null;
								ReceiveLocalIntent.pendingQueryMatchingApps = false;
								ReceiveLocalIntent.pendingUserIntent = usersIntent;

								st.setProgressDialog(progress);
								st.start();

								if (mrm != null && mrm.isSafeToDestroy()) {
									mrm.destroy(this);
								}

								if (btm != null) {
									btm.stopDiscovery();
									btm.stopListening();
								}
							}
						} else if (shareDeviceToMatch == null && sd != null && sd.getType() == ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST) {

							// The cloned intent is retargeted at the cast activity with the device
							// name and long-press flag. The router is handed over and marked
							// unsafe to destroy so onDestroy keeps it. This activity then finishes
							// without using st.
							WebPairsList.init(this);
							originalIntent.setComponent(new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.chromecast.ChromeCastActivity"));
							originalIntent.putExtra("castDeviceName", sd.getDeviceName());
							originalIntent.putExtra("longPress", longPress);

							ChromeCastActivity.setMrm(mrm);
							startActivity(originalIntent);
							mrm.setSafeToDestroy(false);
							Toast.makeText(this, "Casting to " + sd.getDeviceName(), Toast.LENGTH_LONG).show();
							ReceiveLocalIntent.this.finish();

							return;
						} else if (shareDeviceToMatch == null && sd != null && sd.getType() == ShareableDevice.SHARABLE_DEVICE_TYPES.BLUETOOTH) {

							// Bluetooth discovery and listening stop before the transfer starts.
							if (btm == null)
								btm = BTDeviceManager.getInstance(this);

							btm.stopDiscovery();
							btm.stopListening();

							progress = progressDialogBuilder(this, "Air-Share", "Sharing file with bluetooth device. (Bluetooth is slow for large files)");

							jsonIntent.setUsersIntent(usersIntent);   // retains android.intent as ACTION_VIEW, VIEW_BECOMES_SEND etc..

							ShareHandler handler = new ShareHandler(this);
							st = new BTShareThread(this, handler, btm, sd, jsonIntent);
							if (st != null) {
								ReceiveLocalIntent.pendingLongpress = longPress;
								ReceiveLocalIntent.pendingDevice = null;
								ReceiveLocalIntent.pendingQueryMatchingApps = false;
								ReceiveLocalIntent.pendingUserIntent = usersIntent;
								st.setProgressDialog(progress);
								st.start();

								if (mrm != null && mrm.isSafeToDestroy()) {
									mrm.destroy(this);
								}
							}
						} else if (shareDeviceToMatch == null) {

							Toast.makeText(this, "Trouble retrieving details on device " + directShareName, Toast.LENGTH_LONG).show();
							return;
						} else {
							// The share is parked in the pending fields. When the device confirms
							// pairing, pairConfirmedCallBack starts it.
							ReceiveLocalIntent.pendingLongpress = longPress;
							ReceiveLocalIntent.pendingDevice = (GlooDevice) shareDeviceToMatch;
							ReceiveLocalIntent.pendingUserIntent = usersIntent;
							((GlooDevice) shareDeviceToMatch).setNotifyPairingConfirmationCallBack(this);  // pending details are kept statically for the pairing confirmation
							launchPairingRequest((GlooDevice) shareDeviceToMatch);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "Crud. " + e.toString(), Toast.LENGTH_LONG).show();
					}
			}

			return;
		}

		public void launchPairingRequest(GlooDevice shareDeviceToMatch) {

			// Needs a web server controller. If retrieval fails, the exception is only logged.
			Toast.makeText(this, "pairing to " + shareDeviceToMatch.getName(), Toast.LENGTH_LONG).show();

			if (webCtrl == null) {
				try {
					webCtrl = WebServerController.retrieveRunningInstance(ReceiveLocalIntent.this.getApplicationContext(), false);
				} catch (Exception e) {
					Log.printStackTrace(TAG, e);
				}
			}
			// pairing won't happen unless pairing is enabled
			webCtrl.setPairingEnabled(true);
			webCtrl.setPairingConfirmationEnabled(true);
			webCtrl.startWebServer();

			new GlooPairingTask(shareDeviceToMatch, ReceiveLocalIntent.this, "ZeroConf").execute(shareDeviceToMatch);
		}


	public void shareThreadCompletionCallBack(Message shareResult) {
		// Pulls the code, text and reason from the running thread. With no thread it reports -1
		// and "unknown error".
		if (st != null) {
			shareThreadCompletionCallBack(shareResult, st.getResultCode(), st.getResultText(), st.getReasonPhrase());
		}  else {
			shareThreadCompletionCallBack(shareResult, -1, "unknown error", "unknown error");
		}
	}

	/**
	 * Called when the sharing thread has finished.
	 *
	 * Result code indicates how the transaction went; 200 or 202 means success.
	 * @param shareResult message itself
	 * @param resultCode result code set by the sharing thread
	 * @param resultText response text from the remote device
	 * @param reasonPhrase reason phrase from the remote device
	 */
	public void shareThreadCompletionCallBack(Message shareResult, int resultCode, String resultText, String reasonPhrase) {

		// Order of work: result events, dismissing the progress dialog, and routing a matching-app
		// query reply to the child list, which returns without finishing. Otherwise the user gets
		// a toast for the code, a 403 starts re-pairing and returns, and a success launches the
		// remote app. Finally st is cleared and the activity finishes.
		String fileUri = "";
		PairedList.init(this);

		if (jsonIntent != null) {
			fileUri = jsonIntent.getFileUri();
		}

		// Two events go out per share. The first has the composed label, the second the raw
		// outgoing JSON, and both carry the JSON string's hashCode as "code" (-1 if unavailable)
		// so they can be joined. If a thread ran but remoteDev is null, neither this event nor the
		// one below fires.
		if (remoteDev != null && ReceiveLocalIntent.st != null && originalIntent != null) {

			String remoteDevOverLoaded = "null";
			long hashOfOutgoingIntentString = -1;
			try {
				String sIntent = ReceiveLocalIntent.st.getJSONIntent().getOutGoingJSONString();
				remoteDevOverLoaded = sIntent; // attach the gloo JSON intent string
				hashOfOutgoingIntentString = sIntent.hashCode();
			} catch(Exception e) {}

			MainActivity.fireEvent(this, "share_result", new BundleWrapper().putString("action", reasonPhrase).putString("label", originalIntent.toUri(0) + ",stream=" + fileUri + ",sz=" + st.getEntitySizePosted() + ",dev=" + remoteDev.getName() + ",src=" + this.callingActivity + ",dst=" + this.jsonIntent.getRemoteApp() + ",shareType=" + decipherShareType() +",msgWhat=" + shareResult.what)
							.putLong("code", hashOfOutgoingIntentString));

			MainActivity.fireEvent(this, "share_result", new BundleWrapper().putLong("code", hashOfOutgoingIntentString).putString("action", reasonPhrase).putString("label", remoteDevOverLoaded));

		} else if ( ReceiveLocalIntent.st == null || originalIntent == null ) {		// we haven't started sharing
			MainActivity.fireEvent(this, "share_result", new BundleWrapper().putString("action", "unknown").putString("label", this.callingActivity).putLong("code", shareResult.what));
		}

		try {
		// Exceptions while dismissing, for example when the window is already gone, are ignored.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();		// done.
		}
		} catch(Exception  e) {}


		// matching apps responses for advanced sharing, with error situations resolved here
		if (childUpdatePending == true &&  jsonIntent != null && jsonIntent.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY)) {

			if (resultCode == HttpURLConnection.HTTP_ACCEPTED) {					/* response has list of matching apps */
				updateListViewChildData(resultCode, resultText);
				return;
			}else if (resultCode == HttpURLConnection.HTTP_OK) {						/* remote app is too old for advanced sharing */
				Toast.makeText(this, "Remote Air-Share app needs to be updated for Advancing sharing. Try regular sharing or update the app.", Toast.LENGTH_LONG).show();
				updateListViewChildData(resultCode, "{ \"msg\":\" Update remote Air-Share app to latest version for advanced sharing or use regular sharing \" }");
				return;

			} else { /* catch-all error message */

				if (reasonPhrase == null)
					reasonPhrase = "A matching App was not found code=" + resultCode + ", msg=" + shareResult.what;

				// The reason is put into a JSON string literal, so backslashes become slashes,
				// double quotes become single quotes and line breaks become spaces. For example,
				// Bad "x" becomes {"msg":"Bad 'x'"}.
				String msg = reasonPhrase.replace("\\", "/");		// strip characters that would make bad json
				msg = msg.replace("\"", "\'");
				msg = msg.replace("\r", " ");
				msg = msg.replace("\n", " ");

				// These two codes get fixed messages instead of the remote's reason.
				if (resultCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
					msg = "Found remote device, but it's not receiving incoming shares.";
				}
				if (resultCode == SharingThread.CODE_REFUSED) {
					msg = "Remote Air-Share server not running or remote IP address has changed";
				}
				updateListViewChildData(resultCode, "{ \"msg\":\"" + msg + "\" }");
				return;
			}
		}

		
		// With or without the playlist flag, 200 shows the same text. Only 202 distinguishes a
		// queued item from a notification.
		if (resultCode == HttpURLConnection.HTTP_OK && addToPlayList == true) {
				Toast.makeText(this, "Air-Shared OK.", Toast.LENGTH_LONG).show();
		} else if (resultCode == HttpURLConnection.HTTP_OK) {
			Toast.makeText(this, "Air-Shared OK.", Toast.LENGTH_LONG).show();
		} else if (resultCode == HttpURLConnection.HTTP_ACCEPTED &&  addToPlayList == true) {
			Toast.makeText(this, "Air-Shared accepted. Item Queued.", Toast.LENGTH_LONG).show();
		} else if (resultCode == HttpURLConnection.HTTP_ACCEPTED) {
			Toast.makeText(this, "Air-Share accepted. Queued as notification.", Toast.LENGTH_LONG).show();
		} else if (resultCode == SharingThread.CODE_REFUSED) {
			Toast.makeText(this, "Remote Air-Share server not running or remote IP address has changed.", Toast.LENGTH_LONG).show();
		} else if (resultCode == HttpStatus.SC_LOCKED) {
				Toast.makeText(this, "Security settings on destination device will not allow Air-Share to install unknown source APKs.", Toast.LENGTH_LONG).show();
		} else if (resultCode == SharingThread.CODE_BAD_FILE) {
			Toast.makeText(this, reasonPhrase, Toast.LENGTH_LONG).show();
		} else if (resultCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
			Toast.makeText(this, "Found remote device, but it's not receiving incoming shares.", Toast.LENGTH_LONG).show();
		} else if (resultCode == HttpURLConnection.HTTP_FORBIDDEN) {
			// The device is marked as waiting for pairing, stored in the nearby list and paired
			// again. The method returns before st is cleared or the activity finishes, so the
			// pairing confirmation can resend.
			Toast.makeText(this, "No longer paired. Attempting to re-pair.", Toast.LENGTH_LONG).show();
			pendingDevice.setPairPending(true);			 // flag as no longer paired
			NearbyGlooDevices.addReplace(pendingDevice);
			launchPairingRequest(pendingDevice);
			return;
		} else if (resultCode == HttpURLConnection.HTTP_INTERNAL_ERROR && reasonPhrase != null &&
		(reasonPhrase.contains("is not a constant in com.prirotra.gloo.ReceiveLocalIntent$") ||
		 reasonPhrase.contains("No enum constant com.prirotra.gloo.ReceiveLocalIntent.INTENT.")
		)) {
			Toast.makeText(this, "Remote device Air-Share app needs updating to latest level. (New feature unsupported in older version of app.)", Toast.LENGTH_LONG).show();
			Log.d(TAG, " result code = " + resultCode + ", reason phrase=" + reasonPhrase);
		} else {

			// A failed shortcut auto-share turns auto sharing off in the running server and in the
			// saved "autoSharing" preference.
			if (apiCall == true && autoShare == true) {
				// turn off auto sharing after a failed shortcut share

				try {
					WebServerController.retrieveRunningInstance(this.getApplicationContext(),  false).stopAutoSharing();
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("autoSharing", false);
					editor.commit();
				} catch(Exception e) {e.printStackTrace(); }
			}


			Toast.makeText(this, "Air-Sharing Failed.  code: " + resultCode + ", reason :" + reasonPhrase, Toast.LENGTH_LONG).show();
			Log.d(TAG, " result code = " + resultCode + ", reason phrase=" + reasonPhrase);
		}

		// Codes 200 to 202 inclusive, including 201, count as success.
		if (resultCode >= HttpURLConnection.HTTP_OK && resultCode <= HttpURLConnection.HTTP_ACCEPTED) {

			if (jsonIntent != null && jsonIntent.isVoiceCategory == true)
				Log.d(TAG, "completed voice command");

			// remoteDev.getRemote() is used as a package name. launchRemoteControlApp ignores null
			// and logs when it is not installed.
			if (remoteDev != null) {		// launch the remote control app for the device, if installed
				launchRemoteControlApp(getApplicationContext(), remoteDev.getRemote());
			}
		}

		// Reached for every outcome except a QUERY reply and a 403 re-pair, both of which returned
		// earlier.
		ReceiveLocalIntent.st = null;		// flag available to share again

		this.finish();
	}

	private String decipherShareType() {

		// The first match wins. For example, a shortcut with autoShare set reports "autoShare"
		// even when it is also a direct share. Bluetooth is recognised by the thread's class.
		if (autoShare == true && apiCall == true)
			return "autoShare";
		else if (apiCall == true && directShare == true)
			return "directShare";
		else if (apiCall == true)
			return "shortCutChare";
		else if (advancedSharing == true)
			return "advShare";
		else if (st != null && st instanceof BTShareThread)
			return "BTShare";
		else
			return "vanillaShare";
	}


	/**
	 * launchRemoteControlApp() launches the app with the given package name, if it is installed
	 * @param ctx
	 * @param mediaApp package name of the app
	 */
	public static void launchRemoteControlApp(Context ctx, String mediaApp) {

		// A null package is ignored.
		if (mediaApp == null)
			return;

        final PackageManager pm = ctx.getPackageManager();

		Intent mediaLaunch = null;
		try {
			if (mediaApp != null) {
				// getLaunchIntentForPackage returns null when the package is absent or has no
				// launchable activity. That case is turned into NameNotFoundException and logged
				// instead of starting anything.
				mediaLaunch = pm.getLaunchIntentForPackage(mediaApp);
			}

			if (mediaLaunch == null)
				throw new PackageManager.NameNotFoundException();
			else {
				mediaLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
				ctx.startActivity(mediaLaunch);
			}
		} catch(PackageManager.NameNotFoundException e) {
			Log.d("REMOTE", "remote control app package named :" + mediaApp + ": not found local. " + e.toString());
		}
	}

	
	public void display(String txt) {

		// Text is appended only when both views exist, and the scroll to the bottom is delayed 500
		// ms so it runs after the new text is laid out.
		if ( this.console != null & this.scroller != null) {		/* can be null for apiCall sharing */
			this.console.append(txt);

			this.scroller.postDelayed(new Runnable() {
				@Override
				public void run() {
					scroller.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 500);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// In advanced mode the open group is collapsed first, since its app list was fetched for
		// the previous mode.
		if (ReceiveLocalIntent.advancedDeviceList != null && advancedSharing == true )
			advancedDeviceList.collapseGroup(lastGroupChosen);

		switch(checkedId) {
		case R.id.rb_send_intent:
			// The checked button maps to the mode, and any other id changes nothing.
			setIntentMode(SEND_MODE);
			break;
		case R.id.rb_view_intent:
			setIntentMode(VIEW_MODE);
			break;
		}
		
	}

	private void setIntentMode(int mode) {

		// persist the most recently set mode
		ReceiveLocalIntent.mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
		// Saved before the field changes, so populateTheForm restores the same mode next time.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("intentMode", mode);
		editor.commit();


		this.intentMode = mode;
	}


	/**
	 * Records whether this device's server is receiving shares.
	 * @param serverRunning
	 */
	static boolean isServerRunning;
	/**
	 * Read by filterBadIntents when the target is the loop-back entry.
	 */
	public static void callBackServerIsRunning(boolean serverRunning) {

		isServerRunning = serverRunning;
		return;
	}

	
	// this is long-press
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press starts a queued share (longPress true) unless it came from a fling.
		// Returning true consumes the event so no simple click follows.
		Log.d(TAG, "onLongClick");
		if (isFlinging == false) {
			beginSharingProcess(true,  position, false, null, null);
		}
		isFlinging = false;
		return true;
	}

	// this is simple click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d(TAG, "onItemClick pos=" + position);

			// mDNS querying stops before the share so discovery does not compete with the
			// transfer.
			MCastServerController gmscon = MCastServerController.retrieveInstance(this);
			// shutdown multicast DNS querying (it's power hungry)
			if (gmscon != null && gmscon.isQuerying() == true)
				gmscon.stopQuerying();

		// position is the sheet row. The playlist add command is attached only while the checkbox
		// is on.
		beginSharingProcess(false, position, false, null, addToPlayList == true ? PlayList.ADD_CMD : null); // simple click for "add to play list" checkbox
	}

	@Override
	public void onGroupExpand(int groupPosition) {

		// Expanding a group sends a QUERY to that device. The previous group is collapsed,
		// children are marked invalid until the reply arrives, and childUpdatePending blocks
		// further expands meanwhile.
		Log.d(TAG, "onGroupExpand");

		/* ensure user can't kick-off multiple queries */
		if (childUpdatePending == true)
			return;

		advancedDeviceList.collapseGroup(lastGroupChosen);
		childrenAreValid = false;
		lastGroupChosen = groupPosition;
		beginSharingProcess(false, groupPosition, true, null, null);
		childUpdatePending = true;
		return;
	}

	private void updateListViewChildData(int resultCode, String msg) {

		// Children stay invalid for error replies, so their rows cannot start a share.
		childrenAreValid = false;

		try {


			// A non-202 code must carry {"msg": ...}, which becomes one display row {"app": msg}
			// under the chosen group. A 202 must carry an "appList" array.
			JSONObject textObj = new JSONObject(msg);
			if (resultCode != HttpURLConnection.HTTP_ACCEPTED ) {

				String errMsg = textObj.getString("msg");

				ArrayList<JSONObject> loadingBar = new ArrayList<JSONObject>();
				try {
					// errMsg goes into a JSON literal. If it still fails to parse, the row list
					// stays empty and the group shows no children.
					JSONObject jo = new JSONObject("{ \"app\":\"" + errMsg + "\"}");

					loadingBar.add(jo);
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
				advancedDeviceList.collapseGroup(lastGroupChosen);

				// If onPause has already dropped the adapter, the reply is discarded.
				if (advancedAdapter != null && advancedAdapter.getGroup(lastGroupChosen) != null) {
					hmListOfMatchingApps.put(advancedAdapter.getGroup(lastGroupChosen), loadingBar);
					advancedAdapter = new ExpandableShareableDeviceAdapter(this, advancedAdapter.getGroupList(), hmListOfMatchingApps);
				} else {
					return;
				}
				advancedDeviceList.expandGroup(lastGroupChosen);	// expand before setting the layout params

				ViewGroup.LayoutParams params = advancedDeviceList.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				advancedDeviceList.setLayoutParams(params);

				childUpdatePending = false;
				advancedDeviceList.invalidate();
			} else {

				// A missing "appList" throws JSONException, and the catch below clears the pending
				// flag so the user can expand again.
				JSONArray arrOfMatchingApps = textObj.getJSONArray("appList");

				advancedDeviceList.setAdapter((ExpandableShareableDeviceAdapter) updateAdvancedAdapter(lastGroupChosen, arrOfMatchingApps));
				advancedDeviceList.expandGroup(lastGroupChosen);
				// Both flags change only after the new adapter is set and the group expanded, so a
				// click can't reach stale children.
				childUpdatePending = false;
				childrenAreValid = true;
				ViewGroup.LayoutParams params = advancedDeviceList.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				advancedDeviceList.setLayoutParams(params);

				advancedDeviceList.invalidate();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			childUpdatePending = false;
		}


	}

	//  user clicks item in expandable list
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
			long id) {
		
	    Log.d(TAG, "onChildClick");

		// Only real app rows start a share, sending the group's device the chosen app's JSON.
		// Placeholder and error rows return false.
		if (advancedSharing == true && childrenAreValid ==true && advancedAdapter != null) {
				JSONObject childPicked = advancedAdapter.getChild(groupPosition, childPosition);
					beginSharingProcess(false, groupPosition, false, childPicked, null);
				return true;
		}
	    return false;
	}
	
	/**
	 *	Sets the list's layout height to wrap its contents.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// With no adapter nothing changes. Otherwise the height is set to WRAP_CONTENT and a new
		// layout is requested; the children are not measured.
		if (listView.getAdapter() == null) return;
			ViewGroup.LayoutParams params = listView.getLayoutParams();

	        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			listView.setLayoutParams(params);

	        listView.requestLayout();
	    }

	
	public void onClickPauseIntent(View view) {
	}

	public void callBackUpdateSimpleAdapter() {

		// Called from background work such as pings and mDNS results, so the adapter swap is
		// posted to the UI thread. The scroll position is saved and restored, and clicks are
		// blocked while the adapter is swapped.
		Log.d(TAG, "1 updating adapter....");

		if (advancedSharing == false && simpleAdapter != null) {

			if (simpleAdapter != null) {

				runOnUiThread(new Runnable() {
					public void run() {
						try {

							Log.d(TAG, "2 updating adapter....current device count=" + simpleAdapter.getCount());

							Parcelable state = simpleDeviceList.onSaveInstanceState();	//save the position states

							simpleDeviceList.setEnabled(false);                            // block clicks while updating the list

							simpleAdapter = new ShareableDeviceAdapter(ReceiveLocalIntent.this, SharableDeviceActiveList.getMatchingDeviceList(getIntent().getType()));
							simpleDeviceList.setAdapter(simpleAdapter);

							simpleDeviceList.onRestoreInstanceState(state);			//restore the position states

							// The height is recalculated only when the adapter reports recent
							// changes.
							if (simpleAdapter.getResetRecentChanges() == true)
								setListViewHeightBasedOnChildren(ReceiveLocalIntent.simpleDeviceList);
							simpleDeviceList.invalidate();
							simpleDeviceList.setEnabled(true); 						// signals done.
							Log.d(TAG, "updated list adapter with new/changed sharable devices\n number devices=" + simpleAdapter.getCount());

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}


	public void searchResults(String[] nameList) {

		// The names passed in are not used. The list is rebuilt from the active device list.
		if (advancedSharing == false && simpleAdapter != null) {
			callBackUpdateSimpleAdapter();
		}
	}

	// opens the pairing section of the main activity
	public void onClickNewPairing(View view) {

			// The pairing section opens on top and this activity stays, so onResume reloads the
			// pairs on return.
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			mainActivityIntent.putExtra("navToSection", MainActivity.SECT_PAIRING);
			startActivity(mainActivityIntent);

			return;
	}

}
