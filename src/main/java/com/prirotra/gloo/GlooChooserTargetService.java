/*
 * Builds the direct-share targets shown in the Android share sheet. It first initializes the
 * paired and active device lists, then reads the active list and turns each device that is not a
 * Chromecast into a ChooserTarget aimed at ReceiveLocalIntent. Each target's icon and rating come
 * from substrings of the device name and from the device's browser and TV flags. Its extras carry
 * its position, name, a share token and a fixed device type. A last target, with the top rating,
 * opens PairingSearchActivity to look for nearby devices.
 */
package com.prirotra.gloo;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;

/**
 * ChooserTargetService exists only from API 23 (M), so this class is marked for that level.
 */
@TargetApi(Build.VERSION_CODES.M)
public class GlooChooserTargetService extends ChooserTargetService {

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        List<ChooserTarget> targets = new ArrayList<>();
        // Counts only targets actually added, so deviceIndex is the position among emitted
        // targets. For the list [A, Chromecast, B], A gets 0 and B gets 1.
        int count = 0;
        ComponentName componentName = new ComponentName(this.getPackageName(), ReceiveLocalIntent.class.getCanonicalName());
        // Issued once per call, so every target in this batch carries the same token.
        String shareToken = ShareTokens.issueNewToken(-1, this);
        Icon iconGloo = Icon.createWithResource(this, R.drawable.air_share);
        Icon iconWeb = Icon.createWithResource(this, R.drawable.browser);
        Icon iconChromecast = Icon.createWithResource(this, R.drawable.ic_tv);
        // Both lists are initialized before getDeviceList is read, so the loop sees the list built
        // by this init.
        PairedList.init(GlooApplication.getInstance());

        SharableDeviceActiveList.init(this, true);

        List<ShareableDevice> theList = SharableDeviceActiveList.getDeviceList();

        // These starting values are always overwritten, because every branch of the chain below
        // sets both icon and rating.
        Icon thisIcon = iconGloo;
        float rating = 0.9f;
        for (ShareableDevice a_sharable_device : theList)
        {
            if(a_sharable_device.getType() == ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST){
                continue;
            }
            String actualDeviceName = a_sharable_device.getDeviceName();
            // Device names that look like TVs or media players get the TV icon and a higher rating
            if(actualDeviceName.contains("Player")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("TV")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("PHILIPS Q")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("BRAVIA")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("Amazon AFT")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("HDMI")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("Video")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("Box")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("BOX")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("Skyworth globe")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (actualDeviceName.contains("Room")) {
                thisIcon = iconChromecast;
                rating = 0.95f;
            }
            else
            if (a_sharable_device.isBrowser()) {
                thisIcon = iconWeb;
                rating = 0.96f;
            }
            else {
                thisIcon = iconGloo;
                rating = 0.9f;
                // A "Loop-Back" name keeps the app icon but drops to 0.75, ranking it below other
                // devices.
                if (actualDeviceName.contains("Loop-Back")) {
                    thisIcon = iconGloo;
                    rating = 0.75f;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("deviceIndex", count);
            bundle.putString("deviceName", actualDeviceName);
            bundle.putString("shareToken", shareToken);
            // Every device target reports PAIRED_GLOO_DEVICE here, whatever getType returned.
            bundle.putInt("deviceType", ShareableDevice.SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE.getId());
            // These flag checks change only the icon, not the rating. isTv is tested last, so a
            // device flagged as both browser and TV ends up with the TV icon.
            if (a_sharable_device.isBrowser()) {
                thisIcon = iconWeb;
            }
            if (a_sharable_device.isTv()) {
                thisIcon = iconChromecast;
            }
            targets.add(new ChooserTarget(actualDeviceName, thisIcon, rating, componentName, bundle));
            ++count;
        }

        ComponentName pairingNameSearch = new ComponentName(this.getPackageName(), PairingSearchActivity.class.getCanonicalName());
        Bundle pairBundle = new Bundle();
        pairBundle.putString("startServer", "true");
        // A rating of 1f is above every device rating (at most 0.96), so this entry ranks first.
        // Its startServer extra is the string "true", not a boolean.
        targets.add(new ChooserTarget("Search Nearby..", iconGloo, 1f, pairingNameSearch, pairBundle));
        return targets;
    }

}
