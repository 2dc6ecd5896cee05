/*
 * Converts an Android Intent to a JSON string and back, so that an intent received on one side can
 * be rebuilt as an equivalent Intent on the other. buildJSONStringFromIntent writes the action,
 * user intent, type, categories, flags and extras; packBundle turns the extras into an array of
 * class/key/value objects. Along the way, local data or stream URIs are opened as a stream or
 * copied into a cache file, and the results go into shared fields read by the getters and by
 * reopenOutgoingContentStream. buildIntentFromJSON and unPackBundle do the reverse, swapping file
 * URIs for FileProvider URIs. The built JSON is cached in outGoingJSONString, and setUsersIntent
 * clears outGoingFileUri so the data is resolved again.
 */
package com.prirotra.gloo;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.prirotra.gloo.ReceiveLocalIntent.ALLOWED_INTENTS;
import com.prirotra.gloo.debug.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Intent.EXTRA_ORIGINATING_URI;
import static android.content.Intent.EXTRA_REFERRER;
import static android.content.Intent.EXTRA_STREAM;
import static android.content.Intent.EXTRA_SUBJECT;
import static android.content.Intent.EXTRA_TEXT;
import static android.content.Intent.EXTRA_TITLE;

public class JSONIntent {

	/**
	 * Used for the content resolver, the cache directories, FileProvider lookups and event
	 * reporting, so it must be non-null before any conversion or copy method runs.
	 */
	Context context = null;
	private String TAG = "JSONINTENT";
	
	
	
	/**
	 * The value of each constant equals its name, which is the string that buildIntentFromJSON
	 * compares case-insensitively when it reads SUGGESTED_ACTION_KEY.
	 */
	public enum SUGGESTED_ACTION {
		VIEW("VIEW"),
		QUEUE("QUEUE"),
		SEND("SEND"),
		QUERY("QUERY");

		private String val;
		SUGGESTED_ACTION(String val) {
			this.val = val;
		}
		public String getVal() {
			return val;
		}
	}
	
	
	/**
	 * While set, reopenOutgoingContentStream rereads the local cache file made by
	 * localizeIncomingContent instead of reopening outGoingFileUri.
	 */
	public void setLongPress(boolean flag) {
		this.longPress = flag;
	}
	
	public boolean getLongPress() {
		return this.longPress;
		
	}
	
	public void setiOSDevice(boolean flag) {
		this.iOSDevice = flag;
	}
	
	public boolean getiOSDevice() { return iOSDevice; }
	

	public JSONIntent(Context context) {
		this.context = context;
	}
	
	/**
	 * Records whether the received intent has the voice category; the flag is set only here and is
	 * never cleared.
	 */
	public JSONIntent(Context context, Intent intent) {
		this.context = context;
		this.origIntent = intent;
		if (intent != null && intent.hasCategory(Intent.CATEGORY_VOICE))
		  this.isVoiceCategory = true;

	}
	
	public Intent getOrigIntent() {
		return origIntent;
	}
	
	public void setRangeEntity(HttpEntity entity) {
		this.rangeStreamEntity = entity;
	}
	
	public HttpEntity getRangeEntity() {
		return this.rangeStreamEntity;
	}



	/**
	 * A null argument is ignored, so the default "uknown" stays in place for event reports.
	 */
	public void setCallingActivity(String callingActivity) {
		if (callingActivity != null)
		this.callingActivity = callingActivity;
	}
	
	public String getCallingActivity() {
		return callingActivity;
	}

	public String getPlayListCmd() {
		return playListCmd;
	}

