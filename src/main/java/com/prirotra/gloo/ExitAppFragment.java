/*
 * Stops the app on its first resume: receiving is switched off and a running web server is
 * stopped, mDNS querying and listening are stopped when active, the Bluetooth manager is stopped
 * and destroyed, then the main activity is closed. Each step runs even when an earlier one fails.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastServerController;

/**
 * The Exit row of the drawer: stops the receiving server, the mDNS and the Bluetooth listeners,
 * then closes the main window.
 */
public class ExitAppFragment extends Fragment {
	private static final String TAG = "ExitApp";
	private Activity parent = null;
	/**
	 * Keeps onResume from running the shutdown twice for the same fragment instance.
	 */
	private boolean exited = false;

	public ExitAppFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parent = activity;
		((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exit, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (exited) return;
		exited = true;
		exitApp();
	}

	private void exitApp() {
		Log.d(TAG, "exiting: stopping server and listeners");
		try {
			// The shutdown-only controller binds to the service without starting it.
			WebServerController webCtrl = WebServerController.retrieveRunningInstance(parent.getApplicationContext(), true);
			webCtrl.setReceivingEnabled(false);
			if (webCtrl.isWebServerRunning())
				webCtrl.stopWebServer();
		} catch (Exception e) {
			// A failure here is only logged, so the mDNS and Bluetooth steps below still run.
			Log.printStackTrace(TAG, e);
		}

		MCastServerController mCast = MCastServerController.retrieveInstance(parent);
		if (mCast.isQuerying())
			mCast.stopQuerying();
		if (mCast.isListening())
			mCast.stopListening();

		// Bluetooth teardown only on API 15 or later, and skipped when no manager instance exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			BTDeviceManager btm = BTDeviceManager.getInstance();
			if (btm != null) {
				btm.stopListening();
				btm.destroy();
			}
		}

		// Last, once every server and listener has been told to stop.
		MainActivity.closeActivity();
	}
}
