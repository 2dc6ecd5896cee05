/*
 * Reacts to system broadcasts by starting the app's screens: after boot it may open MainActivity
 * minimised, and on power or network changes it opens WakeUpServerActivity while HTTPService
 * reports itself started. Every call to onReceive first reloads recvMode and startOnBoot from
 * shared preferences. It then handles boot, power connected and power disconnected by action name,
 * and treats any other action as a connectivity change. The instance fields are refilled on each
 * call, while the static isACConnected keeps the last power state across calls within the process.
 */
package com.prirotra.gloo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;

import java.util.Iterator;
import java.util.Set;

/*****************
 Boot Receiver: Broadcast Receiver class, this is called by Android system when the 
 boot is completed and other Broadcast events such as Connectivity change etc., 
 Boot Receiver, when it receives the boot completed broadcast, it checks if the startOnBoot 
 preference value is set to true. If yes, then it start the Main Activity .
 *******************/
public class BootReceiver extends BroadcastReceiver {
    private static String TAG = "BootReceiver";
    /**
     * It is static so the power state outlives a single onReceive call; only the power broadcasts
     * write it, and it is false until the first one arrives.
     */
    private static boolean isACConnected;
    private static transient boolean isStartPending = false;
    private static SharedPreferences mPrefs;
    WebServerController webCtrl = null;
    MCastServerController mcastCtrl = null;
    int recvMode = WifiSettingsFragment.RECV_OFF;
    boolean startOnBoot = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        //---when the BroadcastReceiver receives an intent 
        String action = intent.getAction();

        Log.d(TAG, "******** BroadCast Revceiver Action is " + action);

