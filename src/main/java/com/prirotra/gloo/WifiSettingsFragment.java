/*
 * Shows and stores the device's sharing settings. On creation it loads saved preferences into
 * fields, fills the form, and attaches listeners that write each change straight back to the
 * shared preferences file. The receive-mode radio buttons go through onCheckedChanged to
 * setRecvMode, which saves the mode, tells MainActivity, and starts or stops the web server and
 * multicast listener. Static fields (parent, self, thisView, webCtrl, isPaused) let static
 * callbacks from network and server code reach the live fragment, and onAttach must set parent
 * before onCreateView reads preferences. The network status text is rebuilt by updateNetworkStatus
 * on resume, and by notifyNetworkChange posts to the UI thread.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;

import java.util.UUID;

/**
 * The fragment is its own radio group listener, so changes to the receive mode arrive at
 * onCheckedChanged below.
 */
public class WifiSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Read once when the object is built and again in onCreateView, because the mode held by
     * MainActivity may change in between.
     */
    int recvMode = MainActivity.getRecvMode();

    /**
     * Shared across instances and reassigned by each listener before it writes, so every write
     * goes to the APP_SHARED_PREFS file.
     */
    private static SharedPreferences mPrefs;
    static MCastServerController mcastCtrl;
    static WebServerController webCtrl;
    /**
     * Set in onAttach. The static callbacks below return early while it is null, and every
     * preference read and UI-thread post goes through it.
     */
    static Activity parent;
    static boolean sendSetting = true;
    /**
     * The most recently created instance, which callBackServerHasDied uses to switch the mode off.
     */
    static WifiSettingsFragment self;
    boolean secureSetting = false;
    String password = null;
    String deviceName = "";
    /**
     * Root view of the most recently inflated form. updateNetworkStatus does nothing and returns
     * false while it is null.
     */
    static View thisView;
    public static final String APP_SHARED_PREFS = "com.prirotra.gloo_preferences";
    static GestureDetectorCompat gdt;
    private boolean pendingSetting = false;
    boolean startOnBoot = false;
    boolean allowRemoteLaunch = true;
    boolean disableBluetooth = false;
    boolean disableClipboardMonitor = false;
    /**
     * Starts true, so static notifyNetworkChange ignores network events until the first onResume.
     */
    public static boolean isPaused = true;

    private String TAG = "WifiSettingsFrag";

    /**
     * The receive modes are saved under "recvMode" and passed to setRecvMode; the radio buttons
     * map onto them one for one.
     */
    public static final int RECV_OFF = 0;
    public static final int RECV_MAN = 1;
    public static final int RECV_AUTO = 2;
    /**
     * Persistent per-install identifier, created once in onCreateView and kept under "GlooGUID".
     */
    static String guid;

    private static TextView timer;

    /**
     * Counts changes of the send toggle. The test compares the value before the increment, so
     * changes one to four see 0 to 3, and the fifth change and every later one turn on console and
     * file logging.
     */
    int clickCounter=0;
    /**
     * Needs parent to be set by onAttach first, because the preference reads and device name
     * lookup all use it. Fields are loaded before populateTheForm so the widgets show the stored
     * values.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        self = this;
        //--------------------
        View rootView = inflater.inflate(R.layout.fragment_wifi_settings, container, false);
        thisView = rootView;

        mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        sendSetting = mPrefs.getBoolean("sendSetting", true);
        recvMode = MainActivity.getRecvMode();
        secureSetting = mPrefs.getBoolean("secureSetting", false);
        pendingSetting = mPrefs.getBoolean("pendingSetting", false);
        startOnBoot = mPrefs.getBoolean("startOnBoot", false);
        allowRemoteLaunch = mPrefs.getBoolean("allowRemoteLaunch", true);
        disableBluetooth = mPrefs.getBoolean("disableBluetooth", false);

        // The "clipboardMonitor" key holds the disable flag, so true means monitoring is off.
        disableClipboardMonitor = mPrefs.getBoolean("clipboardMonitor", false);

        password = mPrefs.getString("password", null);
        deviceName = CommsUtil.getDeviceName(parent);

        // Device name precedence: the CommsUtil name, replaced by the part of the best address's
        // composite host name before '@' (for example "box@host" gives "box"), and any saved
        // "deviceName" preference overrides both.
        if (CommsUtil.bestAddr != null) {
            // try and default to the composite name, without the part after '@'
            deviceName = CommsUtil.bestAddr.getCompositeHostName();
            if (deviceName != null) {
                if (deviceName.contains("@")) {
                    deviceName = deviceName.substring(0, deviceName.indexOf("@"));
                }
            }
        }

        // either default to a built in device name - or
        // pick up one the user has

        deviceName = mPrefs.getString("deviceName", deviceName);

        // create a persistent unique id on first use
        guid = mPrefs.getString("GlooGUID", null);
        // Generated only when no identifier is stored. commit writes synchronously, so later
        // creations read the same value back.
        if (guid == null) {
            guid = "" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("GlooGUID", guid);
            editor.commit();
        }

        // send/recv settings
        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.radio_man_auto_group);
        // The listener is attached before populateTheForm, so checking the stored mode's button
        // there can call back into setRecvMode with the loaded mode.
        group.setOnCheckedChangeListener(this);

        populateTheForm(rootView);

        return rootView;
    }

    /**
     * Gives a view a focus border while focused. On focus loss, it restores the platform default
     * button drawable for AppCompatButton instances and the lost-focus style for everything else.
     * The view is returned so the call can be chained.
     */
    public static View setViewHilite(final View view) {
        try {
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasfocus) {
                    if (hasfocus) {
                        view.setBackgroundResource(R.drawable.focus_border_style);
                    } else {
                        if (view.getClass().toString().endsWith(".AppCompatButton")) {
                            view.setBackgroundResource(android.R.drawable.btn_default);
                        } else {
                            view.setBackgroundResource(R.drawable.lost_focus_style);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
    /**
     * Puts the loaded fields into the widgets and wires each widget's change listener. Each
     * listener updates its field and saves the matching preference key at once.
     */
    private void populateTheForm(View rootView) {
        updateNetworkStatus(parent);

        ToggleButton txBtn = (ToggleButton) rootView.findViewById(R.id.toggle_send);
        txBtn.setChecked(sendSetting);
        setViewHilite(txBtn);

        // The initial colour follows the stored setting; the listener below repaints it on every
        // change.
        if (sendSetting)
            txBtn.setBackgroundResource(R.color.green);
        else
            txBtn.setBackgroundResource(R.color.red);

        // Switching send on or off also enables or disables the two share-target activities, so
        // they appear in or vanish from the system share UI.
        txBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                sendSetting = isChecked;
                if (clickCounter++>=4) {
                    // enable debugging to console
                    Log.LOGCAT = true;
                    Log.LOGTOFILE = true;
                }

                int state;
                if (sendSetting)
                    state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                else
                    state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                // enable or disable the share target components
                ComponentName receiver = new ComponentName(parent, ReceiveLocalIntent.class);
                PackageManager pm = parent.getPackageManager();
                // DONT_KILL_APP keeps the running process alive while the component's enabled
                // state changes.
                pm.setComponentEnabledSetting(receiver,
                        state,
                        PackageManager.DONT_KILL_APP);

                receiver = new ComponentName(parent, ShareViaQR.class);
                pm = parent.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        state,
                        PackageManager.DONT_KILL_APP);


                mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("sendSetting", isChecked);
                editor.commit();

                if (sendSetting)
                    buttonView.setBackgroundResource(R.color.green);
                else
                    buttonView.setBackgroundResource(R.color.red);
            }
        });

        // Exactly one of the three buttons matches recvMode when it holds RECV_OFF, RECV_MAN or
        // RECV_AUTO.
        RadioButton r = (RadioButton) rootView.findViewById(R.id.radio_manual);
        setViewHilite(r);
        if (recvMode == RECV_MAN)
            r.setChecked(true);
        else
            r.setChecked(false);

        r = (RadioButton) rootView.findViewById(R.id.radio_auto);
        setViewHilite(r);
        if (recvMode == RECV_AUTO)
            r.setChecked(true);
        else
            r.setChecked(false);

        r = (RadioButton) rootView.findViewById(R.id.radio_disable);
        setViewHilite(r);
        if (recvMode == RECV_OFF)
            r.setChecked(true);
        else
            r.setChecked(false);

        EditText ed = (EditText) rootView.findViewById(R.id.edit_device_name);
        setViewHilite(ed);
        ed.setText(deviceName);

        // keep the field in step with the text; it is saved on lost focus
        ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                deviceName = s.toString();
            }
        });

        ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the name is saved, and the best address's composite host name is
                // rebuilt with it so peers see the new name.
                if (!hasFocus) {
                    // save device name, so that it survives failure of the app -
                    // we then correctly send correct device name when app next starts
                    mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("deviceName", deviceName);
                    editor.commit();

                    if (CommsUtil.bestAddr != null) {
                        CommsUtil.bestAddr.revampCompositeHostName(deviceName);
                    }

                }
            }
        });

        CheckBox cb = (CheckBox) rootView.findViewById(R.id.cb_pending); // set the check box
        setViewHilite(cb);

        // different wording on android tv
        if (CommsUtil.isAndroidTVDevice(parent.getApplicationContext())) {
            cb.setText("Queue incoming shares as recommendations. (Otherwise actions are immediate)");
        }
        cb.setChecked(pendingSetting);

        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    pendingSetting = true;
                else
                    if (!isChecked)
                        pendingSetting = false;

                mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("pendingSetting", pendingSetting);
                editor.commit();

            }
        });


        // Start on boot is only stored here; nothing in this file reads it back apart from
        // onCreateView.
        cb = (CheckBox) rootView.findViewById(R.id.cb_start_onboot); // set the check box
        setViewHilite(cb);
        cb.setChecked(startOnBoot);

        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    startOnBoot = true;
                else
                    if (!isChecked)
                        startOnBoot = false;

                mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("startOnBoot", startOnBoot);
                editor.commit();

            }
        });


        cb = (CheckBox) rootView.findViewById(R.id.cb_remote_launch); // set the check box
        setViewHilite(cb);
        cb.setChecked(allowRemoteLaunch);

        // Saves the flag, then pushes it to the running web server controller. A failure to reach
        // the controller is printed and swallowed, and the saved preference still stands.
        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    allowRemoteLaunch = true;
                else
                if (!isChecked)
                    allowRemoteLaunch = false;

                mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("allowRemoteLaunch", allowRemoteLaunch);
                editor.commit();
                try {
                    webCtrl = WebServerController.retrieveRunningInstance(parent.getApplicationContext(), false);
                    webCtrl.setAppLaunchEnabled(isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        cb = (CheckBox) rootView.findViewById(R.id.cb_disable_bt); // set the check box
        setViewHilite(cb);
        cb.setChecked(disableBluetooth);

        // Bluetooth is disabled or enabled on BTDeviceManager at once, and the choice is saved so
        // it survives restarts.
        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    disableBluetooth = true;
                    BTDeviceManager.setDisabled(true);
                } else {
                    disableBluetooth = false;
                    BTDeviceManager.setDisabled(false);
                }

                mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("disableBluetooth", disableBluetooth);
                editor.commit();
                BTDeviceManager.setDisabled(disableBluetooth);
            }
        });


        cb = (CheckBox) rootView.findViewById(R.id.cb_clipboard_monitor); // set the check box
        // Up to API level P the checkbox is live and saves its state. Above that it is forced
        // checked and disabled, and only the in-memory field is set, leaving the stored preference
        // unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            setViewHilite(cb);
            cb.setChecked(disableClipboardMonitor);

            cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        disableClipboardMonitor = true;
                    else
                    if (!isChecked)
                        disableClipboardMonitor = false;

                    mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("clipboardMonitor", disableClipboardMonitor);
                    editor.commit();

                }
            });
        } else { // Android 10 and later: clipboard monitoring is not allowed
            cb.setChecked(true);
            cb.setEnabled(false);
            disableClipboardMonitor = true;
        }
    }


    /**
     * Stores the activity as the static parent used throughout. It requires a "section_number"
     * argument, and the cast requires the host to be MainActivity.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        parent = act;
        ((MainActivity) act).onSectionAttached(
                getArguments().getInt("section_number"));
    }

    /**
     * Refreshes the status display and fetches the server controller, optionally saves the mode,
     * and publishes it to MainActivity. RECV_OFF stops receiving and the servers; any other mode
     * applies the remote-launch preference and starts the web server.
     */
    public void setRecvMode(int mode, boolean persist) {
        try {
            if (thisView != null)
                updateNetworkStatus(parent);
            webCtrl = WebServerController.retrieveRunningInstance(parent.getApplicationContext(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // save the mode to prefs
        if (persist) {
            mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("recvMode", mode);
            editor.commit();
        }
        MainActivity.setRecvMode(mode);

        recvMode = mode;

        Log.d(TAG, " **************** mode chg: =" + mode);

        if (mode == RECV_OFF) {
            webCtrl.setReceivingEnabled(false);
            // A running visibility timer keeps the web server up even with receiving off.
            if ((webCtrl.isWebServerRunning()) &&
                    (!webCtrl.isTimerActive())) {
                webCtrl.stopWebServer();
            }
            MCastServerController mCast = MCastServerController.retrieveInstance(parent);
            if (mCast.isListening()) {
                mCast.stopListening();
            }

        } else {
            // enable the web server
            boolean remoteLaunch;
            {
                // Uses the static mPrefs assigned in onCreateView or a listener, so this branch
                // relies on the form having been created at least once.
                remoteLaunch = mPrefs.getBoolean("allowRemoteLaunch", true);
                webCtrl.setAppLaunchEnabled(remoteLaunch);
            }
            webCtrl.setReceivingEnabled(true);
            webCtrl.startWebServer();

            // Hard-wired devices also become permanently visible multicast listeners and accept
            // pairing whenever receiving is on.
            if (CommsUtil.isHardWiredDevice(parent)) {
                // if we are a hard wired device set the mode to VISIBLE LISTENER
                MCastServerController mCast = MCastServerController.retrieveInstance(parent);
                mCast.setRunMode(MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER);
                mCast.startListening();
                webCtrl.setPairingEnabled(true);
            }
        }
    }

    /**
     * Maps the checked radio id to a mode and always saves it. Auto mode above API level P may
     * also ask for the overlay permission.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_manual:
                setRecvMode(RECV_MAN, true);
                break;
            case R.id.radio_auto:
                setRecvMode(RECV_AUTO, true);

                // for Android 10 devices
                // we perform a little check here to see if user wants us to do everything in background
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                     // When the overlay permission is already granted, the break skips the dialog
                     // entirely.
                     if (Settings.canDrawOverlays(parent) == true)
                     {
                         // no need to prompt - user has already granted this to us
                         break;

                     }

                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    builder.setTitle("Android 10 Devices")
                            .setMessage("Recent Google changes to restrict launching apps from background services affect this app. To allow incoming shares to display on this device automatically you must grant 'Draw over other Apps' privilege. If you do not allow this then the Air-Share app must be open in the foreground to work as intended.");

                    builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // Records that the user agreed, before the settings screen opens. It
                            // does not show whether the permission was actually granted there.
                            editor.putBoolean("systemAlertPriv", true);
                            editor.commit();
                         try {
                             Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                             // If no activity handles the overlay settings intent, the exception
                             // is ignored and nothing more happens.
                             startActivity(intent);
                         } catch (ActivityNotFoundException anfe) {


                         }
                        }
                    });

                    builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown only while the fragment is visible and the activity is
                    // not finishing, because showing a dialog for a finishing activity can fail.
                    if ((isVisible()) && (!parent.isFinishing())) {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }


                break;
            case R.id.radio_disable:
                setRecvMode(RECV_OFF, true);
                break;

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Static flag, so network callbacks arriving while the screen is in the background skip
        // display updates.
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        if (thisView != null) {
            // If the controller exists but the server is neither starting nor running, the mode is
            // set off without saving, so the stored choice is kept.
            updateNetworkStatus(parent);

            if (webCtrl != null)
            {
                if ((!webCtrl.isPendingStart()) && (!webCtrl.isWebServerRunning())) {
                    setRecvMode(RECV_OFF, false);
                }
            }

            // register this fragment for network change updates
            if (webCtrl != null) {
                // Registers this fragment so the controller can report network changes to it.
                webCtrl.notifyNetworkChange(this);
            }
        }
    }

    @Override
    public void onDetach() {

        // Passing null clears the registration made in onResume.
        super.onDetach();
        // remove the network change callback
        if (webCtrl != null) {
            webCtrl.notifyNetworkChange(null);
        }
    }

    //--- refresh the best interface, then update the display
    public static void notifyNetworkChange(Context context) {
        // Recomputes the best network interface before refreshing the display. Exceptions are
        // printed and swallowed so the calling thread carries on.
        try {
            CommsUtil.getBestNetworkInterface(context);
            notifyNetworkChange();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Does nothing without a parent or while paused. It finds the fragment by the
     * "SettingsFragment" tag, so it only updates a fragment added under that tag that is both
     * visible and added.
     */
    public static void notifyNetworkChange() {
        if (parent == null) return;
        if (isPaused) return;

        // update on screen
        FragmentManager fm = ((AppCompatActivity) parent).getSupportFragmentManager();
        final Fragment frag = fm.findFragmentByTag("SettingsFragment");
        if (frag != null) {
            if ((frag.isVisible()) && (frag.isAdded())) {
                // Network callbacks may arrive off the main thread, so the view update is posted
                // with runOnUiThread.
                Log.d("WIFI_CHG", "9 updating network display status");
                // the caller may not be on the main thread - so post this
                parent.runOnUiThread(new Runnable() {
                    public void run() {
                        ((WifiSettingsFragment) frag).updateNetworkStatus(parent);
                    }
                });
            }
        }
    }

    /**
     * Unlike the static version, this posts an update for the given fragment without checking the
     * paused or visible state; parent must be non-null.
     */
    public void notifyNetworkChange(final WifiSettingsFragment uiParent) {
        Log.d(TAG, "1 updating network display status");
        parent.runOnUiThread(new Runnable() {
            public void run() {
                uiParent.updateNetworkStatus(parent);
            }
        });
    }

    /**
     * Branches are tested in order: WiFi Direct, Ethernet, VPN, then a fallback. For example, with
     * Ethernet up, no WiFi, no VPN, a best address and no WiFi Direct, it shows Ethernet and
     * returns true. The first three branches return true; the fallback returns isWifi.
     */
    public boolean updateNetworkStatus(Context context) {
        // don't do anything if our views are null
        Log.d(TAG, "2 updating network display status");

        if (thisView == null) return false;

        TextView txt = (TextView) thisView.findViewById(R.id.text_wifi_status);
        TextView addr = (TextView) thisView.findViewById(R.id.text_server_addr);

        boolean isWifi = CommsUtil.isWifiConnected(context);
        boolean isEthernet = CommsUtil.isEthernetConnected(context);
        boolean isVPN = CommsUtil.isVPNConnected(context);

        // set addr to default
        if (WebServer.getServerAddress() != null)
            addr.setText("IP Address : " + WebServer.getServerAddress().toString());
        else
            addr.setText("IP  Address : unknown");

        // WiFi Direct is tested first, so it wins over Ethernet when both hold and neither WiFi
        // nor VPN is connected.
        if ((!isWifi) && (!isVPN) && (CommsUtil.bestAddr != null) && (CommsUtil.addrIsWifiDirect)) {
            txt.setText("Network : WiFi Direct P2P");
            return true;
        } else if ((!isWifi) && (!isVPN) && (CommsUtil.bestAddr != null) &&
                (isEthernet)) {
            txt.setText("Network : Ethernet Connected");
            // The AC-power text replaces the plain Ethernet text instead of adding to it.
            if (BootReceiver.isACConnected()) {
                txt.setText("Network : Ethernet Connected - AC Power");
            }
            return true;
        }
        else if ((isVPN) && (CommsUtil.bestAddr != null)) {
            txt.setText("Network :  ** VPN Connected ** \n(VPNs can stop the app from working )");
            return true;
        }
        else {
            // Also reached when a VPN is connected but no best address exists; the text then shows
            // only whether WiFi is connected.
            txt.setText("Network : " + (isWifi ? "Wifi Connected" : "No Wifi, No Ethernet"));
            // show bluetooth status here too
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                BTDeviceManager m = BTDeviceManager.getInstance();
                // getInstance may return null, which shows as idle, the same as a manager that is
                // neither listening nor discovering.
                if ((m != null) && ((m.isListening()) || (m.isDiscovering()))) {
                    txt.setText(txt.getText() + "\nBluetooth : Ready");
                } else
                    txt.setText(txt.getText() + "\nBluetooth : Idle");
            }
        }
        txt.invalidate();
        addr.invalidate();
        // Only the fallback branch reaches here, so the result is true only when WiFi is
        // connected.
        return isWifi;
    }

    //----------------------------------------------------------------------------------------------
    public static void callBackServerHasDied(final String msg) {
        // Posts to the UI thread: shows a toast, forces the mode off without saving, and ticks the
        // disable button if a form exists.
        if (parent== null) return;
        parent.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(parent, "Air-Share Server has died. Is Wifi/Ethernet or Bluetooth connected OK?", Toast.LENGTH_LONG).show();
                if (self != null) {
                    self.setRecvMode(RECV_OFF, false);
                }
                if (thisView != null) {
                    // The group listener is detached while this button is checked, so the mode the
                    // user chose stays saved and the servers are not stopped again.
                    RadioGroup group = (RadioGroup) thisView.findViewById(R.id.radio_man_auto_group);
                    group.setOnCheckedChangeListener(null);
                    RadioButton rb = (RadioButton) thisView.findViewById(R.id.radio_disable);
                    rb.setChecked(true);
                    // The listener is reattached to self, the most recently created fragment.
                    group.setOnCheckedChangeListener(self);
                }
            }
        });
    }

    public void deviceFoundCallBack() {
    }

    //----------------------------------------------------------------------------------------------
    private class VisibleCountDown extends CountDownTimer {
        /**
         * Label the countdown writes to; updates are skipped when it is null.
         */
        TextView txt = null;

        public VisibleCountDown(long startTime, long interval, TextView txtView) {
            super(startTime, interval);
            txt = txtView;
        }

        @Override
        public void onFinish() {
            // Shows zero when the countdown ends, because the last tick may fire before the time
            // runs out.
            if (txt != null)
                txt.setText("Visbility Timer: 00:00");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 65432 ms gives 65 s, so 1 min and 5 s. Since secs is not above 9, the label
            // reads 01:05. The minutes always get a leading zero, so ten or more minutes show
            // three digits.
            long seconds = millisUntilFinished / 1000;
            long mins = seconds / 60;
            long secs = seconds % 60;
            if (txt == null) return;
            if (secs > 9)
                txt.setText("Visbility Timer: 0" + mins + ":" + secs);
            else
                txt.setText("Visbility Timer: 0" + mins + ":0" + secs);
        }
    }
    //----------------------------------------------------------------------------------------------


}
