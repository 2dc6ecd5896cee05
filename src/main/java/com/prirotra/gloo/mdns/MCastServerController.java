/*
 * Runs one background multicast discovery thread at a time. The thread either makes this device
 * visible on the local network (listening) or searches for other devices (querying).
 * retrieveInstance hands out one shared controller. startListening and startQuerying ask any
 * previous thread to stop, then start an MCastListenerThread whose handler points back here. The
 * thread reports through foundDeviceCallBack and mcastListenerThreadComplete. The flags
 * isListening and isQuerying, the mcastThread reference and the thread class's static run mode are
 * read and changed by every start and stop path. A search can also be added to a running permanent
 * listener just by switching that static mode.
 */
package com.prirotra.gloo.mdns;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import com.prirotra.gloo.CommsUtil;
import com.prirotra.gloo.NearbyGlooDevices;
import com.prirotra.gloo.PairingSearchActivity;
import com.prirotra.gloo.ReceiveLocalIntent;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.debug.Log;

public class MCastServerController {
	private static String TAG = "mCastServerCtrlr";
    Context parent;
    private boolean isListening = false;
    MCastListenerThread mcastThread = null;
    private boolean isQuerying = false;
    /**
     * Only one pairing activity is held; registering another replaces it. It receives search
     * results and the search-complete call.
     */
    PairingSearchActivity pairingActivity = null; //for callbacks
    ReceiveLocalIntent receiveActivity = null; //for intent callbacks
    boolean masterDeviceListCallback = false;
    /**
     * Cleared by onDestroy, so the next retrieveInstance call builds a new controller around the
     * context it is given.
     */
    volatile static MCastServerController runningInstance ;

    /**
     * Mode handed to the next thread that startListening creates. stopListening puts it back to
     * the plain visible listener.
     */
    volatile int runMode =  MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER;

    /**
     * Returns the singleton instance of MCastServerController,
     * creating it on first use.
     * 
     * @param ctxt The calling context
     * @return a reference to the populated singleton object.
     */
    public static synchronized MCastServerController retrieveInstance(Context ctxt) {
    	Log.d(TAG, "multi castcontroller retrieve instance");

    	synchronized(MCastServerController.class) {
    		if (runningInstance == null) {
    			Log.d(TAG, "multi cast contoller no prev instance. call constructor.");
        		runningInstance = new MCastServerController(ctxt);
        	}
    	}
		Log.d(TAG, " active thread object=" + runningInstance.mcastThread + ", Listen=" + runningInstance.isListening + ",Query=" + runningInstance.isQuerying + ", runMode=" +
				runningInstance.runMode );
    	return runningInstance;
    }

    /**
     * Stops querying before listening, then drops the thread reference and the shared instance.
     */
    public void onDestroy() {
    	if (isQuerying) { stopQuerying(); }
    	if (isListening) { stopListening(); }
    	mcastThread = null;
    	runningInstance = null;
    }
    

    /**
     * Always stores the mode for the next start. It is pushed into the thread class's static mode
     * only when a thread object exists, which changes the running listener in place.
     */
    public void setRunMode( int runMode ) {
       this.runMode = runMode;
        if ( mcastThread != null ) {
            MCastListenerThread.setRunMode( runMode );
        }
    }

    public boolean isListening() {
    	return isListening;
    }
    
    public MCastServerController( Context ctxt ) {
    	parent = ctxt;
    }
    
    public boolean startListening() {


        Log.d(TAG, "start Listening");
        // Counts as running only when the flag is set and the thread object exists and has not
        // reached TERMINATED. A thread that died without reporting back is therefore replaced.
        if (isListening && mcastThread != null && mcastThread.getState() != Thread.State.TERMINATED ) {
            return true; // already running - do nothing. 
        }
        // start listening
    	try {
    		// is wifi direct connected?

    		if ( CommsUtil.isWifiDirectConnected() ) {
    			isListening = false;
        		return false; // we only communicate on local subnet/ip
    		}
    		if (!CommsUtil.isWifiConnected(parent) && !CommsUtil.isEthernetConnected(parent)) {
    			isListening = false;
    			return false;
    		}
    		// The old thread is asked to stop before its replacement starts, so that two listeners
    		// do not both answer on the network.
    		if (mcastThread != null) {
    			mcastThread.requestStopThread();
    		}
    		MCastListenerHandler lh = new MCastListenerHandler( this );
    		Log.d(TAG, " new thread creation ");
    		mcastThread = new MCastListenerThread(this,parent, lh, runMode);
    		mcastThread.start();
            // A toast is shown only when the context is an Activity that has window focus; a
            // service or a background activity gets none.
            if ( parent instanceof Activity && ((Activity)parent).hasWindowFocus() ) {
    		    Toast.makeText(parent, "Air-Share - this device is now visible on network..", Toast.LENGTH_LONG).show();
            }
    		Log.d(TAG, "multi cast thread started");
    	}
    	catch (Exception ex ) {
    		Log.printStackTrace(TAG, ex);
    		isListening = false;
    		return false;
    	}
    	isListening = true;
    	return true;
    }
    
