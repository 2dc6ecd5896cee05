package com.prirotra.gloo;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastServerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//maintain a list of currently shareable devices: paired gloo devices, long-polling browsers,
//nearby gloo devices found by discovery, cast routes and bluetooth devices.
public class SharableDeviceActiveList {
    static Map<String, ShareableDevice> activeDeviceList;
    static boolean initOK = false;
    static ShareableDeviceAdapter activeAdapter = null;
    static ReceiveLocalIntent parent = null;
    static String TAG = "SharableDeviceActiveList";
    private static final int audio = 0;
    private static final int display = 1;
    private static final int other = 2;

    public static boolean isEmpty(){
        if( activeDeviceList == null  || activeDeviceList.size() <=0)
            return true;
        return false;
    }

    public static boolean init(ReceiveLocalIntent parent2) {
        parent = parent2;
        return init(parent2, true);
    }

    //rebuilds the list if it isn't initialized yet or a new list is requested.
    public static boolean init( Context c, boolean newList){

        if(!initOK || newList) try {

            Log.d(TAG, "initializing sharable device list");

            //seed the list with the paired gloo devices.
            PairedList.init(c);
            String[] pairs = PairedList.getListOfPairs();
            activeDeviceList =  java.util.Collections.synchronizedMap(new LinkedHashMap<String, ShareableDevice>(pairs.length + 5));

            for(int i = 0; i< pairs.length;i++)
                activeDeviceList.put(pairs[i], new ShareableDevice(pairs[i], ShareableDevice.SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE));

            //add active non-paired browser long-polling devices.
            if(LongPollList.getLongPollListSize()>0){
                String[] avail = LongPollList.getActiveList();

                for(int i = 0; i< avail.length;i++){
                    activeDeviceList.put(avail[i],  new ShareableDevice(avail[i], ShareableDevice.SHARABLE_DEVICE_TYPES.BROWSER));
                    Log.d(TAG, " adding browser device :" + avail[i]);
                }
            }

            //start the mdns discoverer, or kick it if it is already querying.
            if( c instanceof Activity) {
                MCastServerController mcast = MCastServerController.retrieveInstance(c);
                if(!mcast.isQuerying())
                    mcast.startQuerying(true);
                else mcast.giveItAKick(); //rerun the UDP.Receiver
            }

            initOK = true;

        } catch (Exception e) {

            e.printStackTrace();

        }
        return initOK;
    }


    public static ShareableDevice getDeviceByName(String name){
        if(!initOK)
            return null;
        if(name == null || name.length() < 1)
            return null;
        return activeDeviceList.get(name);

    }


    public static void stopSearching(Context c){
        MCastServerController mcast = MCastServerController.retrieveInstance(c);
        //querying is left on for hard wired devices.
        if(mcast.isQuerying()) {
            if (!CommsUtil.isHardWiredDevice(c))
                mcast.stopQuerying();
        }
    }


    //add chromecast device; the default route is skipped.
    public static void addCastRoute(MediaRouter.RouteInfo device){
        if(!initOK)
            return;
        if( device.isDefault())
            return;
        Log.d(TAG, " adding cast route :" + device.getName());
        activeDeviceList.put(device.getName(), new ShareableDevice(device.getName(), ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST, device));


        if(parent != null && parent instanceof ReceiveLocalIntent)
            parent.callBackUpdateSimpleAdapter();

    }

    //returns a copy of the current device list.
    public static List<ShareableDevice> getDeviceList() {
        if (!initOK || activeDeviceList == null)
            return null;
        return new ArrayList<ShareableDevice>(activeDeviceList.values());
    }

    //get a list of ShareableDevice objects from some flatland String array of names.
    public static List<ShareableDevice> getDeviceListFromNames(String[] names, ShareableDevice.SHARABLE_DEVICE_TYPES type){

        List<ShareableDevice> tmp = null;
        if(names == null)
            return new ArrayList<ShareableDevice>(0);

        tmp = new ArrayList<ShareableDevice>(names.length);
        for(int i=0;i<names.length; i++){
            tmp.add(new ShareableDevice(names[i], type));
        }


        return tmp;
    }


    //merge a set of flatland search results into our bonafide list of ShareableDevices
    public static void searchResults(String[] list){
        if(!initOK || activeDeviceList == null || list == null)
            return;



        for(int i=0;i<list.length; i++){

                    activeDeviceList.put(list[i], new ShareableDevice(list[i], ShareableDevice.SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE));
                    Log.d(TAG, " adding gloo device :" + list[i]);

        }
    }

    //get a set of devices that can display/play this type of intent.
    public static List<ShareableDevice> getMatchingDeviceList(String type){

        int dev_type = other;
        if(!initOK || activeDeviceList == null )
        {Log.d(TAG, "empty dev list");
            return null;}

        if(type != null) {
            if (type.startsWith("audio"))
                dev_type = audio;
            else if (type.startsWith("video") || type.startsWith("image")) {

                dev_type = display;
            }
            else dev_type = other;

            // video formats other than mp4/webm are treated as other
            if(type.startsWith("video")){
                if(!(type.startsWith("video/mp4")||  type.startsWith("video/webm") || type.startsWith("video/*")))
                    dev_type = other;
            }
        }
        List<ShareableDevice> tmp = new ArrayList<ShareableDevice>(activeDeviceList.size());
        for (Map.Entry<String, ShareableDevice> entry : activeDeviceList.entrySet()) {
            ShareableDevice value = entry.getValue();

            switch(dev_type){
                case (audio): tmp.add(value); Log.d(TAG, "device matches intent, adding :" + value.getDeviceName()); break;
                //speaker cast devices are left out for display types
                case (display):
                    if(  !value.isChromeCast() || (value.isChromeCast() && value.getCastDevicetype() != MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER))
                        {
                        tmp.add(value);
                        Log.d(TAG, "device matches intent, adding :" + value.getDeviceName());
                    }
                    break;
                case (other): if(value.isChromeCast())break;
                    tmp.add(value);Log.d(TAG, "device matches intent, adding :" + value.getDeviceName()); break;
            }






        }

        return tmp;
    }



    //remove chromecast device
    public static void removeCastRoute(MediaRouter.RouteInfo device){
        activeDeviceList.remove(device.getName());
        if(parent != null && parent instanceof ReceiveLocalIntent)
            parent.callBackUpdateSimpleAdapter();

    }

    //remove blue tooth  device
    public static void removeBlueToothRoute(BluetoothDevice device){
        if(!initOK)
            return;
        Log.d(TAG, " removing BT device :" + device.getName());
        activeDeviceList.remove(device.getName() + " [BT]");
        if(parent != null && parent instanceof ReceiveLocalIntent)
            parent.callBackUpdateSimpleAdapter();


    }

    //add new blue tooth  device
    public static void addBlueToothRoute(BluetoothDevice device){
        if(!initOK)
            return;
        Log.d(TAG, " adding BT device :" + device.getName());
        activeDeviceList.put(device.getName() + " [BT]", new ShareableDevice(device.getName() +" [BT]", ShareableDevice.SHARABLE_DEVICE_TYPES.BLUETOOTH, device));
        if(parent != null && parent instanceof ReceiveLocalIntent)
            parent.callBackUpdateSimpleAdapter();

        if(activeAdapter != null){
            activeAdapter.addDevice(activeDeviceList.get(device.getName()+" [BT]"));
            activeAdapter.notifyDataSetChanged();
        }
    }

    public static void setNotifyDatasetChange(ShareableDeviceAdapter adapter){
        activeAdapter = adapter;
    }
}
