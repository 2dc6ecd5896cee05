package com.prirotra.gloo;

import com.prirotra.gloo.debug.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

public class NearbyGlooDevices {

	/**
	 * The skip list orders and de-duplicates through GlooDevice.compareTo, not through the name
	 * match used below.
	 */
	static volatile ConcurrentSkipListSet<GlooDevice> nearbyDevices =  new ConcurrentSkipListSet<GlooDevice>();

	public static void addReplace(GlooDevice newDevice) {
		Log.d("NearByglooDev", " found a device nearby named=" + newDevice.name+", hostname="+newDevice.getHostName());
		
	    // only add device if its not already in there under the same name
		// swap out the old one unless it has a pairing pending
		
		if(!nearbyDevices.isEmpty()) {
		
			for(GlooDevice device : nearbyDevices) {
				// Names match case-insensitively. A device with a pairing pending is kept, and the
				// new one is dropped.
				if(newDevice.name.equalsIgnoreCase(device.name)){
					
					if(device.isPairPending())
						return;
					
					// The lock only excludes other blocks locking the set. Lock-free readers may
					// see neither device between remove and add.
					synchronized (nearbyDevices) {
						nearbyDevices.remove(device);
						nearbyDevices.add(newDevice);
					}
					return;
				}
			}
		}
		
		synchronized (nearbyDevices) {
			nearbyDevices.add(newDevice);
		}
	}

	public static GlooDevice findByDeviceName(String deviceName) {

		if(!nearbyDevices.isEmpty()) {
			for(GlooDevice device : nearbyDevices) {
				// deviceName must be non-null.
				if(deviceName.equalsIgnoreCase(device.name))
					return device;
			}
		}
		
		return null;
	}

	public static void reset() {
		Log.d("NearByGlooDevices", "Nearby Device list is reset");
		Log.requestStackTrace();
		synchronized (nearbyDevices) {
			nearbyDevices.clear();
		}
	}
	
	public static boolean isEmpty() {
		return nearbyDevices.isEmpty();
	}


	/**
	 * Weakly consistent; iteration never throws ConcurrentModificationException.
	 */
	public static Iterator<GlooDevice> iterator() {
		return nearbyDevices.iterator();
	}

	
	///////////////  FIND SPECIFIC DEVICE ON RECEPUTION OF NEAR BY IP ADDRESS ////////////
	//
	// Checks for a pairing in progress and lets the pair connect have
	// priority over nearby devices
	public static GlooDevice findPairPendingDeviceByIp(String ipAddr) {
		
		for(GlooDevice device : nearbyDevices) {
			
			// getIpAddr must be non-null; the host name may be null and is skipped.
			if(device.getIpAddr().equalsIgnoreCase(ipAddr) && device.isPairPending())
				 return device;
			if(device.getHostName() == null)continue;
			if(device.getHostName().equalsIgnoreCase(ipAddr) && device.isPairPending())
				 return device;
		}
		
		return null;
	}

	///////////////  STUFF INTO ARRAY THE LIST OF KNOWN NAMES /////////////
	//
	// nearbyDevices is a sorted set, so the names come out in its ordering; returns null when empty
	public static String[] getListOfDevices() {
	
		String[] names = null;
		if(!nearbyDevices.isEmpty()) {
		
			synchronized (nearbyDevices) {
				names = new String[ nearbyDevices.size()];
				Iterator<GlooDevice> iter = nearbyDevices.iterator();
			
				int i = 0;
				while(iter.hasNext()){
					GlooDevice device = iter.next();
					names[i++] = device.name;
				}
			}
		}
		return names;
	}

}
