/*
 * Keeps a capped, numbered history of shared items in a properties file in the app's private files
 * directory, one JSON string per entry. Keys run from oldestKey to newestKey, while key "0" is
 * reserved for a JSON record of those two bounds, which init reads back and save rewrites before
 * storing the whole file. add appends and trims the oldest entry, and the launch methods and
 * populateListView turn a list row position into a key as newestKey - position, so row 0 is the
 * newest. All state is static, and add and save do nothing until init has succeeded once.
 */
package com.prirotra.gloo;

import static com.prirotra.gloo.HistoryActivity.DATA_COLUMN;
import static com.prirotra.gloo.HistoryActivity.DATE_COLUMN;
import static com.prirotra.gloo.HistoryActivity.FILE_URI;
import static com.prirotra.gloo.HistoryActivity.FROM_COLUMN;
import static com.prirotra.gloo.HistoryActivity.JSON_INTENT;
import static com.prirotra.gloo.HistoryActivity.SUBJECT_COLUMN;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryList {
	static String fName = "/history_list.properties";
	
	static OrderedProperties properties;
	static File internFile;
	/**
	 * Set only by init; once true, init returns immediately and never reloads the file.
	 */
	private static boolean initOK;
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Both stay 0 until the first add; after that oldestKey is at least 1, so key "0" never holds
	 * a history entry.
	 */
	static int newestKey = 0;
	static int oldestKey = 0;
	
	/**
	 * Setup critical items to read/write data to Gloo private dir. Reads current property
	 * file, if it exists. 
	 * @param parent context whose files dir holds the history
	 * @return true if ready to add history.
	 */
	static boolean init(Context parent ){
		if(initOK ) return true;
		boolean ret = false;
        try{
		
			internFile = new File(parent.getFilesDir(), fName);
			if(internFile != null && internFile.exists()){
				properties = new OrderedProperties();
    			try (FileInputStream inputStream = new FileInputStream(internFile)) {
    				properties.load(inputStream);
    				// A file without the "0" record leaves the bounds at their current values,
    				// usually 0, so the list reads as empty.
    				if(properties.containsKey("0")){
    					String k0String = (String) properties.get("0");
    					JSONObject jobj = new JSONObject(k0String);
    					newestKey = jobj.getInt("newestKey");
    					oldestKey = jobj.getInt("oldestKey");
    				}
    				// A failed read or a malformed bounds record skips this, leaving ret false, so
    				// initOK stays false and the next init call tries again.
    				ret = true;
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			
			}else{
				properties = new OrderedProperties();
				ret = true;
			}
			initOK = ret;
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	static void save(){
		if( !initOK ) return;
		try{
			JSONObject jobj = new JSONObject();
			jobj.put("newestKey", newestKey);
			jobj.put("oldestKey", oldestKey);
			// The bounds are written into key "0" on every save so init can restore them; store
			// then rewrites the entire file.
			properties.put("0", jobj.toString());

			FileOutputStream fos;

			fos = new FileOutputStream(internFile);
			properties.store(fos, "Gloo History - PriroTra Software");
			fos.close();
			
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * Append new entry to History list, just update file directly
	 *  
	 * @param json
	 * @param remoteIP
	 * @param subject
	 * @param fullFName
	 * @param shortFName
	 * @param mimeType
	 */
	public static void add(String json, String remoteIP, String subject, 
			String fullFName, String shortFName, String mimeType){
		if( !initOK ) return;
        
		int thisKey = newestKey + 1;
		// Don't let list grow too large
		if(thisKey - oldestKey > 30){
			if(properties.containsKey(Integer.toString(oldestKey))){
				// The zero guard keeps the bounds record at key "0" from being removed.
				if(oldestKey != 0 ) properties.remove(Integer.toString(oldestKey));
				oldestKey++;
			}
		}
				
		JSONObject jobj = new JSONObject();
		try {
			// Null fields are stored as empty strings so the getString calls in the readers find
			// every key; the file path is stored only when present.
			jobj.put(SUBJECT_COLUMN, subject == null ? "" : subject);
			jobj.put(DATE_COLUMN, dateFormat.format(new Date()));
			jobj.put(DATA_COLUMN, shortFName == null ? "" : shortFName);
			jobj.put(FROM_COLUMN, remoteIP == null ? "" : remoteIP);
			jobj.put(JSON_INTENT, json);
			if(fullFName != null) jobj.put(FILE_URI, fullFName);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error nothing is stored and newestKey is unchanged.
			return;
		}
		properties.put(Integer.toString(thisKey), jobj.toString());
		newestKey++;
		// Moves oldestKey off 0 on the very first add, when key "1" becomes both newest and
		// oldest.
		if(oldestKey == 0) oldestKey++;
		save();
	}
	public static boolean launchReshare(Context context, 
			int position ) throws Exception{
		
		// Row positions count back from the newest entry: with newestKey 32, position 2 reads key
		// "30".
		int thisKey = newestKey - position;
		String jsonStr = (String) properties.get(Integer.toString(thisKey));
		if( jsonStr == null ) return false;//Not available 
		
		JSONObject jobj = new JSONObject(jsonStr);
		String json = jobj.getString(JSON_INTENT);
		String shortFName = jobj.getString(DATA_COLUMN);
		// Empty strings written by add are turned back into null here.
		if (shortFName.length()<1) shortFName = null;
		String fName = jobj.has(FILE_URI)? jobj.getString(FILE_URI) : null;
		if (fName != null && fName.length()<1)fName = null;
		// Fail if the file is gone or unreadable. 
		if(fName != null && shortFName != null){
			File resource = new File(fName);
			if(! resource.exists() || ! resource.canRead() ) return(false);
		}
		
		// The event is reported before the intent is built, so it fires even if building or
		// starting the intent then throws.
		MainActivity.fireEvent(context, "hist_reshare", 
				new BundleWrapper().
				putString("action", json).
				putString("label", shortFName));
		
		JSONIntent jintent = new JSONIntent(context);
		Intent uriIntent = jintent.buildIntentFromJSON(json, fName, true);
		// The rebuilt intent is addressed explicitly to ReceiveLocalIntent in this package rather
		// than to whatever app would resolve it.
		uriIntent.setComponent(new ComponentName ("com.prirotra.gloo",
				"com.prirotra.gloo.ReceiveLocalIntent"));

		// NEW_TASK lets a non-Activity context start it; the read grant passes on access to any
		// content URI the intent carries.
		uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		uriIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// Re-launch through ReceiveLocalIntent
		context.startActivity(uriIntent);
		return(true);
	}
	public static boolean launchIntent(Context context, 
			int position, boolean forResult) throws JSONException{
		
		int thisKey = newestKey - position;
		String jsonStr = (String) properties.get(Integer.toString(thisKey));
		if( jsonStr == null ) return false;//Not available 
		
		JSONObject jobj = new JSONObject(jsonStr);
		String json = jobj.getString(JSON_INTENT);
		String shortFName = jobj.getString(DATA_COLUMN);
		if (shortFName.length()<1)shortFName = null;
		String fullFName = jobj.has(FILE_URI)? jobj.getString(FILE_URI) : null;
		if (fullFName != null && fullFName.length()<1)fullFName = null;
		MainActivity.fireEvent(context, "hist_launch", 
				new BundleWrapper().
				putString("action", json).
				putString("label", shortFName));
		
		boolean launched;
		// The for-result launcher needs an Activity, so any other context falls back to the plain
		// launcher even when forResult is true.
		if(forResult && (context instanceof Activity )){
			launched = TVRecommendationActivity.generalizedIntentLaunchForResult(
					(Activity) context,		json, shortFName, fullFName);
	    }else{
	    	launched = TVRecommendationActivity.generalizedIntentLauncher(
	    			context, json, shortFName, fullFName);
	    }

		return launched;
	}
	
	/**
	 * Get the fixed format (sub/date/file/from) list of history items, newest first,
	 * one HashMap per item.
	 * @return the list rows
	 * @throws JSONException 
	 */
	public static ArrayList<HashMap<String, String>> populateListView() throws JSONException{
    	ArrayList<HashMap<String, String>> listItem;
    	listItem = new ArrayList<HashMap<String,String>>();
		
    	HashMap<String, String> map = null;

    	// An empty history shows a single placeholder row
    	if ((newestKey == oldestKey && oldestKey == 0) || properties == null){

    		map = new HashMap<String, String>();
    		map.put(SUBJECT_COLUMN, "empty history");
    		map.put(DATE_COLUMN, "");
    		map.put(DATA_COLUMN, "");
    		map.put(FROM_COLUMN, "");
    		listItem.add(map);
    	}else{
    		// Walks from newest to oldest inclusive, so rows come out newest first and each key in
    		// that range must hold a stored entry; a missing field makes getString throw, and the
    		// exception reaches the caller.
    		for(int i=newestKey; i >= oldestKey; i--){
    			
    			String jsonString = (String) properties.get(Integer.toString(i)); 
    			JSONObject jobj = new JSONObject(jsonString);
    			String from = jobj.getString(FROM_COLUMN);
    			String subject = jobj.getString(SUBJECT_COLUMN);
    			String date = jobj.getString(DATE_COLUMN);
    			String fName = jobj.getString(DATA_COLUMN);

    			map = new HashMap<String, String>();
    			map.put(SUBJECT_COLUMN, subject==null ? "" : subject);
    			map.put(DATE_COLUMN, date);
    			map.put(DATA_COLUMN, fName==null ? "" : fName);
    			map.put(FROM_COLUMN, from==null ? "" : from);
        		listItem.add(map);
    		}
    	}

        return listItem;
    }

}
