package com.prirotra.gloo;

import android.content.Context;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.launch.DataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;

/**
 * List of paired devices, persisted to an ordered properties file
 * that maps each device name to its JSON details.
 */
public class PairedList {

	
	public final static String LOOPBACK_NAME = "Loop-Back (this device)";
	private static File internFile;
	static OrderedProperties pairedProperties;
	static Map<String,Boolean> pingList = new LinkedHashMap<String, Boolean>();

	private static boolean initOK = false;
	/** index into view */
	static int defaultIndex = 0;
	static int PAIR_NAME = 0;
	static int PAIR_JSON = 1;

	static String fName = "/" + "paired_devices.properties";
	private static String TAG = "PairedList";
	static Context parent;
	
	/** initialise from persisted file on startup */
	public static boolean init( Context caller ) {
		// Repeated calls return at once, so the first caller's context stays in parent and later
		// contexts are ignored.
		if (initOK) return true;
		Log.d(TAG,"Init - load  list of pairs");
		parent = caller;
		String pathToExternalStorage = caller.getFilesDir() + fName;
		internFile = new File(caller.getFilesDir() , fName);
		// If loading fails, initOK stays false, so every call that checks it does nothing and the
		// next init call retries the load.
		if (internFile != null && internFile.exists()) {
			Log.d(TAG,"Init - opening list of pairs in file " + pathToExternalStorage);
			pairedProperties = new OrderedProperties();
			FileInputStream in;
			try {
				in = new FileInputStream(internFile);
				pairedProperties.load(in);
				in.close();
				// initOK must be true before addLoopBack and save, because both return early while
				// it is false.
				initOK = true;
				if ( Log.LOGCAT ) {
					Scanner mySc = new Scanner(internFile);
					String dis = mySc.useDelimiter("\\A").next();
					mySc.close();
	 				Log.d(TAG,dis);
				}
				// The loop-back entry is rewritten with the current address on every successful
				// start and then saved.
				PairedList.addLoopBack();
				registerShortcuts();
				return true;
			} catch (Exception e ) {
				Log.d(TAG,e.toString());
				e.printStackTrace();
				return initOK;
			}
		}
		// A new install registers no shortcuts, since the list starts empty.
		Log.d(TAG,"Init - new install -empty pair list");
		pairedProperties = new OrderedProperties();	
		initOK = true; 
		PairedList.addLoopBack();
		return true;
	}

	/** register a shortcut for each paired device */
	static void registerShortcuts() {
		Set<Object> names = pairedProperties.getListOfNames();
		for ( Object nm : names ) {
			 ShortCutActivity.activateShortcut(parent, (String)nm);
		}
	}
	
	/** if we have a valid IP address,
	 * make sure its in the list */
	public static void addLoopBack() {
		try {
			// at the app's start the address may not have been looked up yet
			if ( CommsUtil.bestAddr==null ) CommsUtil.getBestNetworkInterface(parent);
		} catch (Exception e) {
			Log.d(TAG,e.toString());
		}
		// With no local address, no loop-back entry is added, but init still reports success.
		if ( CommsUtil.bestAddr==null ) return;
		if ( initOK ) {
	   		Log.d(TAG," adding loopback to list");
	   		pairedProperties.put(LOOPBACK_NAME,
	   				"{name:\""+LOOPBACK_NAME+"\",IPAddr:\"" +  CommsUtil.bestAddr.getStringIpAddr()+"\",port:6100,isGroup = false}");
	 		save();
		}
	}
	
	/** is the item at index the LOOPBACK_NAME
	 * @param index 
	 * @return true yes
	 */
	public static boolean isLoopBackDevice( int index ) {
		String nm = pairedProperties.getKeyByIndex(index);
		if ( LOOPBACK_NAME.equalsIgnoreCase(nm))
			return true;
		return false;
	}
	
