/*
 * Handles an incoming HTTP pairing request from a remote device. It reads the caller's address
 * from the connection and takes name, gloomDNSTxt and pairMethod from the query string. From these
 * it builds a GlooDevice and passes it as JSON to PairingReceiptActivity, both through a
 * notification and by starting the activity directly. When the server is marked as bound to the
 * wildcard address, the request also triggers a network-info refresh and a server restart. The
 * response is 200 when the main block completes, and 500 with the exception message as reason
 * phrase when any step in it throws.
 */
package com.prirotra.gloo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

//
// HTTP request handler. Parses Device details from request and initiates Receipt Dialog Activity to
// elicit PAIR or REJECT user response. 
//
public class WebPairingHandler implements HttpRequestHandler  {
	/**
	 * Context used to build the intent, reach the notification service and start the activity.
	 */
	private Context appContext = null;
	private String TAG = "PairingHandler";

	/**
	 * Only the context is kept; the notification manager is fetched from the context again on each
	 * request.
	 */
	public WebPairingHandler(Context c, NotificationManager n)  {
		appContext = c;
		
		return;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

	    // The connection comes from the execution context so that both the remote and the local
	    // addresses are available; the cast requires an internet connection.
	    HttpInetConnection conn = (HttpInetConnection) context
	            .getAttribute(ExecutionContext.HTTP_CONNECTION);
	    InetAddress tmpInet = conn.getRemoteAddress();

	    Log.d(TAG,"\n\nreceived pairing request: " + request.getRequestLine() + ", from IP " + tmpInet.getHostAddress() + ", local IP=" + conn.getLocalAddress().getHostAddress());
	    
	    // The flag is cleared only after notifyNetworkChange returns normally, so a failure there
	    // leaves it set and the next request tries again.
	    if (WebServer.isBoundToWildcard) {
			Log.d(TAG,">>>>>>>>>>>>>>>> wifi chg detected; updating network info.. new IP=" + conn.getLocalAddress().getHostAddress());
	    	try {
				WifiSettingsFragment.notifyNetworkChange(appContext);
		    	WebServer.isBoundToWildcard = false;
		    	WebServer.setTriggerRestart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	    
	    Intent serviceIntent = new Intent(appContext, PairingReceiptActivity.class);
	    
	    try {
	    	
			// Example: the URI "/pair?name=Tab&pairMethod=QR" yields name "Tab" and pairMethod
			// "QR", while tmpTxt stays null. Names match case-insensitively, and a repeated
			// parameter keeps its last value.
			URI tmpUri = new URI(request.getRequestLine().getUri());
			List <NameValuePair> params =
			URLEncodedUtils.parse(tmpUri, "UTF-8");
			Iterator <NameValuePair>iter = params.iterator();
			String name = null;
			String pairMethod = "ZeroConf"; // if not detected; must have been zeroConf
			String tmpTxt = null;
			 
			while (iter.hasNext()){
				NameValuePair p = iter.next();
				Log.d(TAG,p.getName() + " : " + p.getValue());
				if (p.getName().equalsIgnoreCase("name"))
					name = p.getValue();
				if (p.getName().equalsIgnoreCase("gloomDNSTxt"))
					tmpTxt = p.getValue();
				if (p.getName().equalsIgnoreCase("pairMethod")) 
					pairMethod = p.getValue();
				
			}
			
			// For Wi-Fi Direct addresses the numeric address replaces the host name that
			// getHostName would return.
			String tmpHostNameStr = tmpInet.getHostName();
			if (CommsUtil.addrIsWifiDirect)
				tmpHostNameStr = tmpInet.getHostAddress();
			
			// The device records the local port on which this request arrived.
			GlooDevice tmpDevice = new GlooDevice(name, tmpInet.getHostAddress(), tmpHostNameStr, conn.getLocalPort(), false, tmpTxt);	 
			 
			Log.d(TAG,"WebPairingHandler pairing request ------ name=" + name + "IP=" + tmpInet.getHostAddress() + ", mDNStxt=" + tmpTxt);
			 
			serviceIntent.putExtra("GlooDevice", tmpDevice.toJSON());
			serviceIntent.putExtra("pairMethod", pairMethod);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			
			 NotificationManager mNotificationManager;
			 
			 mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			 

				// Notification channels exist only from Android O, and a channel must be
				// registered before a notification is posted to it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mNotificationManager.createNotificationChannel(HTTPService.getNotificationChannel(false));
				}
				
				Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 

				// The same number serves as request code and notification id, so a newer request
				// replaces the shown notification. FLAG_UPDATE_CURRENT puts the new extras into
				// the existing PendingIntent, and FLAG_ONE_SHOT lets it fire once.
				PendingIntent activity = PendingIntent.getActivity(appContext, 666, serviceIntent , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder build = new NotificationCompat.Builder(appContext, HTTPService.CHANNEL_ID).setSmallIcon(R.drawable.air_share).setContentTitle("Air-Share").setContentText("Pairing Request from " + name).setContentIntent(activity).setExtras(serviceIntent.getExtras()).setAutoCancel(true).setSound(defaultSoundUri);
				
				
				mNotificationManager.notify(666 , build.build());
			 
			 
			// The dialog is opened directly as well as through the notification; the NEW_TASK flag
			// set above is required to start an activity from a non-activity context.
			appContext.startActivity(serviceIntent);
			
			response.setStatusCode(HttpStatus.SC_OK); 
			
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase(e.getLocalizedMessage());
		}
	}

}
