/*
 * Describes one share target by name and SHARABLE_DEVICE_TYPES, holding its backing object only as
 * a plain Object. Paired devices learn whether they are TVs at construction and fetch their
 * GlooDevice lazily in getBackingObject; cast routes copy device type and volume handling from the
 * MediaRouter route. Equality uses name and type only, which lets ShareableDeviceAdapter drop
 * repeated entries.
 */
package com.prirotra.gloo;

import androidx.mediarouter.media.MediaRouter;

import java.util.Objects;

/**
 * Encapsulates 'device' object backings to remove GmsCore JARs from having to be loaded 
 * on non-current devices.
 *
 */
public class ShareableDevice {
     Object device  = null;
     SHARABLE_DEVICE_TYPES type = null;
     boolean isTv = false;
     /**
      * Stays -1 unless a CHROME_CAST route supplied its device type.
      */
     int castDevicetype = -1;
     boolean volControls = false;

     public int getCastDevicetype() {
		return castDevicetype;
	}



	public boolean hasVolControls() {
		return volControls;
	}



	//chrome cast will be fuzzy in terms of details...
    
     String deviceName;
    
     public ShareableDevice(Object deviceObj){
    	 device = deviceObj;    	 
     }
     
     /**
      * isTv becomes true only for a paired type whose name PairedList resolves to a TV device; the
      * backing object is left null for getBackingObject to fill.
      */
     public ShareableDevice(String byName, SHARABLE_DEVICE_TYPES type){
    	 deviceName = byName;
    	 this.type = type;
    	 //check pairedList for device by the right name..
    	 if(type == SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE){
    		GlooDevice ref = PairedList.getGlooDeviceByName(deviceName);
    		if(ref != null && ref.isTV()){
    			isTv = true;
    		}
    	 }
     }

     public ShareableDevice(String byName, SHARABLE_DEVICE_TYPES type, Object deviceObj){
    	 deviceName = byName;
    	 this.type = type;
    	 device = deviceObj;
    	 //and a bunch of cast device data....
    	 if(type == SHARABLE_DEVICE_TYPES.CHROME_CAST &&
    			 deviceObj instanceof MediaRouter.RouteInfo && 
    			 deviceObj != null ){
    		 // Volume controls count only when the route reports variable playback volume.
    		 MediaRouter.RouteInfo cast = (MediaRouter.RouteInfo)deviceObj;
    		 castDevicetype = cast.getDeviceType();
    		 volControls = cast.getVolumeHandling() ==   MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE;
    	 }
     }

     public Object getBackingObject(   ){
    	 // A paired device's GlooDevice is looked up by name on first request and cached; it stays
    	 // null if PairedList has no such name, so the next call tries again.
    	 if(device == null && type == SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE && deviceName != null){
    		 device = PairedList.getGlooDeviceByName(deviceName);
    	 }
    	 return device;
     }
     
     public SHARABLE_DEVICE_TYPES getType(){
    	 return type;
     }
     
     public  String getDeviceName(){
    	 return deviceName;
     }
     
     public enum SHARABLE_DEVICE_TYPES {
    	 /**
    	  * Each type carries a fixed id returned by getId.
    	  */
    	 PAIRED_GLOO_DEVICE(0),NEARBY_GLOO_DEVICE(1), BROWSER(2),CHROME_CAST(3),BLUETOOTH(4);
    	 private int id;
    	 SHARABLE_DEVICE_TYPES(int id){this.id = id;}
    	 public int getId() {return id;}
     }
     
     public boolean isPairedGlooDevice(){
    	 return type == SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE;
     }
     public boolean isNearByGlooDevice(){
    	 return type == SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE ;
     }
     public boolean isBrowser(){
    	 return type == SHARABLE_DEVICE_TYPES.BROWSER;
     }
     
     public boolean isTv(){
    	 return isTv ;
     }
    
     public boolean isChromeCast(){
    	 return type == SHARABLE_DEVICE_TYPES.CHROME_CAST;
     }

     public boolean isBluetooth(){
    	 return type == SHARABLE_DEVICE_TYPES.BLUETOOTH;
     }

     /**
      * Entries of the same name and type are the same device, so a list can drop repeats of it.
      */
     @Override
     public boolean equals(Object o){
    	 return o instanceof ShareableDevice && type == ((ShareableDevice)o).type
    			 && Objects.equals(deviceName, ((ShareableDevice)o).deviceName);
     }

     @Override
     public int hashCode(){
    	 // Hashes the same two fields equals compares, so equal devices land together in a
    	 // LinkedHashSet.
    	 return Objects.hash(deviceName, type);
     }

}
