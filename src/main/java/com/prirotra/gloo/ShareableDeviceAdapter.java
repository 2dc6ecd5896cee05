/*
 * Backs a list of ShareableDevice rows, each showing the bold device name with an icon for its
 * type, plus a green or red icon from PairedList.isPingable and a remote name for paired devices.
 * addMoreDevices appends devices by name and drops repeats, setting recentChanges instead of
 * notifying; the caller reads and clears that flag with getResetRecentChanges and then calls
 * notifyDataSetChanged. Observers are held in the adapter's own list, and notification runs them
 * on the UI thread.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 *  adapter that handles the presentation of shareable devices
 *  .. and a green/red for pingability of paired devices
 *  
 *
 */
public class ShareableDeviceAdapter extends BaseAdapter {

    Context context;
    boolean recentChanges = false;
    ArrayList<ShareableDevice> deviceList;
    private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    public ShareableDeviceAdapter(Context context, List<ShareableDevice> deviceList) {
       this.context = context;
       // Copies the list, so later adds and deduplication leave the caller's list untouched.
       this.deviceList = new ArrayList<ShareableDevice>(deviceList);
    }
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.clear();
    }
    /**
     * notifyDataSetChanged must to be called from the ui thread
     */
    @Override
    public void notifyDataSetChanged()  {
        //post the observer callbacks onto the UI thread
        if(context instanceof Activity){
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    for(Iterator<DataSetObserver> iterator = observers.iterator(); iterator.hasNext();) {
                        DataSetObserver observer = iterator.next();
                        observer.onChanged();
                    }
                }
            });
        }
    }
    
  
    
    /**
     * Repeats are removed by name and type, keeping the first entry and its order. For example,
     * with paired "A" present and ["A","B"] added, the list grows to 3 then shrinks to 2, and 2 >
     * 1 sets the flag.
     */
    public void addMoreDevices(String[]array, ShareableDevice.SHARABLE_DEVICE_TYPES type){
    	int initSize = deviceList.size();
    	for(int idx = 0; idx< array.length; idx++){
    		deviceList.add(new ShareableDevice(array[idx],type));
    	}
    	LinkedHashSet<ShareableDevice> tmp = new LinkedHashSet<ShareableDevice>(deviceList);
    	deviceList = new ArrayList<ShareableDevice>(tmp);
    	if(deviceList.size() > initSize){ //need to notifyChanged() .. but leave it in the hands of the caller
    		recentChanges  = true;
    	}
    }
    
    public boolean getResetRecentChanges(){
    	boolean rc = recentChanges;
    	recentChanges = false;
    	return rc;
    }

    @Override
    public int getCount() {
       return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of an exception.
        try {
            return deviceList.get(position);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
       return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

       LayoutInflater mInflater = (LayoutInflater)
    		   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       ViewHolder holder;

        // A recycled row reuses its ViewHolder, so the two TextViews are looked up only when a row
        // is first inflated.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.paired_device_item, null);
            holder = new ViewHolder();
            holder.deviceName = (TextView) convertView.findViewById(R.id.devicename);
            holder.remoteName = (TextView) convertView.findViewById(R.id.remotename);
            convertView.setTag(holder);
       } else{
            holder = (ViewHolder)convertView.getTag();
       }
       // The yellow icon stays for nearby devices and for paired ones with no name.
       Drawable shape = context.getResources().getDrawable(R.drawable.ic_launcher_yel);
       ShareableDevice backing = deviceList.get(position);
       String deviceName = backing.getDeviceName();
        SpannableString boldText = new SpannableString(deviceName);
		boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), 0);
		holder.deviceName.setText(boldText);
		if(backing.isBrowser()){
	       	shape = context.getResources().getDrawable(R.drawable.browser);
	         } else if (backing.isChromeCast()){
	        	shape = context.getResources().getDrawable(R.drawable.cast_black);
	        } else if(backing.isBluetooth()){
	        	shape = context.getResources().getDrawable(R.drawable.bluetooth);
	        } else if(backing.isPairedGlooDevice()){ 
		        if( deviceName != null){
			        	if(PairedList.isPingable(deviceName)){
			           		shape = context.getResources().getDrawable(R.drawable.ic_launcher_grn);
			        	} else {
			           		shape = context.getResources().getDrawable(R.drawable.ic_launcher_red);
			        	}
		        } 
	        } 
        // setCompoundDrawables uses the drawable's bounds as given, so they must be set, here to
        // 88 by 88 pixels.
        shape.setBounds(0, 0, 88, 88);
        holder.deviceName.setCompoundDrawables(shape, null,null,null);
        holder.deviceName.setCompoundDrawablePadding(15);
       
        holder.remoteName.setText("");		// a recycled row may still show another device's remote
        if( deviceName != null && backing.isPairedGlooDevice()){
   		    GlooDevice ref =  PairedList.getGlooDeviceByName(deviceName);
   		    // A remote label appears only for a paired device that PairedList finds and that has a
   		    // remote.
   		    if( ref != null  && (ref.getRemote()) != null ){
   		    	holder.remoteName.setText("      Remote : " + ref.getRemoteDisplayName());
   		    }
        }
       return convertView;
    }
    
    private class ViewHolder {
        TextView deviceName;
        TextView remoteName;
     }
    
    /**
     * Appends without removing repeats or setting recentChanges.
     */
    public void addDevice(ShareableDevice obj){
        deviceList.add(obj );
    } 
 }
