/*
 * Serves HTTP requests that ask this device to open an installed app, named by package in the app
 * query parameter. The sender's address must be in PairedList, or the reply is 403. A GET then
 * either starts the app, preferring its leanback launch intent, or with longPress=true returns the
 * app's APK file as a multipart body instead. The outcome is kept in the code and msg fields and
 * written as the response status and reason phrase at the end.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class LaunchHandler implements HttpRequestHandler  {
	private Context context;
	
	private static final String TAG = "LAUNCH"; 
	/**
	 * These fields are per-handler state reset at the start of each handle call, so concurrent
	 * requests on one instance share them.
	 */
	String msg = "Air-Launch Completed OK";
	String text = msg;
	int code = HttpStatus.SC_OK;
	
	
	public LaunchHandler(Context c) {
		this.context = c;
	}

	/**
	 * Inside this method, context is the HttpContext; the Android Context is reached as
	 * this.context.
	 */
	@Override
	public void handle(HttpRequest req, HttpResponse resp, HttpContext context)
			throws HttpException, IOException {

		msg = "Air-Launch Completed OK.";
		text = "Air-Launch Completed OK.";
		code = HttpStatus.SC_OK;

		
		boolean forbidden = true;
		try {
			// The connection is read from the http.connection attribute to get the sender's IP for
			// the pairing check.
			HttpInetConnection conn = (HttpInetConnection) context.getAttribute("http.connection");
			InetAddress senderAddress = conn.getRemoteAddress();
			Log.d(TAG, "\n\nreceived App Launch request: " + req.getRequestLine()  +
			 ", from IP "+ senderAddress.getHostAddress());	
			
			PairedList.init(this.context);
			forbidden = ! PairedList.isPaired(senderAddress);
			
			if(forbidden ){
	    		Log.d(TAG, "App Launch request forbidden. Not paired. " );
	    		code = HttpStatus.SC_FORBIDDEN;
            	text = msg = "Permission denied. You are no longer paired with this device. If your IP address has changed you must re-pair.";
	    	}
    	} catch (Exception e) {
    		// Unlikely.
    		Log.d(TAG, "Launch request forbidden. Exception in security checks. " );
    		forbidden = true;
    		code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        	text = msg = "The web server had an error. "+e.toString();
		}
		// Only GET does anything; other methods fall through to the default 200 reply.
		if(!forbidden){

			if("GET".equalsIgnoreCase(req.getRequestLine().getMethod())){
			
	        	Uri uri = Uri.parse(req.getRequestLine().getUri());
	        	String appName = uri.getQueryParameter("app");
	        	boolean openPkgDownload = "true".equalsIgnoreCase(uri.getQueryParameter("longPress"));
	        	Log.d(TAG, "App request for "+appName );
	        	Intent launchIntent = null; 
	        	
	        	// Leanback preferred if available. 
	        	// Build leanback intent
	        	try{
	        		// The leanback lookup exists from Lollipop on; the NoSuchMethodError catch
	        		// covers a platform that still lacks the call.
	        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        			launchIntent = this.context.getPackageManager().
	        				getLeanbackLaunchIntentForPackage(appName);
	        		}
	        	}catch(NoSuchMethodError err){
	        		err.printStackTrace();
	        	}
	        	// built regular intent if not LEANBACK launch
	        	if (null == launchIntent) {
	        		launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(
							appName);
	        	}
	        	if(null != launchIntent){
        			if(!openPkgDownload){
		        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		
			            // A start failure is only logged, so the reply still reports success.
			            try {
			            	this.context.startActivity(launchIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
        			}else{
        				// Send the package's APK back as a multipart entity
        				Log.d(TAG, "App Download request for "+appName );
        				PackageManager pManager=this.context.getPackageManager();
        				List<ResolveInfo>launchActivities = pManager.queryIntentActivities(launchIntent, 0); 
        				String fName = null;
        				// Each resolved activity rebuilds and sets the entity, so the last one in
        				// the list decides the file and name sent; an unreadable APK path yields a
        				// multipart body with no file part.
        				for (final ResolveInfo info : launchActivities){
        			        // Fall back to a default name for a missing or short label.
        			      	fName = info.loadLabel(pManager).toString();
        			      	if(fName == null ||fName.length() < 3 ) fName="filename";
			      			fName += ".apk";
			      			File file = new File(info.activityInfo.applicationInfo.publicSourceDir);
								
			      			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			  				entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
								
			      			if(file.isFile() && file.canRead() ){
			      				entityBuilder.addBinaryBody(
			  						"file", file, 
			  						ContentType.create("application/vnd.android.package-archive"),
			  					fName);
			  					
			      			}
			      			resp.setEntity(entityBuilder.build());
        				}
        			}
        			
        			
	        	}else{
	        		// No launch intent for the package gives 400 with this message.
	        		this.code = HttpStatus.SC_BAD_REQUEST;
	        		this.msg = "Trouble generating Intent for "+appName;
	        	}
        	}
        }

        // Either the values set above or the defaults from the start of handle become the status
        // line.
        resp.setStatusCode(this.code);
        resp.setReasonPhrase(this.msg);
	}

}
