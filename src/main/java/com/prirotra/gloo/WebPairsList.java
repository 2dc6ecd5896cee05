/*
 * Keeps a persistent table of web pairings, each a name mapped to a JSON string, in a properties
 * file under the app's files directory. init must succeed before the name-keyed add, delete, save
 * and lookup methods act; the path-based queries check only that properties is non-null. Most
 * queries scan every entry and skip those whose raw JSON text lacks the search string. They then
 * parse the rest and match when the stored path ends with that string. Each add, replace or delete
 * is written straight back through save. Deletions can also be queued with markForDeletion and
 * applied later by cleanUp.
 */
package com.prirotra.gloo;

import android.content.Context;

import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPairsList{
	
	/**
	 * Keys inside each entry's JSON value: the paired address, the lifetime code (ONE_SHOT_URL or
	 * PERMANENT_URL), the URL path, and three share flags compared against the string "true".
	 */
	public static final String JSON_IP_ADDR = "ipAddr";
	public static final String JSON_LONGETIVITY = "longetivity";
	public static final String JSON_URL_PATH = "path";
	public static final String JSON_IS_QR_SHARE = "isQRShare";
	public static final String JSON_IS_CAST_SHARE = "isCastShare";
	public static final String JSON_IS_BROWSER_SHARE = "isBrowserShare";

	private static final String TAG = "WebPairsList";
	static OrderedProperties properties;
	/**
	 * Path names queued by markForDeletion; the set drops duplicates and keeps insertion order for
	 * cleanUp.
	 */
	static LinkedHashSet<String> markedForDeletion = new LinkedHashSet<String>();

	/**
	 * Set only by a successful init; gates the name-keyed methods.
	 */
	private static boolean initOK = false;
	public static int ONE_SHOT_URL=1;
	public static int PERMANENT_URL=2;
	public static String WEB_PAIR_SCHEME = "http://";
	public static int DEFAULT_PORT = 6100;
	static String fName="/web_pairs.properties";
	static File internFile = null;
	/**
	 * Slot indexes into the two-element array returned by getDeviceByIndex.
	 */
	static int PAIR_NAME = 0, PAIR_JSON = 1;


	public static enum WEB_PAIR_FLAVOUR{
		QR_SHARE,
		BROWSER_SHARE,
		CAST_SHARE,
		UNKNOWN
	}

	/**
	 * A missing file is not an error and starts an empty table. If loading an existing file fails,
	 * it returns false and initOK stays false, so a later call retries. properties is already
	 * assigned by then, so the path-based queries run on whatever was loaded.
	 */
	static boolean init(Context c){
		if (initOK)
			return true;
		internFile = new File(c.getFilesDir(),fName);
		if (internFile!=null && internFile.exists()){
			properties = new OrderedProperties();
			try {
				FileInputStream ois = new FileInputStream(internFile);
				properties.load(ois);
			} catch (Exception e) {
				e.printStackTrace();
				return initOK;
			}
		} else {
			properties = new OrderedProperties();
		}
		initOK = true;
		return true;
	}

	/**
	 * Rewrites the whole file from the in-memory table. Errors are only printed, so after a
	 * failure memory and file can differ.
	 */
	static void save(){
		if (!initOK)
			return;
		try {
			FileOutputStream fw = new FileOutputStream(internFile);
			properties.store(fw, "Gloo-ed Web Browsers - Example Vendor");
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * put overwrites any existing entry under the same name.
	 */
	public static void addReplace(String name, String jsonStr){
		if (!initOK)
			return;
		properties.put(name, jsonStr);
		save();
	}

	public static void deletePair(String name){
		if (!initOK)
			return;
		properties.remove(name);
		save();
	}

	public String getDetailsByName(String name){
		if (!initOK)
			return null;
		return (String)properties.get(name);
	}
	
	/**
	 * Returns null before init, for a null name, when no best address is known, or when the name
	 * is absent. An entry without a path key makes get throw JSONException to the caller.
	 */
	public static String getURLPathByName(String name) throws JSONException{
		if (!initOK || (name == null) || (CommsUtil.bestAddr==null))
			return null;
		
		String tmp = (String)properties.get(name);
		if (tmp==null)
			return null;
		JSONObject jo = new JSONObject(tmp);
		return (String)jo.get(JSON_URL_PATH);
	}

	public static String getURLByName(String name) throws JSONException{
		if (!initOK || (name == null) || (CommsUtil.bestAddr==null))
			return null;
		
		String tmp = (String)properties.get(name);
		if (tmp==null)
			return null;
		JSONObject jo = new JSONObject(tmp);
		String path = (String) jo.get(JSON_URL_PATH);
		return WEB_PAIR_SCHEME + CommsUtil.bestAddr.getStringIpAddr() + ":" + DEFAULT_PORT + path;
	}

	/**
	 * The array is sized from the name set, so it fills exactly, in the order OrderedProperties
	 * gives.
	 */
	public static String[] getListOfPairs(){
		if (!initOK)
			return null;
		Set<Object> s = properties.getListOfNames();

		String []ret= new String[s.size()];
		Iterator <Object> iter= s.iterator();
		int i=0;
		while (iter.hasNext()){
			ret[i++]=(String)iter.next();
		}
		return ret;
	}


	/**
	 * Before init both slots are null; otherwise the result depends on what getKeyByIndex returns
	 * for i.
	 */
	public static String[] getDeviceByIndex(int i){
		String [] ret ={null,null};
		if (!initOK)
			return ret;
		
		String name = properties.getKeyByIndex(i);

		ret[PAIR_NAME]=name;
		ret[PAIR_JSON] = (String) properties.get(name);

		return ret;
	}

	/**
	 * Returns false only when an entry whose path ends with pName has no ipAddr key. Null inputs,
	 * no match, or any exception all give true.
	 */
	public static boolean hasIPAddr(String pName){

		if (properties==null || (pName==null))
			return true;
		JSONObject jo;
		try {
			Iterator<Object> iter=properties.getListOfNames().iterator();

			while(iter.hasNext()){
				String name = (String)iter.next();
				String json = (String)properties.get(name);
				if (!json.contains(pName))
					continue;
				jo = new JSONObject(json);
				if ( jo.getString(JSON_URL_PATH).endsWith(pName) && (!jo.has(JSON_IP_ADDR)) ){
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Needs the stored ipAddr to equal the caller's address, ignoring case, and the path to end
	 * with pName. A candidate without ipAddr throws, which ends the whole scan with false.
	 */
	public static boolean isPaired(InetAddress addr, String pName){
		if (properties==null || (addr==null)|| (pName==null))
			return false;
		JSONObject jo;
		try {
			Iterator<Object> iter=properties.getListOfNames().iterator();

			while(iter.hasNext()){
				String name = (String)iter.next();
				String json = (String)properties.get(name);
				if (!json.contains(addr.getHostAddress()))
					continue;
				jo = new JSONObject(json);
				if ( addr.getHostAddress().equalsIgnoreCase(jo.getString(JSON_IP_ADDR))
						&& jo.getString(JSON_URL_PATH).endsWith(pName) )
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Flags are tested in the order QR, browser, cast, so an entry with several true flags reports
	 * the first. Exceptions are swallowed and give UNKNOWN.
	 */
	public static WEB_PAIR_FLAVOUR getShareType(String pName){
		if (properties==null || (pName==null))
			return WEB_PAIR_FLAVOUR.UNKNOWN;
		JSONObject jo;
		try {
			Iterator<Object> iter=properties.getListOfNames().iterator();

			while(iter.hasNext()){
				String name = (String)iter.next();
				String json = (String)properties.get(name);
				
				if (!json.contains(pName))
					continue;
				
				jo = new JSONObject(json);
				if ( jo.has(JSON_IS_QR_SHARE) && jo.getString(JSON_URL_PATH).endsWith(pName) && "true".equalsIgnoreCase(jo.getString(JSON_IS_QR_SHARE)) ) {
					return WEB_PAIR_FLAVOUR.QR_SHARE;
				} else if ( jo.has(JSON_IS_BROWSER_SHARE) && jo.getString(JSON_URL_PATH).endsWith(pName) && "true".equalsIgnoreCase(jo.getString(JSON_IS_BROWSER_SHARE)) ) {
					return WEB_PAIR_FLAVOUR.BROWSER_SHARE;
				} else if ( jo.has(JSON_IS_CAST_SHARE) && jo.getString(JSON_URL_PATH).endsWith(pName) && "true".equalsIgnoreCase(jo.getString(JSON_IS_CAST_SHARE)) ) {
					return WEB_PAIR_FLAVOUR.CAST_SHARE;
				}
				else continue;
				
			}
		} catch (Exception e) {
		}

		return WEB_PAIR_FLAVOUR.UNKNOWN;
	}

	/**
	 * A candidate without a lifetime key throws, ending the scan with false.
	 */
	public static boolean isOneShot(String pName){
		if (properties==null || (pName==null))
			return false;
		JSONObject jo;
		try {
			Iterator<Object> iter=properties.getListOfNames().iterator();

			while(iter.hasNext()){
				String name = (String)iter.next();
				String json = (String)properties.get(name);
				if (!json.contains(pName))
					continue;
				jo = new JSONObject(json);
				if ( jo.getString(JSON_URL_PATH).endsWith(pName) && jo.getInt(JSON_LONGETIVITY)==ONE_SHOT_URL)
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only queues the name; nothing is removed until cleanUp runs.
	 */
	public static void markForDeletion(String pName){
		if (properties==null || (pName==null))
			return;
		Log.d(TAG, "mark for delete " + pName);
		markedForDeletion.add(pName);
	}

	/**
	 * Deletes each queued path, then empties the queue.
	 */
	public static void cleanUp(){
		Log.d(TAG, "cleanup ");
		Iterator<String> iter = markedForDeletion.iterator();
		while(iter.hasNext()){
			String name = iter.next();
			deletePairByURLName(name);
		}
		markedForDeletion.clear();
	}
	
	public static String getPendingDownloadsHTML(String urlPath){
	    return null;
	}
	
	public static void storeJSONIntent(String uriStr, JSONIntent jSONIntent) {
	    
	}


	/**
	 * Walks a copy of the names so entries can be removed inside the loop. Every entry whose path
	 * ends with pName is removed, and the file is saved after each removal.
	 */
	public static void deletePairByURLName(String pName){
		if (properties==null || (pName==null))
			return;

		String name;

		try {
			Log.d(TAG, "deleting " + pName);
			synchronized (properties) {
				Set<Object> s = properties.getListOfNames();
				String list[] = s.toArray(new String[s.size()]);

				for( int i=0; i < list.length; i++) {
					name = list[i];
					String json = (String)properties.get(name);
					if (!json.contains(pName))
						continue;
					JSONObject jo = new JSONObject(json);
					if ( jo.getString(JSON_URL_PATH).endsWith(pName) ){
						properties.remove(name);
						save();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the caller's address in every entry whose path ends with pName, saving each through
	 * addReplace.
	 */
	public static void addIPAddrByURLName(String pName, InetAddress addr){
		if (properties==null || (pName==null))
			return;

		String name;

		try {
			Set<Object> s = properties.getListOfNames();
			for( Iterator<Object> i= s.iterator(); i.hasNext(); ) {
				name = (String)i.next();
				String json = (String)properties.get(name);
				if (!json.contains(pName))
					continue;
				JSONObject jo = new JSONObject(json);
				if ( jo.getString(JSON_URL_PATH).endsWith(pName) ){
					jo.put(JSON_IP_ADDR, addr.getHostAddress());
					addReplace(name,jo.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A non-null pName narrows candidates to JSON containing its last five characters; for
	 * "/share/ab12345" that is "12345". The first entry whose ipAddr equals the address wins.
	 */
	public static String getNameByIP(InetAddress addr, String pName){
		if (!initOK || (addr==null))
			return null;

		String name;

		try {
			Set<Object> s = properties.getListOfNames();
			for( Iterator<Object> i= s.iterator(); i.hasNext(); ) {
				name = (String)i.next();
				String json = (String)properties.get(name);
				if (!json.contains(addr.getHostAddress()))
					continue;
				if ( (pName!=null) && (!json.contains(pName.substring(pName.length()-5))) ) {// match on the last five characters of the path
					continue;
				}
				JSONObject jo = new JSONObject(json);
				if ( addr.getHostAddress().equalsIgnoreCase(jo.getString(JSON_IP_ADDR)) )
					return name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An empty table returns false without scanning; otherwise true when any entry's path ends
	 * with pName.
	 */
	public static boolean checkForCollision(String pName) {
		if (properties==null || properties.objectCount()==0) {
			return false;
		}
			
		try {
			Iterator<Object> iter=properties.getListOfNames().iterator();

			while(iter.hasNext()){
				String name = (String)iter.next();
				String json = (String)properties.get(name);
				if (!json.contains(pName))
					continue;
				JSONObject jo = new JSONObject(json);
				if ( jo.getString(JSON_URL_PATH).endsWith(pName) )
					return true;
				else continue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	
	/**
	 * Copies the ipAddr of the pName1 entry into the pName2 entry. An entry containing pName1
	 * never counts for pName2, and later matches overwrite earlier ones, so only the last
	 * candidate of each kind is checked. It returns true only when both paths end with their
	 * names.
	 */
	public static boolean cloneIPAddr(String pName1, String pName2){
		if (properties==null || (pName1==null) || (pName2==null))
			return false;

		try {
			Iterator<Object> iter=properties.getListOfNames().iterator();

			JSONObject jo1 = null;
			JSONObject jo2 = null;
			String name2 = null;

			while(iter.hasNext()){
				String name = (String)iter.next();
				String json = (String)properties.get(name);
				if (json.contains(pName1))
					jo1 = new JSONObject(json);
				else if ( json.contains(pName2)) {
					jo2 = new JSONObject(json);
					name2 = name;
				}
			}

			if ( (jo1!=null) && (jo2!=null) &&
					jo1.getString(JSON_URL_PATH).endsWith(pName1) &&
					jo2.getString(JSON_URL_PATH).endsWith(pName2) ){
				jo2.put(JSON_IP_ADDR,jo1.get(JSON_IP_ADDR));
				addReplace(name2,jo2.toString());
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


}