	/** persist to flash */
	static void save() {
		if (!initOK) return;
		Log.d(TAG," save pair list file ");
		FileOutputStream out;
		try {
			// The whole file is rewritten on every save, so the file always holds the complete
			// current list.
			out = new FileOutputStream(internFile);
			pairedProperties.store(out, "Gloo-ed Devices - Sample Vendor");
			out.close();
			
			// dev - show the properties ....////
			if ( Log.LOGCAT ) {
				Scanner mySc = new Scanner(internFile);
				String dis = mySc.useDelimiter("\\A").next();
				mySc.close();
				Log.d(TAG,dis);
			}
		} catch (Exception e) {
			Log.d(TAG,e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * assumes IP or hostname in json are unique
	 * @param addr the address to look for
	 * @return true if paired
	 */
	public static boolean isPaired(InetAddress addr) {
		if ( pairedProperties==null) return false;

		try {
			Set<Object> names = pairedProperties.getListOfNames();

			for ( Object onm : names ) {
				String nm = (String)onm;
				String js = (String)pairedProperties.get(nm);
				if ( js.contains(addr.getHostAddress()) ) {
					JSONObject obj = new JSONObject(js);
					if ( addr.getHostAddress().equalsIgnoreCase(
							obj.getString("IPAddr")) )
						return true;
				} else if ( js.contains(addr.getHostName()) ) {
					JSONObject obj = new JSONObject(js);
					// A missing field throws inside the loop, which ends the whole scan and
					// returns false without checking the remaining entries.
					if ( addr.getHostName().equalsIgnoreCase(
							obj.getString("hostName")))
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;

	}

	/**
	 * Save pair - if new pair, notify other views 
	 * @param name - of pair
	 * @param details - json 
	 */
	public static void addReplace(String name, String details) {
		if (!initOK) return;
		// Computed before put, because after put the name is always present.
		boolean newPair = !pairedProperties.containsKey(name);
		pairedProperties.put(name, details);
		save();
		Log.d(TAG, "new pair: " + details );
		if ( newPair ) {
			// Only new names trigger the notification; a replaced entry still gets its shortcut
			// activated again.
			DataModel.newPairingNotification(getListOfPairs());
		}
		ShortCutActivity.activateShortcut(parent, name);
		// Always the last position, even when an existing name was replaced.
		defaultIndex = pairedProperties.objectCount() - 1;
	}
	/**
	 * Save pair - if new pair, notify other views 
	 * @param d - a Gloo device details
	 */
	public static void addReplace(GlooDevice d) {
		if ( d == null ) return;
		addReplace( d.getName(), d.toJSON() );
	}	
	
	/** remove
	 * @param name - of device */
	public static void deletePair(String name) {
		if (!initOK) return;
		pairedProperties.remove(name);
		save();
		DataModel.newPairingNotification(getListOfPairs());
		ShortCutActivity.deActivateShortcut(parent, name);
	}
	
	/** get by name
	 * @param name -of device
	 * @return json */
	public static String getDetailsByName(String name) {
		if (!initOK) return null;
		if ( name == null ) return null;
		return  (String)pairedProperties.get(name);
	}
	
	/**
	 * @param name
	 * @return PairedList entry for name as GlooDevice
	 */
	public static GlooDevice getGlooDeviceByName( String name ) {
		if ( name == null ) return null;
		if (!initOK) return null;
		try {
			String json = (String)pairedProperties.get(name);
			if ( json==null ) return null;
			return new GlooDevice( json );
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** get names to display
	 * @return list of names */
	public static String[] getListOfPairs() {
		if (!initOK) return null;
		Set<Object> names = pairedProperties.getListOfNames();
		String [] namesA = new String[names.size()];
		int i = 0;
		for (Object nm : names ) {
			namesA[i++] = (String) nm;
		}
		return namesA;
	}
	
	/** index of latest added pair
	 * @return last index */
	public static int getDefaultIndex() {
		// Derived from the count, not from defaultIndex, so setDefaultIndex has no effect here; an
		// empty list gives -1.
		return pairedProperties.objectCount() - 1;
		}

	/** set the default or last index
	 * @param defaultIndex the defaultIndex to set
	 */
	public static void setDefaultIndex(int defaultIndex) {
		PairedList.defaultIndex = defaultIndex;
	}

	/** return key, value pair
	 * @param ix
	 * @return array of name, json pair  */
	public static String[] getDeviceByIndex(int ix) {
		// Callers get {null, null} rather than null when not initialised or when the index has no
		// key.
		String[] key_val = {null,null};
		if ( !initOK ) return key_val;
		String nm = pairedProperties.getKeyByIndex(ix);
		if ( nm==null) return key_val;
		key_val[PAIR_NAME] = nm;
		key_val[PAIR_JSON] = (String)pairedProperties.get(nm);
		return key_val;
	}

	/** get list row number that matches the name param
	 * @param name the name of device to look for
	 * @return index (-1 no match */
	static int getIndexByName(String name) {
		if ( name == null) return -1;
		for (int i = 0; i < pairedProperties.objectCount(); i++ ) {
			String nm = pairedProperties.getKeyByIndex(i);
			// The match ignores case, and the first match wins.
			if ( nm.equalsIgnoreCase(name) ) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * @return true if not initialised or no pairs are stored
	 */
	public static boolean isEmpty() {
		if ( !initOK) return true;
		if ( pairedProperties==null || pairedProperties.objectCount()==0)
			return true;
		return false;
	}
	
	
	/** get the name of a device (paired)
	 * @param addr
	 * @return name of device at IP
	 */
	public static String getNameByIP(InetAddress addr) {
		if ( !initOK ) return null;
		try {
			Set<Object> names = pairedProperties.getListOfNames();

			for ( Object onm : names ) {
				String nm = (String)onm;
				String js = (String)pairedProperties.get(nm);
				// Same filter-then-exact match as isPaired, by IP only; this returns the JSON name
				// field rather than the stored key.
				if ( js.contains(addr.getHostAddress()) ) {
					JSONObject obj = new JSONObject(js);
					if ( addr.getHostAddress().equalsIgnoreCase(obj.getString(
							"IPAddr")) )
						return obj.getString("name");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}

	/**
	 * @param addr ip address to find
	 * @return GlooDevice
	 */
	public static GlooDevice getDeviceByIP( InetAddress addr) {
		if ( !initOK ) return null;
		
		try {
			Set<Object> names = pairedProperties.getListOfNames();

			for ( Object onm : names ) {
				String nm = (String)onm;
				String js = (String)pairedProperties.get(nm);
				if ( js.contains(addr.getHostAddress()) ) {
					JSONObject obj = new JSONObject(js);
					if ( addr.getHostAddress().equalsIgnoreCase(obj.getString(
							"IPAddr")) )
						return new GlooDevice(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}
	
	/** reset for pinging - devices not yet pinged count as not pingable
	 */
	public static void resetPingList() {
		// Every name counts as not pingable until setDevicePingStatus records it again.
		pingList = new LinkedHashMap<String, Boolean>();
	}
	
	/**
	 * @param name ..of device
	 * @param status (true)
	 */
	public static void setDevicePingStatus(String name, boolean status) {
		pingList.put( name, new Boolean(status));
	}

	/**
	 * @param name of pair that may require pinging first
	 * @return pingable (provided a ping to it has been done and updated for this pair
	 */
	public static boolean isPingable(String name) {
		if ( pingList == null ) return false;
		if (pingList.containsKey(name) ) {
			 return pingList.get(name).booleanValue();
		}
		return false;
	}


}//eof