        // The file name follows the package_preferences pattern that PreferenceManager uses for
        // default preferences; recvMode falls back to RECV_OFF and startOnBoot to false when
        // unset.
        mPrefs = context.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
        recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_OFF);
        //get data from the shared prefernces of the app
        startOnBoot = mPrefs.getBoolean("startOnBoot", false);

        if (Log.LOGCAT) {
            dumpIntent(intent);
        }
        Log.d(TAG, "recvMode=" + recvMode + ", startOnBoot=" + startOnBoot);

        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {
            Log.d(TAG, "\n ************* Boot completed broadcast ************\n ");
            //if boot completed and start on boot is checked then start the server
            if (startOnBoot && recvMode >= WifiSettingsFragment.RECV_MAN) {
                Intent startUpIntent = new Intent(context, MainActivity.class);
                startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startUpIntent.putExtra("minimizeApp", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //only start the activity from the broadcast receiver on API level 24 and above
                    isStartPending = true;
                    context.startActivity(startUpIntent);
                }
            } else {
                Log.d(TAG, "Air-share start onBoot is false. ");
            }
            return;
        } else if (action.equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED")) {
            // Both power branches return right after handling, so they never reach the
            // connectivity checks below.
            isACConnected = true;
            Log.d(TAG, "\n ************* power connected broadcast ************\n ");
            try {
                if (HTTPService.isSvcStarted(context)) {
                    // NEW_TASK is required to start an activity from a non-activity Context, and
                    // NO_HISTORY keeps the woken screen off the back stack once it is left.
                    Intent startUpIntent = new Intent(context, WakeUpServerActivity.class);
                    startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startUpIntent.putExtra("minimizeApp", true);
                    startUpIntent.putExtra("isACConnected", true);
                    context.startActivity(startUpIntent);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return;
        } else if (action.equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            Log.d(TAG, " power disconnected ");
            isACConnected = false;
            // On unplugging, an existing MCastServerController is switched to
            // RUN_MAKE_VISIBLE_LISTENER and told to stop listening; when retrieveInstance returns
            // null nothing is done.
            mcastCtrl =  MCastServerController.retrieveInstance(context);
            if (mcastCtrl != null){
                mcastCtrl.setRunMode(MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER);
                mcastCtrl.stopListening();
            }
            return;
        }

        // Any other action counts as a connectivity change, and with no ConnectivityManager or no
        // active network the disconnected path runs.
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connMan || connMan.getActiveNetworkInfo() == null) {
            // There are no active networks.
            networkDisconnected(context);
            return;
        }

        try {
            boolean isLollipopNetDisconnected = false;
            boolean isLollipopNetConnected = false;
            boolean isConnected = false;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                NetworkInfo.DetailedState detailedState;
                try {
                    // The active network can vanish between the null check above and this call, so
                    // a NullPointerException is treated as disconnection; this check only runs on
                    // API 24 and above.
                    detailedState = connMan.getActiveNetworkInfo()
                            .getDetailedState();
                } catch (NullPointerException e) {
                    networkDisconnected(context);
                    return;
                }
                Log.d(TAG, "network detail state = " + detailedState.toString());
                if (detailedState == NetworkInfo.DetailedState.BLOCKED) {
                    isLollipopNetDisconnected = true;
                    // a blocked network still counts as connected when the broadcast reports a connected WIFI or Ethernet link
                    if (intent.hasExtra("networkInfo")) {
                        NetworkInfo info = intent
                                .getParcelableExtra("networkInfo");
                        if (info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                            isLollipopNetConnected = true;
                        }
                    }
                }
            }
            // Worked case: the state is BLOCKED and isConnected() is false, but the broadcast's
            // networkInfo extra shows a connected WIFI link, so both flags are true and the
            // network counts as connected.
            isConnected = connMan.getActiveNetworkInfo().isConnected()
                    || (isLollipopNetDisconnected && isLollipopNetConnected);
            if (isConnected == false) {
                Log.d(TAG, "\n\n\n ************* CONNECTIVITY CHANGE NO NETWORK ************\n\n\n\n");
                try {
                    Log.d(TAG, "Network not connected - networkinfo is reported isconnected to be false");
                    // With no connection, a started server is woken with wifiConnected set to
                    // false.
                    if (HTTPService.isSvcStarted(context)) {
                        Intent startUpIntent = new Intent(context, WakeUpServerActivity.class);
                        startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startUpIntent.putExtra("minimizeApp", true);
                        startUpIntent.putExtra("wifiConnected", false);
                        context.startActivity(startUpIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.d(TAG, "Network is connected");
                // Wi-Fi triggers a launch only when recvMode equals RECV_AUTO, while Ethernet
                // accepts any mode at or above it; other network types start nothing, and both
                // launches report wifiConnected true.
                if (recvMode == WifiSettingsFragment.RECV_AUTO && connMan.getActiveNetworkInfo().getType()
                        == ConnectivityManager.TYPE_WIFI) {
                    try {
                        Log.d(TAG, "\n\n\n ************* CONNECTIVITY CHANGE WIFI Enabled ************\n\n\n\n");
                        if (recvMode >= WifiSettingsFragment.RECV_AUTO) {
                            Intent startUpIntent = new Intent(context, WakeUpServerActivity.class);
                            startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startUpIntent.putExtra("minimizeApp", true);
                            startUpIntent.putExtra("wifiConnected", true);
                            context.startActivity(startUpIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (connMan.getActiveNetworkInfo().getType()
                        == ConnectivityManager.TYPE_ETHERNET) {
                    Log.d(TAG, "\n\n\n ************* CONNECTIVITY CHANGE Ethernet Enabled ************\n\n\n\n");
                    try {
                        if (recvMode >= WifiSettingsFragment.RECV_AUTO) {
                            Intent startUpIntent = new Intent(context, WakeUpServerActivity.class);
                            startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startUpIntent.putExtra("minimizeApp", true);
                            startUpIntent.putExtra("wifiConnected", true);
                            context.startActivity(startUpIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e){
            // Any other failure while reading network state, such as the active network
            // disappearing mid-check, falls back to the disconnected path.
            e.printStackTrace();
            networkDisconnected(context);
        }
    }

    /**
     * This shared disconnected path wakes the server with wifiConnected false, and does nothing
     * when HTTPService reports no started service.
     */
    private void networkDisconnected(Context context) {
        Log.d(TAG, "Network not connected - getActiveNetworkInfo returns null");
        if (HTTPService.isSvcStarted(context)) {
            Intent startUpIntent = new Intent(context, WakeUpServerActivity.class);
            startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startUpIntent.putExtra("minimizeApp", true);
            startUpIntent.putExtra("wifiConnected", false);
            context.startActivity(startUpIntent);
        }
    }

    public static boolean isACConnected(){
        return isACConnected;
    }

    /**
     * Logs each extra as [key=value] at error level, and an intent with no extras logs nothing;
     * onReceive calls it only when Log.LOGCAT is set.
     */
    public static void dumpIntent(Intent i) {

        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(TAG,"Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(TAG,"[" + key + "=" + bundle.get(key)+"]");
            }
            Log.e(TAG,"Dumping Intent end");
        }
    }
}