    /**
     * Tells the listening thread to stop
     */
    public boolean stopListening() {
        Log.d(TAG, "stop Listening");
        // Reset so that a later startListening uses the default visible mode unless setRunMode is
        // called again.
        runMode = MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER;
        if ( mcastThread != null ) {
    		// With no thread object, the flags are left as they are and false is returned.
    		isListening = false;
    		mcastThread.requestStopThread();
            mcastThread=null;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Callback from listener thread on completion (normal or other)
     * @param messageWhat code for how thread exited
     */
    public void mcastListenerThreadComplete( int messageWhat ) {
    	Log.d(TAG, " mcast thread has completed and handler returns = " + messageWhat);
        boolean alreadyFocused = parent instanceof Activity && ((Activity) parent).hasWindowFocus();

        if (messageWhat == MCastListenerThread.WHAT_LISTENER_NET_CONNECTIONS_NOT_FOUND && alreadyFocused) {
    		Toast.makeText(parent, "Wifi network search failed. Is your Wifi/Ethernet on?", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_STACKOVERFLOW_ON_DNS_PKT && alreadyFocused) {
    		Toast.makeText(parent, "Running low on memory - stopped searching", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_LISTENER_NET_INTERFACE_DOES_NOT_SUPPORT_MULTICAST && alreadyFocused) {
    		Toast.makeText(parent, "Your device does not support Network Discovery (Zeroconf/mDNS).\n Try using QR Code Pairing instead.", Toast.LENGTH_LONG).show();
    	} 
    	else if (isQuerying && alreadyFocused && messageWhat != MCastListenerThread.WHAT_LISTENER_WIFI_NETWWORK_CHANGE) {
    		Toast.makeText(parent, "Search for Devices completed", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_LISTENER_NORMAL_SHUTDOWN && alreadyFocused) {
    		Toast.makeText(parent, "Air-Share - this device no longer visible.", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_LISTENER_TOOMANY_EXCEPTIONS_SHUTDOWN && alreadyFocused) {
    		Toast.makeText(parent, "MultiCast throwing Exceptions. Try QR Code Pairing instead.", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_SOCKET_CLOSED_OR_RESET && alreadyFocused) {
    		Toast.makeText(parent, "Multicast socket was closed or reset. Try QR Code Pairing instead.", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_NO_IPV4_ADDRESSES && alreadyFocused) {
    		Toast.makeText(parent, "IP ver 4 multicast rejected. Are you running IPv6 only network?", Toast.LENGTH_LONG).show();
    	}
    	else if (messageWhat == MCastListenerThread.WHAT_MAX_WIFI_LOCKS && alreadyFocused) {
    		Toast.makeText(parent, "Maximum Wifi Locks Exceeded. Cannot do multicast search", Toast.LENGTH_LONG).show();
    	}
    	else if ( messageWhat == MCastListenerThread.WHAT_LISTENER_WIFI_NETWWORK_CHANGE ) {
			if ( alreadyFocused) {
				Toast.makeText(parent, "Your Wifi network has changed - restarting network discovery", Toast.LENGTH_LONG).show();
			}
    		// On a network change the query is restarted in preference to the listener. The early
    		// return keeps both flags and skips searchComplete.
    		if ( isQuerying ) {
    			startQuerying( true );
    		}
    		else if ( isListening ) {
    			startListening();
    		}
    		return;
    	}
    	// The pairing activity hears of completion only when a query was active. Every exit below
    	// clears both flags, so callers must start again themselves.
    	if (isQuerying && pairingActivity != null ) {
    		
    		pairingActivity.searchComplete();
    	}

    	// set to FALSE if runnable has exited for any reason. client will have opportunity to restart if desired. 
    	isQuerying = false;
    	isListening = false;
    	mcastThread = null;
    	
    }

    /**
     * Whether query is still in progress; false if query has not been 
     * started or is over;
     */
	public boolean isQuerying() {
		return isQuerying;
	}

    /**
     * Triggers an network query for known schemas
     */
    public boolean startQuerying(boolean toastOnStart) {
        Log.d(TAG, "start Querying");
        try {
            if (isListening
                    && mcastThread != null && mcastThread.getState() != Thread.State.TERMINATED
                    && (MCastListenerThread.getRunMode() == MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER
                    || MCastListenerThread.getRunMode() == MCastListenerThread.RUN_PERMLISTENER_PLUS_SEARCH)) {
                // add the search to the existing permanent listener - mark as RUN_PERMLISTENER_PLUS_SEARCH
                MCastListenerThread.setRunMode(MCastListenerThread.RUN_PERMLISTENER_PLUS_SEARCH);
                isQuerying = true;
                return true;
            }
            if (!isListening && mcastThread != null) {
                Log.d(TAG, " not listening but thread object still hanging around ");
            }
            if (mcastThread != null) {
                mcastThread.requestStopThread();
            }
            if (toastOnStart && parent instanceof Activity && ((Activity) parent).hasWindowFocus()) {
                Toast.makeText(parent, "Searching network for devices..", Toast.LENGTH_LONG).show();
            }
            MCastListenerHandler lh = new MCastListenerHandler(this);
            Log.d(TAG, " new thread creation ");
            mcastThread = new MCastListenerThread(this, parent, lh, MCastListenerThread.RUN_SEARCH_FOR_DEVICES_QUERY);
            mcastThread.start();
        } catch (Exception ex) {
            Log.printStackTrace(TAG, ex);
            isQuerying = false;
            return false;
        }
        isQuerying = true;
        return true;
    }
    
    /**
     * Callback method for when new devices are discovered on the network.
     * Passes the current device list on to the registered activities.
     */
	public void foundDeviceCallBack(Message msg ) {
		if ( pairingActivity != null ) {
			pairingActivity.searchResults( NearbyGlooDevices.iterator() );
		}
		if ( receiveActivity != null ) {
			receiveActivity.searchResults( NearbyGlooDevices.getListOfDevices());
		}
		SharableDeviceActiveList.searchResults( NearbyGlooDevices.getListOfDevices());
	}

	public void registerSearchActivityCallBack(PairingSearchActivity act) {
		pairingActivity = act;
	}
	public void registerReceiveLocalIntentCallBack(ReceiveLocalIntent act) {
		receiveActivity = act;
	}

	/**
	 * Accepts Wi-Fi, Ethernet or Wi-Fi Direct. It acts only while a query thread exists, clearing
	 * the discovered-device list before the thread's kick so that results are rebuilt, and returns
	 * the thread's answer.
	 */
	public boolean giveItAKick() {
		if ( ! (CommsUtil.isWifiConnected(parent) || CommsUtil.isEthernetConnected(parent) || CommsUtil.isWifiDirectConnected() ) ) {
			return false;
		}
		if ( isQuerying && mcastThread != null ) {
			NearbyGlooDevices.reset();// clears list of discovered devices
			return MCastListenerThread.giveItAKick();
		}
		return false;
	}
	
	/**
	 * Tells the listening/query thread to stop
	 */
	public boolean stopQuerying() {
		Log.d(TAG, "request stop Querying; status=" + isQuerying + ", thread object is "  + mcastThread);
		if ( isQuerying && mcastThread != null ) {
			// let the permanent listener keep running after the search
			if ( MCastListenerThread.getRunMode() == MCastListenerThread.RUN_SEARCH_FOR_DEVICES_QUERY ) {
                mcastThread.requestStopThread();

			}
			else if ( MCastListenerThread.getRunMode() == MCastListenerThread.RUN_PERMLISTENER_PLUS_SEARCH ) {
				MCastListenerThread.setRunMode(MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER);
			}

			isQuerying = false;
			return true;
		}
		return false;
	}
}
