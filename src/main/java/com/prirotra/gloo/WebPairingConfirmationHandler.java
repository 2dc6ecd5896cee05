/*
 * Handles a pairing confirmation sent by a remote device. It looks up a pending device by the
 * caller's IP address, falling back to the canonical host name. If a device is found, it clears
 * the pending flag and stores the device in PairedList, then resets the nearby-devices list. It
 * also saves an approval message in static state and passes that message to the device's callback.
 * If no pending device is found, it only logs and returns, leaving the response untouched.
 */
package com.prirotra.gloo;

import android.app.NotificationManager;
import android.content.Context;

import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class WebPairingConfirmationHandler implements HttpRequestHandler {

	private Context context = null;
	/**
	 * Static, so the last approval message is shared by all instances and readable through
	 * getRecentMsg. It stays empty until the first confirmation.
	 */
	private static String recentMsg = "";
    private String TAG = "PairConfirmHandler";
    
	public WebPairingConfirmationHandler(Context ctx, NotificationManager nm) {
		context = ctx;
	}
	
	@Override 
	public void handle(HttpRequest req, HttpResponse resp, HttpContext hContext)
			throws HttpException, IOException {

		HttpInetConnection conn = (HttpInetConnection) hContext.getAttribute("http.connection");
		InetAddress inetAddr = conn.getRemoteAddress(); 
		 
		Log.d(TAG, "\n\nreceived PAIR CONFIRMATION: " + req.getRequestLine() + ", from IP " + inetAddr.getHostAddress());
		PairedList.init(context);
		
		GlooDevice tmpDevice = NearbyGlooDevices.findPairPendingDeviceByIp(inetAddr.getHostAddress());
		
		// The canonical host name may trigger a reverse DNS lookup. It is only tried after the
		// address string fails to match.
		if (tmpDevice == null)
			tmpDevice = NearbyGlooDevices.findPairPendingDeviceByIp(inetAddr.getCanonicalHostName());
	
		if (tmpDevice == null) { 
			Log.d(TAG, "confirm recevied but could find pending device; maybe already confirmed?");
		
			// Only logs the first nearby device for diagnosis; nothing is stored or changed on
			// this path.
			if (NearbyGlooDevices.getListOfDevices() != null && NearbyGlooDevices.getListOfDevices().length > 0) {
				Log.d(TAG, "0 : " + NearbyGlooDevices.getListOfDevices()[0]);
				tmpDevice  = NearbyGlooDevices.findByDeviceName(NearbyGlooDevices.getListOfDevices()[0]);
				if (tmpDevice != null)
					Log.d(TAG, tmpDevice.toJSON());
			}
						
			return;
		}
		
		//update confirmation and callback
		tmpDevice.setPairPending(false);
		// The pending flag is cleared before storing, so the saved entry is recorded as confirmed.
		PairedList.addReplace(tmpDevice);
		
		// The nearby list is reset only after the device has been saved to PairedList, since
		// tmpDevice came from that list.
		NearbyGlooDevices.reset();
	
		recentMsg = "Pairing request approved by " + tmpDevice.getName() + ".";
		
		if (tmpDevice.getNotifyPairingConfirmationCallBack() != null)
			tmpDevice.getNotifyPairingConfirmationCallBack().pairConfirmedCallBack(tmpDevice, recentMsg);
	}

	public static String getRecentMsg() {
		return recentMsg;
	}

}
