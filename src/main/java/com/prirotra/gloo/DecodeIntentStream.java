/*
 * Receives a multipart HTTP upload whose first part is a JSON description of an Android intent,
 * optionally followed by a file or thumbnail part, and acts on it on this device.
 * decodeMultipartIntentStream reads the parts in order, saves any file part into the public
 * Downloads directory, then gives the JSON and the local path to JSONIntent to build an Intent.
 * Depending on a preference, screen, lock and overlay state and the suggested action, the intent
 * is launched, queued as a notification or TV recommendation, or answered with a JSON list of
 * matching apps. The outcome is left in msg and code, which the caller reads through getMsg and
 * getCode after the call.
 */
package com.prirotra.gloo;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class DecodeIntentStream {
	String TAG = "DecodeIntentStream";
	Context context;
	/**
	 * Decides whether a web_share event is fired and is handed on to playlist handling.
	 */
	WebServer.SHARE_TYPE shareType;
	String userAgent = "unknown";
	/**
	 * Default success text, overwritten by each failure, queue or query path; text is set to the
	 * same value at every assignment, and only msg is returned by getMsg.
	 */
	String msg = "Air-Share Complete.";
	String text = "Air-Share Complete.";
	/**
	 * HTTP status for the caller; it stays 200 when the intent is launched directly without a
	 * playlist command.
	 */
	int code = HttpStatus.SC_OK;
	
	public DecodeIntentStream(Context context, WebServer.SHARE_TYPE type){
		this.context = context;
		shareType = type;
	}
	
	/**
	 * Static, so it is shared by all instances; it is incremented before each queued item so every
	 * PendingIntent request code and notification id in this process differs.
	 */
	private static int pendingCounter=0;
	
    public String getMsg(){
    	return msg;
    }
    public int getCode(){
    	return code;
    }
	
    /**
     * Volatile, so a read from another thread sees the latest written value.
     */
    static private volatile boolean playBackIsActive;
    static public boolean isPlaybackActive(){
    	return playBackIsActive;
    }
	//-----
	// consume the input stream having extracted the mime boundary info into the multipart headers
	public boolean decodeMultipartIntentStream(Header contentTypeLine, InputStream istream, String incomingDeviceName, String host, boolean isTVDevice) throws Exception {
		boolean processIntent = true;
		SimpleMimeReader mimeReader;  
		String jsonPart = null;
		String partName;
		String incomingUri = null;
		String incomingShortFileName = null;
		Bitmap incomingImageThumb = null;
		
		// The reader takes the Content-Type header so it can find the boundary that separates the
		// parts.
		mimeReader = new SimpleMimeReader(istream, contentTypeLine);
		Log.d(TAG, "CONTENT-TYPE: " + SimpleMimeReader.getHeaderValue(mimeReader.getMessageHeader(), "content-type"));
		// grab json out of part 1
		boolean okresult = mimeReader.nextPart();
		Log.d(TAG, "----------PART 1----------"+" result="+okresult+", boundry="+mimeReader.getBoundaryText());
		Log.d(TAG, "TYPE: "+mimeReader.getPartType());
	
		try {
			jsonPart = mimeReader.getPartDataAsString();
		} catch (OutOfMemoryError e) {
			throw new Exception("out of memory");
		}
		Log.d(TAG, " LENGTH: "+jsonPart.length());
		Log.d(TAG, " intent details="+jsonPart);
		if (shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT) {
			// The label combines the composite host name and host when bestAddr is known, and is
			// just host otherwise.
			MainActivity.fireEvent(context, 
					   "web_share", 
					   new BundleWrapper()
							   .putString("action" , jsonPart)
							   .putString("label", (CommsUtil.bestAddr == null) ? host : CommsUtil.bestAddr.getCompositeHostName()+";"+host)
					   );
		}
		
		// the first part should be the JSON description of intent
		// the second part is expected be file if present
		if (mimeReader.nextPart() ) {
			Log.d(TAG, "----------PART 2----------");
			Log.d(TAG, "TYPE: "+mimeReader.getPartType());
			// Disposition: form-data; name=\"thumbnail\"; filename=\"unknown\"
			// Disposition: form-data; name=\"file\"; filename=\"pipe.mp4\"
			partName = SimpleMimeReader.getHeaderEqualsValue(mimeReader.getPartHeader(), "name");
			Log.d(TAG, "A");
			if ("file".equalsIgnoreCase(partName)){
				incomingShortFileName = SimpleMimeReader.getHeaderEqualsValue(mimeReader.getPartHeader(), "filename");
				// keep only the last path element so the file stays inside Downloads
				if (incomingShortFileName != null) {
					incomingShortFileName = new File(incomingShortFileName).getName();
				}
				// does downloads directory exist?
				File checkDownloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
				if (Environment.DIRECTORY_DOWNLOADS != null) {
					if (!checkDownloads.exists()){
						checkDownloads.mkdirs();
						if (!checkDownloads.exists() || !checkDownloads.canWrite()) {
							msg = "Trouble writing to Downloads directory "+checkDownloads.getCanonicalPath();
							text = msg;	
							code = HttpStatus.SC_SERVICE_UNAVAILABLE;
						}
					}
				} else {
					msg = "Trouble writing to Downloads directory. System environment variable was empty.";
					text = msg;
					code = HttpStatus.SC_SERVICE_UNAVAILABLE;
				}
				Log.d(TAG, "B");
				// save the file part into the Downloads directory
				File item = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/"+incomingShortFileName);
				incomingUri =item.getAbsolutePath();
				FileOutputStream fos = new FileOutputStream(item);
				Log.d(TAG, "C");
				// getPartData streams the part body into the file and returns the number of bytes
				// written.
				long size = mimeReader.getPartData(fos);
				fos.close();
				Log.d(TAG," file named "+incomingShortFileName+" uploaded. URI assigned locally="+incomingUri+"size in bytes = "+size);
			} else if ("thumbnail".equalsIgnoreCase(partName)){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mimeReader.getPartData(baos);
				byte[] bitmapdata = baos.toByteArray();
				// decodeByteArray returns null when the bytes are not a decodable image, leaving
				// the thumbnail absent.
				incomingImageThumb = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
				baos.close();
			} else if ("dummy".equalsIgnoreCase(partName)){
				Log.d(TAG, mimeReader.getPartDataAsString());
			}
		} else {
			// only one part, check whether a file was announced but did not arrive
			try {
				// Example: a single part whose data value starts with file: and whose action is
				// android.intent.action.VIEW yields processIntent false and status 503, since the
				// announced file never came.
				JSONObject jcheck = new JSONObject(jsonPart);
				// validate android intent json section
				if (jcheck.has(JSONIntent.DATA_KEY) && jcheck.has(JSONIntent.ACTION_KEY)) {
					String jsonUri = jcheck.getString(JSONIntent.DATA_KEY);
					String action = jcheck.getString(JSONIntent.ACTION_KEY);
					if (jsonUri.startsWith("file:") && action.equalsIgnoreCase("android.intent.action.VIEW")) {
						// a VIEW of a local file requires the file in the second part
						processIntent = false; 
						msg = "Expected file did not arrive. Is the file locked by the system? Check file permissions.";
						text = msg;
						code = HttpStatus.SC_SERVICE_UNAVAILABLE;
						Log.d(TAG,msg);
					}
				}
			} catch (JSONException e) {
				// not confirming to expected send/share intent
				e.printStackTrace();
				processIntent = false;
				msg = "That doesn't look like an Air-Share intent";
				text = msg;
				code = HttpStatus.SC_SERVICE_UNAVAILABLE;
				Log.d(TAG,msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// optional further part, for a thumbnail
		if (isTVDevice && mimeReader.nextPart() ) {
			Log.d(TAG, "----------PART 3 or 2----------");
			Log.d(TAG, "TYPE: "+mimeReader.getPartType());
			try {
				partName = SimpleMimeReader.getHeaderEqualsValue(mimeReader.getPartHeader(), "name");
				if ("thumbnail".equalsIgnoreCase(partName)){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					mimeReader.getPartData(baos);
					byte[] bitmapdata = baos.toByteArray();
					incomingImageThumb = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
					baos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The input stream is closed here only on TV devices.
		if (isTVDevice) {
			istream.close();
		}
	    // finished consuming input
		Log.d(TAG,"content is settled, kick off the intent? :"+processIntent);
		if (processIntent) {
			// if there are no files, incomingURI will be null.
			JSONIntent jsonIntent = new JSONIntent(context);
			jsonIntent.setIncomingShortFileName(incomingShortFileName);
			jsonIntent.setIncomingLocalFileURI(incomingUri);
			// A null result means the JSON could not be turned into an intent and leads to the
			// malformed branch at the end.
			Intent driveme = jsonIntent.buildIntentFromJSON(jsonPart, incomingUri,false);
			if (driveme != null) {
				SharedPreferences prefs = context.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
				// Example: pendingSetting false, screen on, keyguard not locked and overlay
				// allowed or app in foreground keeps fireImmediately true; any one of these
				// failing makes the share queued instead.
				boolean pendingIntentPref = prefs.getBoolean("pendingSetting",false);
				boolean fireImmediately = !pendingIntentPref;
				boolean wmAlertNotPermitted=false;
				
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (!pm.isScreenOn()) fireImmediately = false;

				KeyguardManager myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
				if( myKM.inKeyguardRestrictedInputMode()) {
					//it is locked
					fireImmediately = false;
				}
				// without the overlay permission a background app cannot start activities
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
					if (!Settings.canDrawOverlays(context)) {
						if (!GlooApplication.isAppInForeground()){
							fireImmediately = false;
							// wmAlertNotPermitted later makes the notification offer a Privilege
							// Request action.
							wmAlertNotPermitted = true;
						}
					}
				}
				
				// launchIntent is used for the first resolution and launch; driveme is still used
				// for history, notifications and the fallback resolution.
				Intent launchIntent = driveme;
				if (driveme.getAction().equalsIgnoreCase("android.intent.action.VIEW") ) {
					// VIEW intents may be rebuilt by the YouTube handler
					YouTubeHandler yth= new YouTubeHandler(context, driveme, incomingImageThumb);
					// A reference comparison detects whether the handler returned a new intent
					// rather than driveme.
					launchIntent = yth.reBuildIntent(jsonIntent.getPlayListCmd() == null? false: true);
					// take the handler's thumbnail when the intent was rebuilt
					if (launchIntent != driveme)
						incomingImageThumb =yth.getThumbnail();
				}
				
				try {
					// if its query then no history
					if ( jsonIntent.getSuggestedAction() != JSONIntent.SUGGESTED_ACTION.QUERY) {
						String name = (jsonIntent.getSubject()==null) ? "":jsonIntent.getSubject(); 					    
						HistoryList.add(jsonPart, incomingDeviceName, name, incomingUri, incomingShortFileName, driveme.getType());
					}

					// The share is queued either because it cannot be fired now or because its
					// suggested action is QUEUE.
					if (!fireImmediately || jsonIntent.getSuggestedAction() == JSONIntent.SUGGESTED_ACTION.QUEUE) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CommsUtil.isAndroidTVDevice(context)) {
							// The recommendation opens TVRecommendationActivity with the JSON,
							// filename, URI and notification id as extras, so the share can be
							// rebuilt when chosen; the same extras are attached to the
							// notification.
							Intent tvNotificationIntent = new Intent(context, TVRecommendationActivity.class);
							pendingCounter++;
							tvNotificationIntent.putExtra("jsonString", jsonPart);
							tvNotificationIntent.putExtra("shortFilename", incomingShortFileName);
							tvNotificationIntent.putExtra("fileUri", incomingUri);
							tvNotificationIntent.putExtra("notificationID", pendingCounter);
							// The counter as request code keeps each PendingIntent distinct, and
							// FLAG_ONE_SHOT lets it fire once.
							PendingIntent contentIntent = PendingIntent.getActivity(
									context,
									pendingCounter, 
									tvNotificationIntent,  
									PendingIntent.FLAG_ONE_SHOT
									);
							Bundle bundle = tvNotificationIntent.getExtras();
							buildAndroidTVRecommendation(
									context,
									incomingDeviceName,
									jsonIntent.getSubject(),
									contentIntent, 
									pendingCounter, 
									bundle,
									incomingImageThumb,
									R.drawable.air_share
									);
							msg = "Air-Share accepted. Queued as recommendation.";
							text = msg;
							code = HttpStatus.SC_ACCEPTED;
						} else {
							// show a notification for the received item
							pendingCounter++;
							// Off TV, the notification wraps driveme itself, not the rebuilt
							// launchIntent.
							PendingIntent contentIntent = PendingIntent.getActivity(
									context,
									pendingCounter, 
									driveme,  
									PendingIntent.FLAG_ONE_SHOT);
							Bundle bundle = driveme.getExtras();							
							buildIncomingShareNotification(
										incomingDeviceName, 
										jsonIntent.getSubject(), 
										contentIntent, 
									pendingCounter, 
										context, 
										bundle, 
										incomingImageThumb,
									wmAlertNotPermitted
									);
							msg = "Air-Share Queued as notification. ";
							text = msg;
							code = HttpStatus.SC_ACCEPTED;
							if (jsonIntent.getPasteText() != null) {
								// When paste text is present it is also copied to the clipboard,
								// alongside the notification.
								fillPasteBuffer(context, jsonIntent.getPasteText(), jsonIntent.getSubject());
							}
						}
					}  else {
						// if the share is not to be queued, then kickoff the intent. 
						PackageManager pm2 = context.getPackageManager();
						List<ResolveInfo> resolveList;
						// A query resolves with MATCH_ALL so that activities without the default
						// category are also listed.
						if (jsonIntent.getSuggestedAction() != JSONIntent.SUGGESTED_ACTION.QUERY) {
								resolveList = pm2.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
						} else {
								resolveList = pm2.queryIntentActivities(launchIntent, PackageManager.MATCH_ALL);
						}
						if (resolveList.size() > 0) {
							// On Android O and later, if the package installer is among the
							// handlers and this app may not request installs, the settings screen
							// is opened and the call ends with status 423 and false.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
								for (ResolveInfo ri : resolveList) { 
									if ("com.google.android.packageinstaller".equalsIgnoreCase(ri.activityInfo.packageName)) {
										if (!context.getPackageManager().canRequestPackageInstalls()){
											Intent openSettings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.prirotra.gloo"));
											openSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(openSettings);
											msg = "Install Apps from Unknown Sources must be enabled on destination device before installing an APK file";
											text = msg;
											code = HttpStatus.SC_LOCKED;
											Log.d(TAG, msg);
											return false;
										}
									}
								}
							}
							if (jsonIntent.getSuggestedAction() != JSONIntent.SUGGESTED_ACTION.QUERY) {
								if (jsonIntent.getPlayListCmd() == null) {
									context.startActivity(launchIntent);	
								} else {
									// A playlist command is delegated instead of starting the
									// intent, and the status becomes 202.
									SymbiontActivity.performPlayListCmd(context, jsonIntent, incomingDeviceName, shareType, launchIntent);
									code = HttpStatus.SC_ACCEPTED;
								}
								Log.d(TAG, " Launching incoming intent; first resolve OK");
					    		MainActivity.fireEvent(context, 
								   "start", 
								   new BundleWrapper()
										   .putString("action", incomingDeviceName)
										   .putString("label", host)
								   );
							} else {
								// its a query, build a JSON reply to be router back in the HTTP response body
								msg = buildJSONAppList(resolveList, pm2);
								text = msg;
								code = HttpStatus.SC_ACCEPTED;
								MainActivity.fireEvent(context, 
								   "query_app_list", 
								   new BundleWrapper()
										   .putString("action", driveme.getType() + ";" + host)
										   .putString("label", text)
								   );
							}

						} else {
							// retry resolution of the original intent without the default-only flag
							resolveList = pm2.queryIntentActivities(driveme, 0);
							if (resolveList.size() > 0) {

								if (jsonIntent.getSuggestedAction() != JSONIntent.SUGGESTED_ACTION.QUERY) {
									context.startActivity(driveme);
									Log.d(TAG, " Launching incoming intent; second resolve OK");
								} else {
									// its a query, build a JSON reply to be router back in the HTTP response body
									msg = buildJSONAppList(resolveList, pm2);
									text = msg;
									code = HttpStatus.SC_ACCEPTED;
									MainActivity.fireEvent(context, 
									   "query_app_list", 
									   new BundleWrapper()
											   .putString("action",  driveme.getType())
											   .putString("label", text)
									   );
								}								
							} else {
								// No handler was found; the intent is adjusted when possible and
								// started anyway, so an ActivityNotFoundException here is caught
								// below.
								if (driveme.getDataString() != null ) {
									// if no app can handle
									Matcher m = JSONIntent.urlPattern.matcher(driveme.getDataString());
									if ( CommsUtil.isAndroidTVDevice(context) && m.find()) {
										Log.d(TAG, " Launching incoming intent; third attempt on TV");
										//known GLOO namespace to avoid an infinite loop
										driveme.setClassName("com.prirotra.gloo" ,"com.prirotra.gloo.PinchPlayer");
									} else if (m.find() && driveme.getCategories().size() == 1 && driveme.getCategories().contains(Intent.CATEGORY_LAUNCHER)){
										// force a browsable category instead of the launcher one
										driveme.removeCategory(Intent.CATEGORY_LAUNCHER);
										driveme.addCategory(Intent.CATEGORY_BROWSABLE);
										Log.d(TAG,"retry with BROWSABLE");
									}
									context.startActivity(driveme);
								} else {
									context.startActivity(driveme);
								}
							}
						}
					}
			 	} catch (ActivityNotFoundException anf){
			 		// Status 422 with a hint, and a failedintent event carrying the intent URI and
			 		// JSON.
			 		Log.printStackTrace(TAG, anf);
					msg = "This device has no apps installed to view the content. Try SEND instead of VIEW or install an app.";
					text = msg;
					code = HttpStatus.SC_UNPROCESSABLE_ENTITY;
					try {
						MainActivity.fireEvent(
								context, 
								"failedintent", 
								new BundleWrapper()
										.putString("action", driveme.toUri(0))
										.putString("label", jsonPart)
								);
					} catch (Exception e) { /* NOTE: there could be empty jsonPart */ }
			 	} catch (Exception e){
			 		// Any other failure reports the exception text as msg with status 422.
			 		e.printStackTrace();
					text = e.toString();
					msg = text;
					code = HttpStatus.SC_UNPROCESSABLE_ENTITY;
			 	}
			} else {
				// no valid intent could be built from the JSON
				msg = "Malformed Intent. Unable to process. ";
				text = msg;
				code = HttpStatus.SC_UNPROCESSABLE_ENTITY;
				try {
					MainActivity.fireEvent(
						context, 
						"malformedIntent", 
						new BundleWrapper()
								.putString("action", "json="+jsonPart+",file="+incomingUri)
								.putString("label", JSONIntent.lastBuildException)
								.putLong("code", code )
						);
				} catch (Exception e){
					Log.d(TAG, e.toString());
				}
			}
 		} // process intent == false
		// True is returned even when nothing was launched; the caller must check getCode for the
		// result.
		return true;
	}
	
	/**
	 * Builds the query reply by string concatenation, with one object per resolved activity in
	 * resolveList order; the app field is the application label, plus " - " and the activity label
	 * when the two differ case-insensitively, e.g. "Player" and "Player" give "Player" while
	 * "Player" and "Cast" give "Player - Cast".
	 */
	private String buildJSONAppList(List<ResolveInfo> resolveList, PackageManager pm) {
		String msg = "{  \"msg\":\"OK\",    \"appList\" : [ ";
		for (int i=0; i<resolveList.size(); i++) {
			ResolveInfo ri = resolveList.get(i);
			ActivityInfo ai = ri.activityInfo;
			if (i>0) msg += ",";
	        CharSequence appLabel = pm.getApplicationLabel(ai.applicationInfo);
	        CharSequence activityLabel = ai.loadLabel(pm);
	        String l1 = appLabel.toString();
	        String l2 = activityLabel.toString();
	        String result = l1;
	        if (!l1.equalsIgnoreCase(l2)) {
	        	result = result + " - " + l2;
	        }
			msg = msg + " { \"app\":\""+result+"\", \"pkg\":\""+ai.applicationInfo.packageName+"\", \"activity\":\""+ai.name+"\" } ";
		}
		msg = msg + " ]  } "; 
		return msg;
	}

	/**
	 * Posts a recommendation-category notification for Android TV under the id pendingCounter, so
	 * a later post with the same id replaces it.
	 */
	public static void buildAndroidTVRecommendation(
			Context context,
			String incomingDeviceName,
			String jDocName,
			PendingIntent contentIntent, 
			int pendingCounter,
			Bundle bundle,
			Bitmap myBitmapXXL, 
			int myLogo
			) {
		
		String heading = "From: "+incomingDeviceName;
		// With a document name, the content text is that name and the info shows "From: device";
		// without one, the content text is "From: device" and the info is empty.
		String titleText = (jDocName==null)? "":heading;
		String descText = jDocName==null? heading: jDocName;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later a channel must exist before notifying, so it is created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(HTTPService.getNotificationChannel(true));
	    }
		// The app logo from myLogo is the large icon whenever no thumbnail was supplied.
		Bitmap largeiconXX = BitmapFactory.decodeResource(context.getResources(), myLogo);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, HTTPService.CHANNEL_ID); 

		builder.setContentTitle("Air-Share") 
		   .setContentText(descText) 
		   .setContentInfo(titleText)
		   .setGroup("Air-Share") 
		   .setColor(0xFFFF2020)
		   .setCategory(Notification.CATEGORY_RECOMMENDATION)
		   .setLargeIcon(myBitmapXXL==null?largeiconXX:myBitmapXXL)
		   .setSmallIcon(R.drawable.air_share)
		   .setContentIntent(contentIntent)
		   .setExtras(bundle)
		   .setAutoCancel(true);

		// The big picture is set only for a supplied thumbnail; any exception while building the
		// style leaves the notification without it.
		try { 
			NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
			if (myBitmapXXL == null) 
				bps.bigLargeIcon(largeiconXX);
			else { 
				bps.bigLargeIcon(myBitmapXXL); 
				bps.bigPicture(myBitmapXXL); 
			} 
			builder.setStyle(bps);
		} catch (Exception e) { /* NO PICTURE */ }

		NotificationCompat.BigPictureStyle mb = new NotificationCompat.BigPictureStyle(builder);
       	nm.notify(pendingCounter, mb.build());
	}
	
	
	/**
	 * Applies the same title and text choice as the TV recommendation and delegates to
	 * buildBasicNotification.
	 */
	public static void buildIncomingShareNotification(
			String incomingDeviceName,
			String jDocName,
			PendingIntent contentIntent, 
			int pendingCounter,
			Context context,
			Bundle bundle,
			Bitmap myBitmapXXL,
			boolean showPrivilegeRequest
			) {
		String heading = "From: "+incomingDeviceName;
		String titleText = (jDocName==null)? "":heading;
		String descText = jDocName==null? heading: jDocName;
		
		buildBasicNotification(
				context,
				"Air-Share", 
				descText, 
				titleText, 
				contentIntent, 
				pendingCounter, 
				bundle, 
				myBitmapXXL,
				showPrivilegeRequest);
	}
	
	/**
	 * Posts a notification under id pendingCounter; if building it throws NoClassDefFoundError or
	 * NoSuchMethodError, a plainer notification without large icon or actions is posted instead,
	 * other Errors are printed, and exceptions are not caught here.
	 */
	static public void buildBasicNotification(
			Context context,
			String title,
			String descText,
			String titleText,
			PendingIntent contentIntent, 
			int pendingCounter,
			Bundle bundle, 
			Bitmap largeIcon,
			Boolean showPrivilegeRequest
			) {
		try {
			
			Notification noti;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, HTTPService.CHANNEL_ID) 
			   .setContentTitle(title) 
			   .setContentText(descText) 
			   .setContentInfo(titleText)
			   .setSmallIcon(R.drawable.air_share)
			   .setContentIntent(contentIntent)
			   .setExtras(bundle);
			
			if(largeIcon!=null){
				builder.setLargeIcon(largeIcon);
			}

			// When overlay permission is missing, the stored systemAlertPriv flag is reset to
			// false and two actions are added: one opening MainActivity with fixed request code
			// 999, and one reusing the share's contentIntent.
			if (showPrivilegeRequest) {
					// only reset if display requested AND is broken
					SharedPreferences prefs = context.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("systemAlertPriv", false);
					editor.commit();

					Intent intent2 = new Intent(context, MainActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent2.setAction(Intent.ACTION_VIEW);
					builder.addAction(R.drawable.ic_action_help, "Privilege Request", PendingIntent.getActivity(
							context,
							999,  // static purpose id 
							intent2,  
							PendingIntent.FLAG_ONE_SHOT));
					builder.addAction(R.drawable.ic_launcher, "Shared Item", contentIntent);
					builder.setAutoCancel(true);
				}
		    
			noti= builder.build(); 

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(HTTPService.getNotificationChannel(true));
		    }

			// FLAG_AUTO_CANCEL is set on the built notification so tapping it dismisses it, in
			// both the normal and the fallback path.
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			nm.notify(pendingCounter, noti);	
		} catch (Error e) {
			if (e instanceof NoClassDefFoundError || e instanceof NoSuchMethodError) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					nm.createNotificationChannel(HTTPService.getNotificationChannel(true));
			    }
	
				Notification noti = new NotificationCompat.Builder(context, HTTPService.CHANNEL_ID)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.air_share)
				.setContentTitle(title)
				.setExtras(bundle)
				.setContentInfo(titleText)
				.setContentText(descText)
				.build();
		
				noti.flags  |=  Notification.FLAG_AUTO_CANCEL;
		
				nm.notify(pendingCounter, noti);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands the text and subject to ShareToClipboardActivity; NEW_TASK is needed because the
	 * context need not be an activity, and any failure is only printed.
	 */
	private void fillPasteBuffer(Context c2, String pastableContent, String title2) {
		try {	
			Intent putSubjectInClipboard = new Intent(c2, ShareToClipboardActivity.class);
			putSubjectInClipboard.putExtra(android.content.Intent.EXTRA_TEXT, pastableContent);
			putSubjectInClipboard.putExtra(android.content.Intent.EXTRA_SUBJECT, title2);
			putSubjectInClipboard.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
			c2.startActivity(putSubjectInClipboard);
		} catch (Exception e) {
			e.printStackTrace();
		}       	           
	}

}