	public void setPlayListCmd(String playListCmd) {
		this.playListCmd = playListCmd;
	}
	


	
	// copies the stream into a local cache file and returns a new stream reading from that file,
	// so the content can be read again later.
	public BufferedInputStream localizeIncomingContent(BufferedInputStream incomingContentStream) throws Exception {		
		// Once a cached copy exists, the same stream is returned while it still reports bytes
		// available. When available() returns 0, a new temp copy is made from the incoming stream.
		if (repeatableFile != null && repeatableStream != null) {
			try {
			if (repeatableStream.available() > 0)
			 return repeatableStream;
			}
			catch (IOException ioExIgnore) {
				//on read failure, reopen the upstream content
				return reopenOutgoingContentStream();
			}
		}
		// With no usable cached copy and no incoming stream, there is nothing to copy.
		if (incomingContentStream == null)
			return null;
		
		
		try {
			// A null suffix makes File.createTempFile use ".tmp", and each call creates a new file
			// in the internal cache directory.
			repeatableFile = File.createTempFile("mediaCopy", null, context.getCacheDir());
		
		
			FileOutputStream fos = new FileOutputStream(repeatableFile);
			byte[] buf = new byte[8192];
			int len  = 0;
			// Copies in 8 KB chunks until read returns -1. A read of 0 also ends the loop.
			do {
				len  = incomingContentStream.read(buf);
				if (len > 0) {
				  fos.write(buf, 0, len);
				  // Added across calls, so getLocalContentLength reports the running total of
				  // bytes written to cache files by this instance.
				  repeatableFileLength += len;
				}
			}
			while (len > 0);
			fos.flush();
			fos.close();
			Log.d(TAG," created local file ="+repeatableFile.getCanonicalPath()+", len="+repeatableFileLength);
			// Kept in repeatableStream, so the next call can hand back this stream without copying
			// again.
			repeatableStream = new BufferedInputStream(new FileInputStream(repeatableFile));
			return repeatableStream;
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Byte count accumulated by localizeIncomingContent; it stays 0 until a copy has been made.
	 */
	public long getLocalContentLength() {
		return repeatableFileLength;
	}
	
	public Intent buildIntentFromJSON(final String json, final String localPath, final boolean localSource) {
		
 		if (json == null || json.isEmpty())
		  return null;
		
	 try { 
		JSONObject jobject = new JSONObject(json);
	    ComponentName remoteCmpnt = null;
		JSONArray jsonExtras = null;
		String action = jobject.getString(ACTION_KEY);
		
		ALLOWED_INTENTS remoteUsersIntent = ReceiveLocalIntent.ALLOWED_INTENTS.valueOf((String)jobject.get(USER_INTENT_KEY));
		
		String suggestedAction = null;
		if (jobject.has(SUGGESTED_ACTION_KEY)) {
		  suggestedAction = jobject.getString(SUGGESTED_ACTION_KEY);
		}
		
		// Only QUEUE and QUERY are recognized. A missing value, SEND or anything else becomes
		// VIEW, and the result overwrites the instance's suggestedAction.
		if (suggestedAction != null && suggestedAction.equalsIgnoreCase(SUGGESTED_ACTION.QUEUE.getVal()))
			this.suggestedAction = SUGGESTED_ACTION.QUEUE;
		else if (suggestedAction != null && suggestedAction.equalsIgnoreCase(SUGGESTED_ACTION.QUERY.getVal()))
			this.suggestedAction = SUGGESTED_ACTION.QUERY;
		else
		    this.suggestedAction = SUGGESTED_ACTION.VIEW;
		
				
		// Overwrites the subject field only when the key is present. unPackBundle and the
		// SEND_BECOMES_VIEW step may replace it later.
		if (jobject.has(SUBJECT_KEY))
						subject = jobject.getString(SUBJECT_KEY);
		
		String type = null;
		if (jobject.has(TYPE_KEY)) {
		  type = jobject.getString(TYPE_KEY);
		}
		
		JSONArray jsonCategories = null;
		if (jobject.has(CATEGORIES_KEY)) {
		   jsonCategories = jobject.getJSONArray(CATEGORIES_KEY);
		}
		String dataUri = null;
		if (jobject.has(DATA_KEY)) {
		    dataUri = jobject.getString(DATA_KEY);
		}
		
		if (jobject.has(BUNDLE_KEY)) {
		   // The bundle is stored as a string holding a JSON array, which
		   // buildJSONStringFromIntent writes with toString, so it must be parsed again here
		   // rather than read with getJSONArray.
		   jsonExtras = new JSONArray(jobject.getString(BUNDLE_KEY));
		}

		
		if (jobject.has(FLAGS_KEY)) {
		   jobject.getInt(FLAGS_KEY);   // flags are read but not applied
		}
		
									
		if (jobject.has(REMOTE_APP_KEY)) {
		   try {
		     // The remote app is itself a JSON string with "pkg" and "activity". A parse failure
		     // is only printed, and the intent is still built without an explicit component.
		     JSONObject remoteApp = new JSONObject(jobject.getString(REMOTE_APP_KEY));
		     String packageName = remoteApp.getString("pkg");
			 String activityName = remoteApp.getString("activity");
		    remoteCmpnt = new ComponentName(packageName, activityName);
		   }
		   catch (Exception ex) {
		   	ex.printStackTrace();
		   }
		}
		
		if (jobject.has(PLAYLIST_CMD_KEY)) {
		   this.playListCmd = jobject.getString(PLAYLIST_CMD_KEY);
		}
		
		Intent bestReconstructedIntent = new Intent(action);
		

	    if (remoteCmpnt != null)
		  bestReconstructedIntent.setComponent(remoteCmpnt);
		
		
		// setType alone is used only when there is no data. Intent.setType clears the data, so the
		// data branches below use setDataAndType.
		if (dataUri == null && type != null ) {
		  bestReconstructedIntent.setType(type);
		}
		
		if (dataUri != null && dataUri.length() > 0 && localPath != null) {
			
			if (type == null || type.isEmpty())
			       type = CommsUtil.guessTypeByExt(localPath);
			if (type.endsWith("*") &&  CommsUtil.guessTypeByExt(localPath).endsWith("mp4"))   //wildcard type: use mp4 when the file extension says so
			  type = "video/mp4";
			
		   if (dataUri.startsWith("content://") || dataUri.startsWith("file://")) {
			   if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				   File file = new File(localPath);
				   Uri apkURI = androidx.core.content.FileProvider.getUriForFile(context,
						   "com.prirotra.gloo.generic_file_provider", file);
				   bestReconstructedIntent.setDataAndType(apkURI, type);
			   }
			   else
			     bestReconstructedIntent.setDataAndType(Uri.parse("file://"+localPath), type);
		   }
		   else
		     bestReconstructedIntent.setDataAndType(Uri.parse(dataUri), type);

		}
		else if (dataUri != null && dataUri.length() > 0 && localPath == null) {
		    // No local copy: the data URI is used as sent. pasteText is set only when a subject
		    // exists and the type is a suffix of "text/plain", as "text/plain" itself is.
		    Matcher matcher = urlPattern.matcher(dataUri);
			 if (type != null) {
				 bestReconstructedIntent.setDataAndType(Uri.parse(dataUri), type);
				 if ("text/plain".endsWith(type) && subject != null)
					 pasteText = dataUri;
			}
			else if (matcher.find()) {
				// Without a type, data is set only when the URL pattern finds a URL in it.
				// Otherwise the intent carries no data.
				Log.d(TAG,"url is recved (in data):"+dataUri+", but type is null; setting to "+"text/plain");
				bestReconstructedIntent.setDataAndType(Uri.parse(dataUri), "text/plain");
			 }
		}
		else if (type == null && dataUri != null && localPath != null) {
		  // Reached only when the data string is empty, because any non-empty data with a local
		  // path takes the first branch.
		  bestReconstructedIntent.setData(androidx.core.content.FileProvider.getUriForFile(context,
				  "com.prirotra.gloo.generic_file_provider", new File("file://" + localPath)));
		}

        bestReconstructedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The grant lets the activity that receives the intent read the FileProvider URIs set
		// above and in the extras.
		bestReconstructedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (jsonCategories != null && jsonCategories.length() > 0) {
			for (int i = 0; i < jsonCategories.length(); i++) {
				// Each category must be a JSON string; any other element type fails the cast.
				bestReconstructedIntent.addCategory((String) jsonCategories.get(i));
			}

		}
		if (jsonExtras != null && jsonExtras.length() > 0) {
			// Uri extras are redirected to incomingLocalFileURI only for a SEND with no data that
			// did not come from a local source.
			boolean isSendFromLocalShare = true;
  		    if (dataUri != null || !action.equalsIgnoreCase(Intent.ACTION_SEND) || localSource)
				isSendFromLocalShare = false;

			bestReconstructedIntent.putExtras(unPackBundle(jsonExtras, isSendFromLocalShare));
		}

        // Turns a SEND-shaped intent into view data. The stream extra takes precedence, then the
        // text extra, then only the subject is taken. An intent with no extras at all yields null.
        if (remoteUsersIntent == ALLOWED_INTENTS.SEND_BECOMES_VIEW) {

			if (bestReconstructedIntent.getExtras() == null)
				return null;
			else if (bestReconstructedIntent.getExtras().get(EXTRA_STREAM) != null) {
				bestReconstructedIntent.setDataAndType((Uri) bestReconstructedIntent.getExtras().get(EXTRA_STREAM), bestReconstructedIntent.getType());
				bestReconstructedIntent.removeExtra(EXTRA_STREAM);
			}
			else if (bestReconstructedIntent.getExtras().get(EXTRA_TEXT) != null) {
				String uri = (String) bestReconstructedIntent.getExtras().get(EXTRA_TEXT);
				if (uri != null && !uri.startsWith("http") && (uri.contains("http://") || uri.contains("https://"))) {
					uri = uri.substring(uri.indexOf("http"));
				}


				if (uri != null)
					bestReconstructedIntent.setDataAndType(Uri.parse(uri), bestReconstructedIntent.getType());
				// pasteText keeps the full extra text, not the URL cut from it.
				if ("text/plain".equalsIgnoreCase(bestReconstructedIntent.getType()))
					pasteText = (String) bestReconstructedIntent.getExtras().get(EXTRA_TEXT);
				bestReconstructedIntent.removeExtra(EXTRA_TEXT);
			} else if (bestReconstructedIntent.getExtras().get(EXTRA_SUBJECT) != null) {
				subject = (String) bestReconstructedIntent.getExtras().get(EXTRA_SUBJECT);
			}
		}
		
		// A vCard shared with SEND is turned into a VIEW of its stream URI, and the stream extra
		// is removed so it is not passed twice.
		if (bestReconstructedIntent.getType() != null && bestReconstructedIntent.getType().endsWith("vcard") && bestReconstructedIntent.getAction().equalsIgnoreCase(Intent.ACTION_SEND)) {
			  bestReconstructedIntent.setAction(Intent.ACTION_VIEW);
		      bestReconstructedIntent.setDataAndType((android.net.Uri)bestReconstructedIntent.getExtras().get(EXTRA_STREAM), bestReconstructedIntent.getType());
		      bestReconstructedIntent.removeExtra(EXTRA_STREAM);
		}
		
		return bestReconstructedIntent;

	 } catch (JSONException jEx) {
		jEx.printStackTrace();
		 final Writer result = new StringWriter();
		 final PrintWriter printWriter = new PrintWriter(result);
		 jEx.printStackTrace(printWriter);
		 // lastBuildException is static, so the most recent failure from any instance is visible
		 // through it.
		 lastBuildException = result.toString();
		 return null;
	  }
	}
	
	
	/**
	 * Each array element must be an object with class, key and value strings. Elements missing any
	 * of the three are skipped. The class name, compared case-insensitively, picks how the value
	 * string is converted back. NumberFormatException from the numeric branches is not caught
	 * here.
	 */
	private Bundle unPackBundle(final JSONArray jExtras, final boolean localShareFileIntent) throws JSONException { 
	   
        Bundle outgoingBundle = new Bundle();
		for (int i = 0; i < jExtras.length(); i++) {
			JSONObject jobject = (JSONObject) jExtras.get(i);
			if (jobject.has(CLASS_KEY) && jobject.has(KEY_KEY) && jobject.has(VALUE_KEY)) {
			  String clssName = (String) jobject.get(CLASS_KEY);
			  String key = (String) jobject.get(KEY_KEY);
			  String value = (String) jobject.get(VALUE_KEY);
			  if (value == null) continue;
			  
			  if ("java.lang.String".equalsIgnoreCase(clssName)) {
			    outgoingBundle.putString(key, value);
			    // A SUBJECT longer than one character always overwrites subject. TITLE and TEXT
			    // fill it only while it is still null, so with TEXT before SUBJECT the subject
			    // ends up as the SUBJECT value.
			    if (value.length() > 1 && key.equalsIgnoreCase("android.intent.extra.SUBJECT"))
			       subject = value;
			    else if (subject == null && key.equalsIgnoreCase("android.intent.extra.TITLE"))  
			    	 subject = value;
			    else if (subject == null && key.equalsIgnoreCase("android.intent.extra.TEXT"))
			    	subject = value;
			    
			  }
			  else if (clssName.startsWith("[L") || "[Ljava.lang.String;".equalsIgnoreCase(clssName)) {
				  // Any class name starting with "[L" is treated as a string array held as JSON
				  // array text, which is the format packBundle writes for String[].
				  JSONArray jsonArray = new JSONArray(value);
				  String[] parsedString = new String[jsonArray.length()];
				  
				  
				  for (int k = 0; k < jsonArray.length(); k++) {
					  String str = jsonArray.getString(k);
					  parsedString[k] = str;
				  }
				  outgoingBundle.putStringArray(key, parsedString);

			  }
			  else if ("java.lang.Integer".equalsIgnoreCase(clssName))
				  outgoingBundle.putInt(key, Integer.parseInt(value));
			  else if ("java.lang.Boolean".equalsIgnoreCase(clssName)) {
				  outgoingBundle.putBoolean(key, Boolean.parseBoolean(value));
			  }
			  else if ("java.lang.Long".equalsIgnoreCase(clssName)) {
				  // The numeric and boolean branches parse the toString form that packBundle
				  // wrote, for example "42" back to 42L.
				  outgoingBundle.putLong(key, Long.parseLong(value));
			  }
		      else if ("android.content.ComponentName".equalsIgnoreCase(clssName)) {
		    	  // unflattenFromString returns null for a malformed string, and that null is
		    	  // stored under the key.
		    	  ComponentName componentName = ComponentName.unflattenFromString(value);
		    	  outgoingBundle.putParcelable(key, componentName);
		      }
		      else if ("android.text.SpannableString".equalsIgnoreCase(clssName)) {
			    // packBundle turned the SpannableString into HTML, so the extra comes back as a
			    // plain String holding that HTML markup.
			    outgoingBundle.putString(key, value);

			  }
		      else if ("[B".equalsIgnoreCase(clssName)) {
		    	  // Decoded with the same Base64.DEFAULT flags packBundle uses to encode.
		    	  byte[] bytes = Base64.decode(value, Base64.DEFAULT);
		    	  outgoingBundle.putByteArray(key, bytes);
		      }
		      else if (clssName.startsWith("android.net.Uri")) {
		    	  
		      // Referrer and originating URIs describe the sender, so they are parsed as sent.
		      // Every other Uri is pointed at the local copy when one is known.
		      if (EXTRA_REFERRER.equalsIgnoreCase(key) ||
		    	     EXTRA_ORIGINATING_URI.equalsIgnoreCase(key) )
		    	  
		    	  outgoingBundle.putParcelable(key, Uri.parse(value));
		      else {
		    	  if (value != null && incomingShortFileName != null && value.endsWith(incomingShortFileName))
		    		  value = incomingLocalFileURI;
		    	  if (	localShareFileIntent) 
		    	    	 value = incomingLocalFileURI;
		    	  if (value != null && !value.contains("://"))
		   			 value = "file://"+value;
		    	 Uri uri = Uri.parse(value);
		    	 if (value.startsWith("file://") && !CommsUtil.isAmazonTVDevice(context) &&
						 android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    		 File file = new File(value.replaceFirst("file://", ""));
		    		 uri = androidx.core.content.FileProvider.getUriForFile(
							 context, "com.prirotra.gloo.generic_file_provider", file);
				 }
		    	 outgoingBundle.putParcelable(key, uri);

		      }
		   
		    }
		      else if ("android.graphics.Bitmap".equalsIgnoreCase(clssName)) {
		    	  // bitmaps are not carried over
		      }
		      else if ("android.os.bundle".equalsIgnoreCase(clssName)) {
		    	// nested bundle
		    	JSONArray bundleArray = new JSONArray(value);
			 	// Nested bundles recurse with local-share redirection off. The class-name
			 	// comparison is case-insensitive, so "android.os.Bundle" matches.
			 	Bundle optionsBundle = unPackBundle(bundleArray, false);
			 	outgoingBundle.putBundle(key, optionsBundle);
		      }
		      else {
		    	// Unknown class names are reported as an "unknown_extra" event, and the extra is
		    	// left out of the rebuilt bundle.
		    	MainActivity.fireEvent(context, "unknown_extra", new BundleWrapper().putString("action", clssName).putString("label", value));

		      }
			}
		}

		return outgoingBundle;

	}
	
	
	
	/**
	 * Holds the original data string until buildJSONStringFromIntent finishes, then whatever it
	 * wrote under DATA_KEY.
	 */
	public String getModifiedData() {
		return this.modifiedData;
	}
	
	
	/**
	 * Returns the cached string unless none is cached or the action before the last
	 * setSuggestedAction was QUERY. origIntent must be set. Any failure inside is reported as an
	 * event, stored in mostRecentException and rethrown as an Exception carrying the stack trace
	 * text.
	 */
	public String buildJSONStringFromIntent() throws Exception {
		if (this.outGoingJSONString != null && priorAction != SUGGESTED_ACTION.QUERY)
		  return this.outGoingJSONString;
		else {
			JSONObject jobject = new JSONObject();
			boolean addExtras = true;
			try {
			  this.modifiedData = origIntent.getDataString();
		    // A mailto: VIEW with no type is handled separately: its data is not opened as a file,
		    // and a URL buried in it may become the data.
		    boolean mailTo = origIntent.getDataString() != null && 
				origIntent.getDataString().startsWith("mailto:") && origIntent.getType() == null 
				  && Intent.ACTION_VIEW.equalsIgnoreCase(origIntent.getAction());
			
			
			// VIEW is the decoder's default, so only QUEUE and QUERY are written.
			if (suggestedAction == SUGGESTED_ACTION.QUEUE)
			  jobject.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.QUEUE);
			else if (suggestedAction == SUGGESTED_ACTION.QUERY)
			  jobject.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.QUERY);
			
			if (remoteApp != null)
			  jobject.put(REMOTE_APP_KEY, remoteApp.toString());
			
			if (playListCmd != null)
				jobject.put(PLAYLIST_CMD_KEY, playListCmd);
			
			// The action written depends on the user's chosen intent, not only on the original
			// action. For a usersIntent not listed here, no action is written, and
			// buildIntentFromJSON then fails on the missing key.
			if (usersIntent == ALLOWED_INTENTS.SEND || usersIntent == ALLOWED_INTENTS.VIEW || usersIntent == ALLOWED_INTENTS.SEND_MULTIPLE) {
				if (origIntent.getAction() != null)
				  jobject.put(ACTION_KEY, origIntent.getAction());
				else
				  jobject.put(ACTION_KEY, Intent.ACTION_VIEW);
			}
			else if (usersIntent == ALLOWED_INTENTS.SEND_BECOMES_VIEW)
				jobject.put(ACTION_KEY, Intent.ACTION_VIEW);
		    else if (usersIntent == ALLOWED_INTENTS.VIEW_BECOMES_SEND)
		    	jobject.put(ACTION_KEY, Intent.ACTION_SEND);
			else if (usersIntent == ALLOWED_INTENTS.MEDIA_PLAY_FROM_SEARCH)
				jobject.put(ACTION_KEY, "android.media.action.MEDIA_PLAY_FROM_SEARCH");
			else if (usersIntent == ALLOWED_INTENTS.SEARCH_ACTION)
				jobject.put(ACTION_KEY, "com.google.android.gms.actions.SEARCH_ACTION");

			// Written before the type and extras. The SEND_BECOMES_VIEW and VIEW_BECOMES_SEND
			// branches below overwrite it with VIEW or SEND.
			jobject.put(USER_INTENT_KEY, usersIntent);
		   
		   // Nonstandard types are normalized: "plain/text" to text/plain, "application/apk" to
		   // the package-archive type, and any type starting with "torrent" to
		   // application/x-bittorrent.
		   if ("plain/text".equalsIgnoreCase(origIntent.getType())) {
			   jobject.put(TYPE_KEY, "text/plain");
		   }
		   else if ("application/apk".equalsIgnoreCase(origIntent.getType()))
		     jobject.put(TYPE_KEY, "application/vnd.android.package-archive");
		   else if (origIntent.getType() != null && origIntent.getType().startsWith("torrent"))
			  jobject.put(TYPE_KEY, "application/x-bittorrent");

		   else if (origIntent.getType() != null)
               jobject.put(TYPE_KEY, origIntent.getType());
			   
		   Set<String> categoryArray = origIntent.getCategories();
		   if (categoryArray != null) {
			   JSONArray jsonCategories = new JSONArray();
			   Iterator<String> it = categoryArray.iterator();
			   String categoryString = null;
			   while (it.hasNext()) {
	    		  categoryString = it.next();
	    		  jsonCategories.put(categoryString);
				  Log.d(TAG," intent category :"+ categoryString);
			   }

			   jobject.put(CATEGORIES_KEY, jsonCategories);
	        }
		   
		   jobject.put(FLAGS_KEY, origIntent.getFlags());
		   
		   Bundle extras = origIntent.getExtras();
		   
		   if (extras != null) {
			   // packBundle runs before the data step and may set outGoingFileUri and
			   // outGoingContentStream from a stream extra, which then blocks the data URI below.
			   JSONArray jExtras = packBundle(extras);
			   jobject.put(BUNDLE_KEY, jExtras.toString());
		   }
		   
		   // Data is resolved only when packBundle did not already pick an outgoing file and the
		   // data is not a mailto:. Content URIs are opened as a stream, falling back to a copy in
		   // the cache directory.
		   if (!mailTo && outGoingFileUri == null && origIntent.getDataString() != null ) {
			   outGoingFileUri = origIntent.getDataString();
			   Uri incomingURI = Uri.parse(outGoingFileUri);

			   if (incomingURI != null && "content".equalsIgnoreCase(incomingURI.getScheme())) {
				   outGoingContentStream = extractInputStream(incomingURI);
				   if (outGoingContentStream == null)
				     outGoingFileUri = convertContentToFile(incomingURI);
			   }
			   else if (incomingURI != null && incomingURI.getScheme() == null) {
				   Log.d(TAG, " \n\n  URI is missing Scheme : orig ="+outGoingFileUri);
				   if (!outGoingFileUri.startsWith("/external/images/media"))
				      return null;   //don't send this URI
				   outGoingFileUri = convertContentToFile(Uri.parse("content://media" +outGoingFileUri));
			   }

			   jobject.put(DATA_KEY, outGoingFileUri);
		   }
		   if (mailTo && usersIntent == ReceiveLocalIntent.ALLOWED_INTENTS.VIEW && !jobject.has(DATA_KEY)) {
			   // findBuriedURI returns its input when it finds no URL match, so DATA_KEY then
			   // holds the whole decoded mailto string.
			   String mailToURI = Uri.decode(origIntent.getDataString());
			   if (mailToURI.contains("http") || mailToURI.contains("www.")) {
				   String uri = findBuriedURI(mailToURI);
				   if (uri != null) {
				     this.outGoingFileUri = uri;
		             jobject.put(DATA_KEY, outGoingFileUri);
				   }
			   }
		   }
		   // Runs for SEND_BECOMES_VIEW, and for a mailto VIEW that got no data above. The user
		   // intent is recorded as VIEW, and the data is taken from the extras.
		   if (usersIntent == ReceiveLocalIntent.ALLOWED_INTENTS.SEND_BECOMES_VIEW || (mailTo && usersIntent == ReceiveLocalIntent.ALLOWED_INTENTS.VIEW && !jobject.has(DATA_KEY))) {
			   jobject.put(USER_INTENT_KEY, ReceiveLocalIntent.ALLOWED_INTENTS.VIEW);
			   
			   if (jobject.has(BUNDLE_KEY) && jobject.get(BUNDLE_KEY) != null) {
			    String jsonBundle = (String) jobject.get(BUNDLE_KEY); 
			    JSONArray jsonExtras = new JSONArray(jsonBundle);
			    boolean subjectEncountered = false;
			    // A stream or text extra becomes DATA_KEY and is removed from the array, with i--
			    // keeping the index on the element that slid into place. A later match overwrites
			    // an earlier DATA_KEY. The bundle string is rewritten after each removal.
			    for (int i = 0; i < jsonExtras.length(); i++) {
					JSONObject jobjectO = jsonExtras.getJSONObject(i);
					if (jobjectO.has(KEY_KEY) && jobjectO.has(VALUE_KEY)) {
					  String key = (String) jobjectO.get(KEY_KEY);
					  String value = (String) jobjectO.get(VALUE_KEY);
					  if (EXTRA_STREAM.equalsIgnoreCase(key) && value != null) {
						  jobject.put(DATA_KEY, value);
						  try {
						    jsonExtras.remove(i--);
			                jobject.put(BUNDLE_KEY, jsonExtras.toString());
						  }
						  catch (NoSuchMethodError mEx) {     //JSONArray.remove not available
							  jobject.remove(BUNDLE_KEY);   //remove the whole bundle
						  }
					  }
					  else if (EXTRA_TEXT.equalsIgnoreCase(key) && value != null) {
						  if (!value.startsWith("http") && (value.contains("http") || value.contains("www.")))
							  value = findBuriedURI(value);
						  Log.d(TAG,"EXTRA_TEXT string swapped to DATA : "+value);
						  if (value != null) {
							  jobject.put(DATA_KEY, value);
						  try {
			                jsonExtras.remove(i--);
			                jobject.put(BUNDLE_KEY, jsonExtras.toString());
						  }
						  catch (NoSuchMethodError mEx) {     //JSONArray.remove not available
							  jobject.remove(BUNDLE_KEY);   //remove the whole bundle
						  }
						  }
					  }
					  else if (EXTRA_SUBJECT.equalsIgnoreCase(key) && value != null) {
					    // Once a SUBJECT extra is seen, later TITLE extras no longer replace it. A
					    // TITLE seen earlier is still overwritten by SUBJECT.
					    jobject.put(SUBJECT_KEY, value);
					    subjectEncountered = true;

					  }
					  else if (!subjectEncountered && EXTRA_TITLE.equalsIgnoreCase(key) && value != null)
						  jobject.put(SUBJECT_KEY, value);
					  else if (!subjectEncountered && EXTRA_TEXT.equalsIgnoreCase(key) && value != null)
						jobject.put(SUBJECT_KEY, value);
					}
				}
			  }

		   }
		   else if (usersIntent == ReceiveLocalIntent.ALLOWED_INTENTS.VIEW_BECOMES_SEND) {
			   // Turns a VIEW into a SEND. If the extras already carry EXTRA_TEXT, they are sent
			   // as they are. Otherwise the data URI string becomes both EXTRA_TEXT and
			   // EXTRA_SUBJECT, the type defaults to text/plain, and data and categories are
			   // dropped, so the receiver sees a text share.
			   JSONArray jsonExtras = new JSONArray();
			   
			   
			   jobject.put(USER_INTENT_KEY, ReceiveLocalIntent.ALLOWED_INTENTS.SEND);
			   if (jobject.has(BUNDLE_KEY) && jobject.get(BUNDLE_KEY) != null) {
				    String jsonBundle = (String) jobject.get(BUNDLE_KEY); 
				     jsonExtras = new JSONArray(jsonBundle);
				   for (int i = 0; i < jsonExtras.length(); i++) {
						JSONObject jobjectO = jsonExtras.getJSONObject(i);
						if (jobjectO.has(KEY_KEY) && jobjectO.has(VALUE_KEY)) {
						  String key = (String) jobjectO.get(KEY_KEY);
						  String value = (String) jobjectO.get(VALUE_KEY);
						  if (EXTRA_TEXT.equalsIgnoreCase(key) && value != null) {
						     addExtras = false;	
						  }
					}
				}
			   }
			   if (addExtras) {
			   //put the data URI in EXTRA_TEXT and EXTRA_SUBJECT
			   Uri dataUri = Uri.parse(origIntent.getDataString());
			   JSONObject streamEx = new JSONObject();
			   streamEx.put(CLASS_KEY, "java.lang.String");
		       streamEx.put(KEY_KEY, EXTRA_TEXT);
	    	   streamEx.put(VALUE_KEY, dataUri.toString());
		       jsonExtras.put(streamEx);
		       
		       JSONObject subjectEx = new JSONObject();
		       subjectEx.put(KEY_KEY, EXTRA_SUBJECT);
		       subjectEx.put(VALUE_KEY, dataUri.toString());
	    	   subjectEx.put(CLASS_KEY, "java.lang.String");
		       jsonExtras.put(subjectEx);
		       
		       jobject.put(BUNDLE_KEY, jsonExtras.toString());
			   if (!jobject.has(TYPE_KEY)) {
				   jobject.put(TYPE_KEY,  "text/plain");
			   }
			   jobject.remove(DATA_KEY);
			   jobject.remove(CATEGORIES_KEY);
		      }
			   
		   }

			}
		   catch (Exception ex) {
			   ex.printStackTrace();
			   final Writer result = new StringWriter();
			   final PrintWriter printWriter = new PrintWriter(result);
			   ex.printStackTrace(printWriter);
			   // mostRecentException is static and shared by all instances. Clearing the cached
			   // string makes the next call build again.
			   mostRecentException = result.toString();
			   outGoingJSONString = null;
		       MainActivity.fireEvent(context, "exception",
						   new BundleWrapper().putString("action", mostRecentException).putLong("code", 9993L));
				throw new Exception(mostRecentException);
			}
	   
		   // modifiedData reports the data actually sent, which may be a cache-file URI or a URL
		   // pulled out of text rather than the original data.
		   if (jobject.has(DATA_KEY))
	         this.modifiedData = (String)jobject.get(DATA_KEY);
		   
		   outGoingJSONString = jobject.toString();
		   return outGoingJSONString;
		}
	}
	

	/**
	 * Keys are visited in the Bundle's key-set order. Null values are skipped. A Bitmap, or the
	 * screenshot Uri key, becomes outGoingBitmapThumbNail instead of an entry. Every packed entry
	 * holds its value as a string. Local Uri extras also set outGoingFileUri and may set
	 * outGoingContentStream, so with several of them the last one processed wins.
	 */
	private JSONArray packBundle(final Bundle extras) throws Exception {
	     Set<String> keys = extras.keySet();
	     Iterator<String> it = keys.iterator();
	     String key = null;
	     Object value = null;
	     String className = null;
	     
	     JSONArray jsonList = new JSONArray();
	     while (it.hasNext()) {
	      JSONObject jobject = new JSONObject();
	      key = it.next();
	      value = extras.get(key);
	      if (value == null || value.getClass() == null) continue;
	      
	      if (value instanceof android.graphics.Bitmap) {
	    	  outGoingBitmapThumbNail = ((Bitmap)value);
			  continue;
	      }
	      else if ("share_screenshot_as_stream".equalsIgnoreCase(key) && value instanceof android.net.Uri) {
	    	  outGoingBitmapThumbNail = convertJpgContentToBitmap((Uri)value);
	    	  continue;
	      }
	      
	      className = value.getClass().getName();
	      boolean packed = false;
	      if (className != null)
	        jobject.put(CLASS_KEY, className);
	      jobject.put(KEY_KEY, key);
	      String val = null;
	      // Scalars are written with toString, for example Boolean true as "true", and
	      // unPackBundle parses them back by class name.
	      if (value instanceof String || value instanceof Long || value instanceof Integer || value instanceof Boolean) {
	    	  val = value.toString();
	    	  jobject.put(VALUE_KEY, val );
			  packed = true;
          }
	      else if (value instanceof ComponentName) {
	    	  String componentName = ((ComponentName)value).flattenToString();
	    	  jobject.put(VALUE_KEY, componentName);
	    	  packed = true;
	      }
	      else if (value instanceof ArrayList) {
	    	  // lists are not packed
	      }
	      else if (value instanceof byte[]) {
	    	  byte[] bytes = (byte[]) value;
	    	  String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);
	    	  jobject.put(VALUE_KEY, encodedImage);
	    	  packed = true;
	      }
			else if (value instanceof String[]) {
			  // String arrays become JSON array text, so {"a","b"} is stored as ["a","b"].
			  String[] strArray = (String[])value;
			  JSONArray jStrArray = new JSONArray();
			  for (int i = 0; i < strArray.length; i++)
				  jStrArray.put(i, strArray[i]);
				jobject.put(VALUE_KEY, jStrArray.toString());
				packed = true;
			}
			else if (value instanceof SpannableString) {
			   // Html.toHtml keeps the span styling as markup. The other side receives it as an
			   // HTML string, not a Spannable.
			   String display = Html.toHtml((SpannableString) value);
			   jobject.put(VALUE_KEY, display);
			   packed = true;
			}
	      else if (value instanceof Uri) {
	    	  //replace with local content URI
	    	  if (EXTRA_REFERRER.equalsIgnoreCase(key) || EXTRA_ORIGINATING_URI.equalsIgnoreCase(key) )
	    		  jobject.put(VALUE_KEY, value.toString());
	    	  else if (((Uri)value).getScheme() != null && (((Uri)value).getScheme().startsWith("http"))) {
	    		  // http and https URIs are sent as text, since the other side can fetch them
	    		  // directly.
	    		  jobject.put(VALUE_KEY, value.toString());
	    	  }
	    	  else {
	    	     outGoingFileUri = ((Uri)value).toString();
	    	     try {
					if (EXTRA_STREAM.equalsIgnoreCase(key)) {
						outGoingContentStream = extractInputStream((android.net.Uri) value);
						//try again w/ new file uri scheme
						if (outGoingContentStream == null && outGoingFileUri.startsWith("file://")
								&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							File file = new File(((Uri) value).getPath());
							Uri apkURI = androidx.core.content.FileProvider.getUriForFile(context,
									"com.prirotra.gloo.generic_file_provider", file);
							outGoingContentStream = extractInputStream(apkURI);
						}
					}
					// The copy lands in the external cache with a suffix from the intent's type.
					// On failure the value becomes null.
					if (outGoingContentStream == null)
						outGoingFileUri = convertContentToFile((android.net.Uri) value, origIntent.getType());
				}
				catch (Exception ex) {
	    		  // Fallback chain after an exception. A "/mimetype/" path drops those 10
	    		  // characters and the next segment, so "/mimetype/abc/sdcard/f.pdf" becomes
	    		  // "/sdcard/f.pdf". Content URIs and scheme-less stream keys are copied to the
	    		  // cache.
	    		  if (outGoingFileUri.startsWith("/mimetype/")) {
	    			  String uriSuffix = outGoingFileUri.substring(10);
	    			  outGoingFileUri = uriSuffix.substring(uriSuffix.indexOf("/"));
	    		  }
	    		  else if (outGoingFileUri.startsWith("content"))
					  outGoingFileUri = convertContentToFile(Uri.parse(outGoingFileUri));
	    		  else if (((Uri)value).getScheme() != null && ((Uri)value).getScheme().startsWith("content")) {
	    			  outGoingFileUri = convertContentToFile((android.net.Uri)value);
	    		  }
				  else if (key.equalsIgnoreCase(EXTRA_STREAM)) {
					  Log.d(TAG, " \n\n  bundled SEND file is stream URI : orig =" + outGoingFileUri);
					  outGoingFileUri = convertContentToFile((android.net.Uri) value);
				  }
				  else if (outGoingFileUri.startsWith("/contacts")) {
					  // A scheme-less "/contacts/…" path is rebuilt under the contacts content
					  // authority and saved as a .vcf file.
					  outGoingFileUri = convertContactToFile(Uri.parse("content://com.android.contacts" + outGoingFileUri));
				  }
				  else if (outGoingFileUri.startsWith("/external/images/media")) {
					  Log.d(TAG, " \n\n  bundle URI is missing Scheme : orig ="+outGoingFileUri);
					  outGoingFileUri = convertContentToFile(Uri.parse("content://media" +outGoingFileUri));
				  }
				}
	    	     // JSONObject.put with a null value removes the key, so a failed conversion leaves
	    	     // an entry without a value, and unPackBundle skips it.
	    	     jobject.put(VALUE_KEY, outGoingFileUri);
	    	  }
			  packed = true;
	      }
			else if (value instanceof Bundle) {
			  try {
		         // A nested Bundle is packed recursively as JSON text. Any throwable during that
		         // leaves packed false, so the entry is dropped.
		         JSONArray arr = packBundle((Bundle)value);
                 jobject.put(VALUE_KEY, arr.toString());
				 packed = true;
			  } catch (Throwable tw) {
			  	tw.printStackTrace();
			  }
			}
	      else {
	    	 // Unsupported types are reported with the calling activity and left out of the array.
	    	 MainActivity.fireEvent(context, "unknown_extra", new BundleWrapper().putString("action", className).putString("label", value.toString()+"; "+callingActivity));
	      }
	      if (packed)
	          jsonList.put(jobject);
	     }

	    return jsonList;
	  }

	/**
	 * Returns null when the content cannot be opened. BitmapFactory.decodeStream also returns null
	 * for data it cannot decode.
	 */
	private Bitmap convertJpgContentToBitmap(Uri uri) {
		 try {
			 ContentResolver cr = context.getContentResolver();
		       InputStream inputStream = cr.openInputStream(uri);
		       Log.d(TAG,"content File Size: " + inputStream.available() + ", File type is " + cr.getType(uri));
              return BitmapFactory.decodeStream(inputStream);
		       } catch (FileNotFoundException e) {
		       	e.printStackTrace();
		       } catch (IOException ioEx) {
		        ioEx.printStackTrace();
		       }

		 return null;
	}
	
	
	private String convertContactToFile(Uri uri) {
		FileInputStream fis = null;
		try {
			FileOutputStream fos = null;
			ContentResolver cr = context.getContentResolver();
			fis = cr.openAssetFileDescriptor(uri, "r").createInputStream();

			File file = File.createTempFile("contact", ".vcf", context.getCacheDir());
 			fos = new FileOutputStream(file);
				int len = 0;
			byte[] buf = new byte[1000];
			
		      do {
			    len  = fis.read(buf);
			    if (len > 0) {
			  	  fos.write(buf, 0, len);
			    }
			   }
			 while (len > 0);
			   fos.flush();
			   fos.close();
			   fis.close();
               return file.getAbsolutePath();
		   }
		 catch (Exception ex) {
			 ex.printStackTrace();
		 }
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
   
	public String convertContentToFile(Uri uri, String mimeType) throws IOException {

	      try {
	       ContentResolver cr = context.getContentResolver();
	       InputStream inputStream = cr.openInputStream(uri);
	       Log.d(TAG,"2 converting content to File Size: " + inputStream.available() + ", File type is " + cr.getType(uri));
	       File path = context.getExternalCacheDir();
	       File file = File.createTempFile("Air-Share", getSuffixFromMimeType(mimeType), path);
	       FileOutputStream outStream = new FileOutputStream(file);

	       copyFile(inputStream, outStream);
	       // Records the source's original file name, so getOutgoingShortFileName can offer it
	       // instead of the temp name.
	       this.outGoingShortFileName = extractOrigShortFileName(cr, uri);


	       return "file://"+file.getCanonicalPath();
	      } catch (FileNotFoundException e) {
	       e.printStackTrace();
	      } catch (IOException ioEx) {
	       ioEx.printStackTrace();
	      }

	    return null;
	   }
	
	/**
	 * Looks up the MediaStore DATA column and returns the last path segment, so
	 * "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg". It returns null when the query, the column
	 * or the first row is unavailable, or when the path is null.
	 */
	String extractOrigShortFileName(ContentResolver cr, Uri uri) {
		String origFileName = null;
		String shortFileName = null; 
		String[] projection = { MediaStore.MediaColumns.DATA};
		Cursor cursor = null;
		if (cr == null || uri == null)
			return null;

		 try {
		cursor = cr.query(uri,projection, null,null,null);
		if (cursor == null) {
			return null;
		}
      int column_index = cursor
                      .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
      cursor.moveToFirst();

      origFileName = cursor.getString(column_index);		
		}
		catch (Exception ex) {
			return null;
		}
		finally {
			if (cursor != null)
			  cursor.close();
		}
		Log.d(TAG,"content uri = "+uri+",orig file name = "+origFileName);
		if (origFileName == null)
			return null;
		
	    Uri origURI = Uri.parse(origFileName);
	    shortFileName = origURI.getLastPathSegment();
		// Only a segment that still holds a slash past its first character is trimmed, and the
		// result keeps that leading slash.
		if (shortFileName.lastIndexOf("/") > 0) {
	       shortFileName = shortFileName.substring(shortFileName.lastIndexOf("/"));
	    }

		return shortFileName;
	}
		
	/**
	 * Closes both streams when done, so callers must not use them afterwards. A read of 0 bytes
	 * also ends the copy.
	 */
	public void copyFile(InputStream from, FileOutputStream outStream) throws IOException {
	        
	    
		int len = 0;
		byte[] buf = new byte[4096];
		
	      do {
		       len = from.read(buf);
		    if (len > 0)
		  	  outStream.write(buf, 0, len);
		   }
		 while (len > 0);
		   outStream.flush();
		   outStream.close();
		   from.close();  	   
	}
	
	/**
	 * With longPress and a cache file, a fresh reader of that file is returned and
	 * outGoingContentStream is left unchanged. Otherwise the stream is reopened from
	 * outGoingFileUri, which must be non-null, and replaces outGoingContentStream.
	 */
	public BufferedInputStream reopenOutgoingContentStream() throws Exception {
		if (longPress && repeatableFile != null) {
			BufferedInputStream incomingStream = new BufferedInputStream(new FileInputStream(repeatableFile));
			return incomingStream;
		}
		 outGoingContentStream = extractInputStream(Uri.parse(outGoingFileUri));
		 return outGoingContentStream;
	}
	
	 BufferedInputStream extractInputStream(Uri uri) throws FileNotFoundException  {
		 BufferedInputStream bis = null;
		  try {
			  // Readable local files are opened directly with a RangeStreamEntity.RESET_SZ buffer.
			  // Anything else goes through the content resolver, which also records the short
			  // name. Exceptions are printed, and null is returned.
			  if (uri.toString().startsWith("file://")) {
			  File file = new File(uri.getPath());
			  if (file.isFile() && file.canRead()) {
				  return new BufferedInputStream(new FileInputStream(file), RangeStreamEntity.RESET_SZ);
			  }
		     }
		       ContentResolver cr = context.getContentResolver();
		       InputStream inputStream = cr.openInputStream(uri);
			   bis = new BufferedInputStream(inputStream);
			  this.outGoingShortFileName = extractOrigShortFileName(cr, uri);
		       Log.d(TAG," >>>>>>>> mark supported="+bis.markSupported());
		  } catch (Exception ex) {
			  ex.printStackTrace();
		  }

		   return bis;
	}
	 
	/**
	 * Unlike the two-argument form, this copies into the internal cache and takes the suffix from
	 * the resolver's type. Open and copy failures propagate to the caller instead of returning
	 * null.
	 */
	public String convertContentToFile(Uri uri) throws Exception {
	 
		ContentResolver cr = context.getContentResolver();
		InputStream inputStream = cr.openInputStream(uri);
		String mimeType = cr.getType(uri);
		Log.d(TAG,"1 converting content to file uri="+uri.toString());
		File path = context.getCacheDir();
		File file = File.createTempFile("Air-Share", getSuffixFromMimeType(mimeType), path);
		FileOutputStream outStream = new FileOutputStream(file);
	    copyFile(inputStream, outStream);
	    try {
	       outGoingShortFileName = extractOrigShortFileName(cr, uri);
	    } catch (IllegalArgumentException argEx) {
			outGoingShortFileName = null;
		}
		return "file://"+file.getCanonicalPath();

	     }
     
    /**
     * Returns the original intent's type, not the normalized type written to the JSON.
     */
    public String getMimeType() {
    	return this.origIntent.getType();

     }


	public String getFileUri() {
		return outGoingFileUri;
	}
	
	public void setFileUri(String uri) {
		outGoingFileUri = uri;
	}

	public void setIncomingLocalFileURI(String uri) {
		incomingLocalFileURI = uri;
	}

	public String getOutgoingShortFileName() {
		
		if (this.outGoingShortFileName != null)
			return this.outGoingShortFileName;
		else if (this.outGoingFileUri == null)
			return null;
		
	    Uri origURI = Uri.parse(outGoingFileUri);
	    String shortFileName = origURI.getLastPathSegment();
	    if (shortFileName.lastIndexOf("/") > 0) {
	       shortFileName = shortFileName.substring(shortFileName.lastIndexOf("/"));
	    }

		return shortFileName;
	}
	
	public void setIncomingShortFileName(String name) {
		this.incomingShortFileName = name;
	}
	
	

	public ALLOWED_INTENTS getUsersIntent() {
		return usersIntent;
	}

	/**
	 * Clearing outGoingFileUri makes the next build resolve the data or stream again. The cached
	 * JSON string is not cleared here.
	 */
	public void setUsersIntent(ALLOWED_INTENTS usersIntent) {
		this.usersIntent = usersIntent;
		this.outGoingFileUri = null;
	}
	
	/**
	 * Counts EXTRA_STREAM entries only for SEND_MULTIPLE. A missing extra or list gives 0.
	 */
	public int getNumberOfStreams() {
		if (usersIntent != ALLOWED_INTENTS.SEND_MULTIPLE)
			return 0;
 		if (!(origIntent.hasExtra(EXTRA_STREAM)))
			return 0;
		
		ArrayList<String>outIntentUris = origIntent.getExtras().getStringArrayList(EXTRA_STREAM);
		if (outIntentUris == null)
			return 0;
		
		return outIntentUris.size();
	}
	
	/**
	 * Builds a VIEW message for a single stream of a multiple share. Index 0 is VIEW and later
	 * ones QUEUE, unless the instance's action is QUERY. The index must be below
	 * getNumberOfStreams. On success the result replaces the cached JSON string.
	 */
	public String buildJSONStringForSendMultiple(final int streamNumber)  {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put(ACTION_KEY, Intent.ACTION_VIEW);
			jobject.put(USER_INTENT_KEY, ReceiveLocalIntent.ALLOWED_INTENTS.VIEW);
			if (streamNumber == 0)
				jobject.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.VIEW);
			else
				jobject.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.QUEUE);
			if (suggestedAction == SUGGESTED_ACTION.QUERY)
				jobject.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.QUERY);
			
			if (remoteApp != null)
				jobject.put(REMOTE_APP_KEY, remoteApp.toString());
			
			   
			   Set<String> categoryArray = origIntent.getCategories();
			   if (categoryArray != null) {
				   JSONArray jsonCategories = new JSONArray();
				   Iterator<String> it = categoryArray.iterator();
				   String categoryString = null;
				   while (it.hasNext()) {
		    		  categoryString = it.next();
		    		  jsonCategories.put(categoryString);
				   }

				   jobject.put(CATEGORIES_KEY, jsonCategories);
		        }
			   jobject.put(FLAGS_KEY, origIntent.getFlags());
			   
			   if (!(origIntent.hasExtra(EXTRA_STREAM)))
				   return null;
			   List<Parcelable> outIntentUris = 
		       origIntent.getExtras().getParcelableArrayList(EXTRA_STREAM);
			   
			   
			   Uri incomingURI = (Uri) outIntentUris.get(streamNumber);
			   String URIString = incomingURI.toString();

			   Log.d(TAG,"multi share, stream number "+streamNumber+", uri="+URIString);
			   
			   // Cleared so a stream opened for an earlier index is not mistaken for this one.
			   outGoingContentStream = null;
			   if (URIString.startsWith("file://")) {
				   outGoingFileUri = URIString;
			   }
			   else {
				   // From Android N on, content URIs are streamed and sent as they are. Earlier
				   // versions, or a failed open, fall back to a copy in the external cache.
				   if (URIString.startsWith("content://") 
						   && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				   	    outGoingContentStream = extractInputStream(incomingURI);
				   	    outGoingFileUri = URIString;
				   }
			     if (outGoingContentStream == null)
				   outGoingFileUri = convertContentToFile(incomingURI, origIntent.getType());
			   }

			   if ("*/*".equalsIgnoreCase(origIntent.getType()) ||
				   origIntent.getType() == null || origIntent.getType().length() < 1)
				   jobject.put(TYPE_KEY, guessMimeType(this.context, this.outGoingFileUri));
			   else
				   jobject.put(TYPE_KEY, origIntent.getType());
			   
			   jobject.put(DATA_KEY, outGoingFileUri);
			   
		} catch (JSONException jE) {
			jE.printStackTrace();
			final Writer result = new StringWriter();
			   final PrintWriter printWriter = new PrintWriter(result);
			   jE.printStackTrace(printWriter);
			   mostRecentException = result.toString();
			return null;
		} catch (IOException ioE) {
			ioE.printStackTrace();
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ioE.printStackTrace(printWriter);
			mostRecentException = result.toString();
			return null;
		
		}
		
		this.outGoingJSONString = jobject.toString();
		return this.outGoingJSONString;
		
	}
	
	public String getOutGoingJSONString() {
		return this.outGoingJSONString;
	}
	
	public void setOutGoingJSONString(final String outgoingJSONString) {
		this.outGoingJSONString = outgoingJSONString;
	}

	/**
	 * Evaluated once, when the class loads.
	 */
	public static String SDCARD = Environment.getExternalStorageDirectory().getPath();
	public static String IPAD_FILE_EXT =  "/dummy.mp4";
	
	/**
	 * Every line tests the same input, so at most one match changes the result. A null or unlisted
	 * type gives ".dat", and "IMAGE/PNG" gives ".png" because the comparison ignores case.
	 */
	public String getSuffixFromMimeType(String mimeType) {
		  String fileExtnPrefix = ".dat";
		  fileExtnPrefix = ("image/jpeg".equalsIgnoreCase(mimeType)) ? ".jpg" : fileExtnPrefix; 
		  fileExtnPrefix = ("image/png".equalsIgnoreCase(mimeType)) ? ".png" : fileExtnPrefix;
		  fileExtnPrefix = ("image/gif".equalsIgnoreCase(mimeType)) ? ".gif" : fileExtnPrefix;	
		  fileExtnPrefix = ("audio/mpeg".equalsIgnoreCase(mimeType)) ? ".mp3" : fileExtnPrefix;
		  fileExtnPrefix = ("video/mp4".equalsIgnoreCase(mimeType)) ? ".mp4" : fileExtnPrefix;
		  fileExtnPrefix = ("text/html".equalsIgnoreCase(mimeType)) ? ".html" : fileExtnPrefix;
		  fileExtnPrefix = ("text/plain".equalsIgnoreCase(mimeType)) ? ".txt" : fileExtnPrefix;
		  fileExtnPrefix = ("application/xhtml+xml".equalsIgnoreCase(mimeType)) ? ".xml" : fileExtnPrefix;
		  fileExtnPrefix = ("application/pdf".equalsIgnoreCase(mimeType)) ? ".pdf" : fileExtnPrefix;
		  fileExtnPrefix = ("application/octet-stream".equalsIgnoreCase(mimeType)) ? ".dat" : fileExtnPrefix;
		  fileExtnPrefix = ("application/zip".equalsIgnoreCase(mimeType) || "application/x-zip".equalsIgnoreCase(mimeType)) ? ".zip" : fileExtnPrefix;	
		  fileExtnPrefix = ("application/vnd.android.package-archive".equalsIgnoreCase(mimeType) || "application/apk".equalsIgnoreCase(mimeType) || 
				  "application/android".equalsIgnoreCase(mimeType) || "file/apk".equalsIgnoreCase(mimeType)) ? ".apk" : fileExtnPrefix;
		  return fileExtnPrefix;
	}
	
	
	/**
	 * A content URI asks the resolver, and a magnet link maps to bittorrent. Otherwise the text
	 * after the last dot anywhere in the string is looked up, so "a.mp4" gives video/mp4 and an
	 * unknown extension gives null. A string with no dot gives application/octet-stream.
	 */
	public static String guessMimeType(Context context, String outgoingFile) {
		
		String mimeType = null; 
		
		Log.d("JSONIntent", "guessing mime type for "+outgoingFile);
		
		  ContentResolver cR = context.getContentResolver();
		  if (outgoingFile.startsWith("content://")) {
		      mimeType = cR.getType(Uri.parse(outgoingFile));
		  }
		  else if (outgoingFile.startsWith("magnet:?"))
		    mimeType = "application/x-bittorrent";
		  else if (outgoingFile.contains(".")) {
		     String ext = outgoingFile.substring(outgoingFile.lastIndexOf(".") + 1);
		     MimeTypeMap mime = MimeTypeMap.getSingleton();
		     mimeType = mime.getMimeTypeFromExtension(ext);

		  }
		  else
		    mimeType = "application/octet-stream";

		  return mimeType;
	   }

	public SUGGESTED_ACTION getSuggestedAction() {
		return suggestedAction;
	}

	/**
	 * Remembers the previous action, so a QUERY followed by a change makes the next
	 * buildJSONStringFromIntent build again instead of using the cache.
	 */
	public void setSuggestedAction(SUGGESTED_ACTION suggestedAction) {
		priorAction = this.suggestedAction;
		this.suggestedAction = suggestedAction;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public android.graphics.Bitmap getOutGoingBitmapThumbNail() {
		return outGoingBitmapThumbNail;
	}

	public void setOutGoingBitmapThumbNail(android.graphics.Bitmap outGoingBitmapThumbNail) {
		this.outGoingBitmapThumbNail = outGoingBitmapThumbNail;
	}

	/**
	 * True only after outGoingFileUri has been set to a mailto: string, for example by a
	 * setFileUri call.
	 */
	public boolean isDataAMailToUri() {
		return this.outGoingFileUri != null && this.outGoingFileUri.startsWith("mailto:");
	}

	public void setSuggestedActionAsQUEUE(boolean queAll) {
		if (queAll)
			this.suggestedAction = SUGGESTED_ACTION.QUEUE;

	}

	public String getPasteText() {
		return pasteText;
	}

	public void setPasteText(String pasteText) {
		this.pasteText = pasteText;
	}

	public BufferedInputStream getOutGoingContentStream() {
		return outGoingContentStream;
	}

	public void setOutGoingContentStream(BufferedInputStream outGoingContentStream) {
		this.outGoingContentStream = outGoingContentStream;
	}

	public OutputStream getLocalFileNameAndStream() {
		return null;
	}


	public void setRemoteApp(JSONObject obj) {
		this.remoteApp = obj;

	}

	public void setYoutubeVideoID(String videoid) {
		this.youtubeVideoID = videoid;
	}

	public String getYoutubeVideoID() {
		return this.youtubeVideoID;
	}

	/**
	 * Returns the remote app's activity name, or "uknown" when no remote app is set or it lacks
	 * that key.
	 */
	public String getRemoteApp() {
		String appName;
		try {
			appName = this.remoteApp.getString("activity");
		}
		catch (Exception e) {
			return "uknown";
		}
		return appName;
	}

	/**
	 * Returns the longest URL found in the given text, or the text itself when none is found.
	 */
	public static String findBuriedURI(String urlStr) {
		Matcher matcher = urlPattern.matcher(urlStr);
		String candidate = null;
		while (matcher.find()) {
			String mouthful = urlStr.substring(matcher.start(1), matcher.end());
			if (mouthful != null && (candidate == null || mouthful.length() > candidate.length())) {  //stay with the longest one
				if (candidate != null && candidate.contains("go.ted.com"))
					break;  //prefer this one
				candidate = mouthful;
			}
		}

		if (candidate != null)
			if (candidate.startsWith("www."))
				candidate = "http://" + candidate;

		if (candidate == null)
			candidate = urlStr;

		return candidate;
	}

	/* Matches URLs buried in free text */
	public static final Pattern urlPattern = Pattern.compile(
			"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
					+ "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
					+ "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Cache of the last built JSON. It is returned by buildJSONStringFromIntent and replaced by
	 * buildJSONStringForSendMultiple.
	 */
	String outGoingJSONString = null;
	/**
	 * Shared between packBundle, the build methods and reopenOutgoingContentStream. It holds the
	 * resolved data or stream URI, either a cache-file URI or the original content or file URI.
	 */
	String outGoingFileUri = null;
	String outGoingShortFileName = null;
	BufferedInputStream outGoingContentStream = null;  //use this as a transient source for constructing the out bound JSON message body
	android.graphics.Bitmap outGoingBitmapThumbNail = null;
	/**
	 * Set by the caller before buildIntentFromJSON, so unPackBundle can point sender URIs at the
	 * local copy.
	 */
	String incomingShortFileName = null;
	String incomingLocalFileURI = null;

	/**
	 * Defaults to SEND. It decides which action and user intent buildJSONStringFromIntent writes.
	 */
	ALLOWED_INTENTS usersIntent = ALLOWED_INTENTS.SEND;
	SUGGESTED_ACTION suggestedAction = SUGGESTED_ACTION.VIEW;
	String subject = null;
	String pasteText = null;
	String playListCmd = null;
	boolean isVoiceCategory = false;
	boolean fileUriChanged = false;
	boolean longPress = false;
	boolean iOSDevice = false;
	
	/**
	 * Required by buildJSONStringFromIntent, getMimeType and the multiple-stream methods. Without
	 * it they throw NullPointerException.
	 */
	Intent origIntent = null;
	

	
	// following are keys for values encoded in JSON representation of intent
	public static String ACTION_KEY = "action";
	public static String TYPE_KEY = "type";
	public static String CATEGORIES_KEY = "categories";
	public static String DATA_KEY = "data";
	public static String FLAGS_KEY = "flags";
	public static String KEY_KEY = "key";
	public static String VALUE_KEY = "value";
	public static String CLASS_KEY = "class";
	public static String USER_INTENT_KEY = "userintent";
	public static String CONTENT_HEIGHT_KEY = "contentHeight";
	public static String CONTENT_WIDTH_KEY = "contentWidth";
	public static String CONTENT_LENGTH_KEY = "contentLength";

	public static String SUGGESTED_ACTION_KEY = "suggested_action";
	public static String FILE_EXT_KEY = "fileext";
	public static String YOUTUBE_IND_KEY = "isyoutube";
	public static final String YOUTUBE_VIDID_KEY = "utubeid";
	public static String REMOTE_APP_KEY = "remoteApp";
	public static String SUBJECT_KEY = "subject";
	public static String BUNDLE_KEY = "bundle";
	public static String PLAYLIST_CMD_KEY = "playlistCmd";
	public static String SAME_ORIGIN_POLICY = "sameoriginpolicy";
	public static final String EMBED_KEY = "embed";
	/**
	 * Static fields, so the last recorded failure is shared by every instance.
	 */
	public static String lastBuildException = null;
	public static String mostRecentException = null;

	HttpEntity rangeStreamEntity = null;
	String callingActivity = "uknown";

	String youtubeVideoID = "RNw4M6bY4qo";
	private JSONObject remoteApp = null;

    /**
     * The cache file and stream made by localizeIncomingContent. They are reused while the stream
     * has bytes left, and reread by reopenOutgoingContentStream when longPress is set.
     */
    File repeatableFile = null;
	BufferedInputStream repeatableStream = null;
    long repeatableFileLength = 0;

    String modifiedData = null;
    /**
     * Set only by setSuggestedAction. When it is QUERY, the cached JSON string is bypassed.
     */
    SUGGESTED_ACTION priorAction = null;


}
