/*
 * Shows the stored pairings and runs the ways of making new ones: making this device visible on
 * the local network, searching for other devices, showing or scanning QR codes, or opening
 * Bluetooth settings when there is no Wi-Fi, Ethernet or Wi-Fi Direct link. onCreateView makes
 * sure a GUID is saved and loads PairedList, and onResume starts multicast listening on devices
 * that are not hardwired; onPause stops it again. Activity, views and controllers live in static
 * fields, so the static countdown class and the click handlers can reach them, and onAttach must
 * run first to set parent.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.UUID;

/**
 * Acts as click listener for the delete, QR and start-pairing buttons; the make-visible and search
 * buttons get their own anonymous listeners in populateTheForm.
 */
public class ManagePairingsFragment extends Fragment implements View.OnClickListener  {

    // shared prefs
    public static final String APP_SHARED_PREFS = "com.prirotra.gloo_preferences";

    /**
     * Set in onAttach and used as the Context for prefs, intents and connectivity checks; it is
     * static so VisibleCountDown.onFinish can find the make-visible button after the window ends.
     */
    static Activity parent = null;
    static View mainView = null;
    static Spinner spinner = null;
    /**
     * Fetched lazily from MCastServerController.retrieveInstance and shared by all instances; it
     * stays null until onResume or populateTheForm gets it.
     */
    static MCastServerController mcastCtrl = null;
    /**
     * Fetched on the first make-visible click if still null, and fetched again each time a search
     * starts.
     */
    static WebServerController webCtrl = null;

    /**
     * Identifier for this install, read from the GlooGUID preference or created once below.
     */
    static String guid = null;

    private static SharedPreferences mPrefs = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_manage_pairings, container, false);
        // get prefs and load remote paired device (if exists)
        mPrefs = this.parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // setup GUID
        guid  = mPrefs.getString("GlooGUID", null);
        // First run only: a random UUID is made and committed synchronously, so later reads of
        // GlooGUID return the same value.
        if (guid==null) {
            guid = UUID.randomUUID().toString();
            SharedPreferences.Editor e = mPrefs.edit();
            e.putString("GlooGUID", guid);
            e.commit();
        }

        // Pairings must be loaded before populateTheForm hands them to the spinner.
        PairedList.init(parent);

        Button button1 = mainView.findViewById(R.id.button_delete);
        WifiSettingsFragment.setViewHilite(button1);
        button1.setOnClickListener(this);

        button1 = mainView.findViewById(R.id.buttonScanQR);
        WifiSettingsFragment.setViewHilite(button1);
        // Without a camera the scan button is dimmed and gets no click listener, so tapping it
        // does nothing.
        if (CommsUtil.hasCamera(getContext()) == false) {
            button1.setAlpha(0.5f);
            button1.setClickable(false);
        } else {
            button1.setOnClickListener(this);
        }
        button1 = mainView.findViewById(R.id.buttonDisplayQR);
        WifiSettingsFragment.setViewHilite(button1);
        button1.setOnClickListener(this);

        spinner = mainView.findViewById(R.id.managepr_spin);
        WifiSettingsFragment.setViewHilite(spinner);

        // Must come after spinner is assigned, because reBuildArrayAdapter writes to it.
        populateTheForm(mainView);
        return mainView;
    }

    /**
     * Refreshes the spinner, keeps discovery running, then picks hint text from the network state;
     * the branches are checked in order, so no network wins over listening, and listening wins
     * over Wi-Fi Direct.
     */
    public void onResume() {
        super.onResume();

        if (spinner!=null && parent!=null) {
            reBuildArrayAdapter();
        }
        // A failed lookup is only logged, so mcastCtrl can still be null below.
        if (mcastCtrl == null) {
            try {
                mcastCtrl = MCastServerController.retrieveInstance(parent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These returns skip both the discovery start and the hint text when the fragment has no
        // activity or view, or is being removed.
        if (parent==null)
            return;
        if (mainView==null)
            return; // can happen if FragmentActivity restarted by Android ?
               // e.g. fallback when app sent to suspend, i.e. onSaveInstanceState()
        if (isRemoving()) {
            return;
        }
        // ensure discovery process is running always
        if (CommsUtil.isHardWiredDevice(parent)==false && mcastCtrl.isListening()==false ) {
            mcastCtrl.setRunMode( MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER);
            // start listening
            mcastCtrl.startListening();

            BTDeviceManager mgr = BTDeviceManager.getInstance(parent);
            if (mgr!=null && mgr.isBluetoothCapable() ) {
                mgr.ensureDiscoverable(parent);
            }
        }

        // set hints or instructions to get the users attention
        TextView timerView = mainView.findViewById(R.id.textTimer);
        Button makeVisibleButton = mainView.findViewById(R.id.buttonMakeVisible);
        // detect no network connected, and show instructions
        if (CommsUtil.isWifiConnected(parent)==false && CommsUtil.isEthernetConnected(parent)==false
            && CommsUtil.isWifiDirectConnected()==false) {
            if (makeVisibleButton!=null) {
                makeVisibleButton.setEnabled(false);
                makeVisibleButton.setVisibility(View.INVISIBLE);
            }
            if (timerView!=null) {
                timerView.setText("This app does not work over Mobile Data Networks. "+
                        "If no Wifi is available you can Air-Share over Bluetooth by pairing the devices in the devices Android Settings.");
            }
            TextView tv = mainView.findViewById(R.id.textView96);
            tv.setText("No Wifi/Ethernet network found. Cannot create a pairing.");
            Button searchButton = mainView.findViewById(R.id.buttonSearchDevices);
            searchButton.setEnabled(false);

        } else if (mcastCtrl.isListening() || mcastCtrl.isQuerying()) {
            if (makeVisibleButton!=null) {
                makeVisibleButton.setEnabled(false);
                makeVisibleButton.setVisibility(View.INVISIBLE);
            }
            if (timerView!=null) {
                timerView.setText("Powered devices are always visible when the server is running.");
            }
            // set instructions for linked-to device
            TextView tv = mainView.findViewById(R.id.textView96);
            tv.setText("(This device is visble, press Search on the second device to pair with it. )");
        // detect wifi-direct and show instructions
        } else if (CommsUtil.isWifiDirectConnected()) {
            Button mv = mainView.findViewById(R.id.buttonMakeVisible);
            if (mv!=null) {
                mv.setEnabled(false);
            }
            Button sh = mainView.findViewById(R.id.buttonSearchDevices);
            if (sh!=null) {
                sh.setEnabled(false);
            }
            TextView tv = mainView.findViewById(R.id.textView96);
            tv.setText("(Network Discovery not available on Wifi Direct, use QR code pairing or NFC pairing instead. )");

        } else {
            // clear these for the second device by default
            Button mv = mainView.findViewById(R.id.buttonMakeVisible);
            if (mv!=null) {
                mv.setEnabled(true);
            }
            if (timerView!=null) {
                timerView.setText("Visibility Timer : 00:00");
            }
        }
    }

    /**
     * Stops the visible listener on devices that are not hardwired, undoing the start in onResume,
     * then rebuilds the sharing shortcuts because pairings may have changed on this screen.
     */
    public void onPause() {
        super.onPause();

        // stop discovery unless this is a powered device
        if (CommsUtil.isHardWiredDevice(parent)==false) {
            MCastServerController ctls = MCastServerController.retrieveInstance(parent);
            ctls.setRunMode( MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER);
            ctls.stopListening();
        }
        // just in case pairing has changed for the favourites to have updated inc remote tray
        MainActivity.addSharingShortCuts(parent);

    }

    /**
     * Builds a fresh adapter from the PairedList snapshot and selects PairedList's default index,
     * so the user's earlier choice is replaced, for example after a delete.
     */
    public void reBuildArrayAdapter() {
        String [] copy = PairedList.getListOfPairs();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (parent, android.R.layout.simple_spinner_item, copy  );
        spinnerArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter( spinnerArrayAdapter);
        spinner.setSelection(PairedList.getDefaultIndex());
    }

    /**
     * Counts down the visibility window, writing the time left to txt on each tick and enabling
     * the make-visible button again at the end.
     */
    private static class VisibleCountDown extends CountDownTimer {
        TextView txt = null;
        public VisibleCountDown(long millisInFuture, long countDownInterval, TextView txt) {
            super(millisInFuture, countDownInterval);
            this.txt = txt;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 75000 ms left gives 75 seconds, so minutes 1 and seconds 15, shown as
            // 01:15; 65000 ms takes the zero-padding branch and shows 01:05.
            long seconds = millisUntilFinished / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            if (txt==null)
                return;
            if (seconds > 9)
                txt.setText("Visbility Timer: 0" + minutes +":" + seconds);
            else
                txt.setText("Visbility Timer: 0" + minutes +":0" + seconds);
        }

        @Override
        public void onFinish() {
            if (txt==null)
                return;
            txt.setText("Visbility Timer: 00:00");
            if (parent==null)
                return;
            // The button is found through the static parent activity because this static class
            // holds no fragment reference.
            Button makeVisibleButton = parent.findViewById(R.id.buttonMakeVisible);
            if (makeVisibleButton!=null) {
                makeVisibleButton.setEnabled(true);
            }
        }
    }

    /**
     * Fills the spinner and wires the start-pairing FAB and the visibility and search buttons; the
     * visibility button starts disabled if discovery is already listening.
     */
    private void populateTheForm(View mainview) {
        reBuildArrayAdapter();

        FloatingActionButton fab = mainview.findViewById(R.id.fab_start_pairing);
        fab.setOnClickListener(this);

        Button button = mainview.findViewById(R.id.buttonMakeVisible);
        WifiSettingsFragment.setViewHilite( button);
        // This can run before onResume, so the controller is fetched here if it is still absent.
        if (mcastCtrl==null)
            mcastCtrl = MCastServerController.retrieveInstance(parent);
        if (mcastCtrl.isListening()) {
            button.setEnabled(false);
        }
        button.setOnClickListener (
            new Button.OnClickListener() {
                public void onClick(View v) {
                    // check for error conditions
                    if (mcastCtrl==null) {
                            try {
                                mcastCtrl = MCastServerController.retrieveInstance(parent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else if (mcastCtrl.isListening() || mcastCtrl.isQuerying()) {
                            return;
                    }
                    // Starts visible listening, enables pairing on the web server and starts it,
                    // then runs a two-minute countdown (2*60*1000 = 120000 ms, ticking every 1000
                    // ms) and disables the button until VisibleCountDown.onFinish enables it
                    // again.
                    mcastCtrl.setRunMode( MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER);
                    // start listening
                    mcastCtrl.startListening();
                    if (webCtrl==null) {
                        try {
                            webCtrl = WebServerController.retrieveRunningInstance(parent.getApplicationContext(), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // enable web server waiting for connections
                    webCtrl.setPairingEnabled(true);
                    webCtrl.startWebServer();
                    if (mainView ==null)
                        return;
                    // Saved in the static timer field and handed to the countdown, which writes to
                    // it every second.
                    timer = (TextView) mainView.findViewById(R.id.textTimer);
                    CountDownTimer msgTimer = new VisibleCountDown(2*60*1000, 1000, timer);
                    msgTimer.start();
                    Button makeVisibleButton = mainView.findViewById(R.id.buttonMakeVisible);
                    if (makeVisibleButton!=null) {
                        makeVisibleButton.setEnabled(false);
                    }
                }
            }
        );

        button = mainview.findViewById(R.id.buttonSearchDevices);
        WifiSettingsFragment.setViewHilite( button);

        button.setOnClickListener (
            new Button.OnClickListener() {
                public void onClick(View v) {
                    startSearchingActivity();
                }
            }
        );

    }
    /**
     * Fetches the running web server every time, turns on pairing confirmation and starts it
     * before PairingSearchActivity opens; the search button and the FAB both come through here.
     */
    public void startSearchingActivity() {
        try {
            webCtrl = WebServerController.retrieveRunningInstance(parent.getApplicationContext(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webCtrl.setPairingConfirmationEnabled(true);
        webCtrl.startWebServer();
        Intent searchIntent = new Intent(parent, PairingSearchActivity.class);
        startActivity(searchIntent);
    }
    private static TextView timer = null;

    /**
     * Stores the activity as the static parent and reports this section's number; the fragment
     * must carry a section_number argument and be attached to a MainActivity, or this throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = activity;
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt("section_number"));
    }
    /**
     * Deletes the selected pairing by its PAIR_NAME column. The loop-back entry is refused with a
     * tip, null or empty names are ignored, and a deletion rebuilds the spinner at the default
     * selection.
     */
    public void deletePairing(View v) {

        // Deletion is keyed on the PAIR_NAME column of the selected row.
        String pairName = PairedList.getDeviceByIndex( spinner.getSelectedItemPosition())[PairedList.PAIR_NAME];
        // Compared case-insensitively, so any casing of the loop-back name is protected.
        if ("Loop-Back (this device)".equalsIgnoreCase(pairName)) {
            Toast.makeText(parent, "Loop-Back Pairing not deleted. TIP: you can use it to transform a SEND intent into a VIEW intent.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!(pairName==null || pairName.length()==0)) {
            Toast.makeText(parent, "Deleted Pairing " + pairName, Toast.LENGTH_LONG).show();
            PairedList.deletePair(pairName);
            reBuildArrayAdapter();
        }

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view)
    {
        // The QR display and QR scan cases both open QRCodePairingActivity directly; only the
        // extra's key, displayQR or scanQR, differs.
        Intent intent = null;
        switch (view.getId()) {

            case R.id.buttonDisplayQR:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName("com.prirotra.gloo",
                        "com.prirotra.gloo.QRCodePairingActivity"));
                intent.putExtra("displayQR", "displayQR");
                startActivity(intent);
                break;

            case R.id.buttonScanQR:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName("com.prirotra.gloo",
                        "com.prirotra.gloo.QRCodePairingActivity"));
                intent.putExtra("scanQR", "scanQR");
                startActivity(intent);
                break;

            case R.id.button_delete:
                deletePairing(view);
                break;

            case R.id.fab_start_pairing:
                // With no Wi-Fi, Ethernet or Wi-Fi Direct, the FAB opens Bluetooth settings and
                // ignores a missing settings screen; otherwise it starts a network search, like
                // the search button.
                if (CommsUtil.isWifiConnected(parent)==false && CommsUtil.isEthernetConnected(parent)==false
                        && CommsUtil.isWifiDirectConnected()==false) {
                    try {
                        intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent); // no wifi so start bt pairing
                    } catch (ActivityNotFoundException ex) {
                        // do nothing
                    }
                    break;
                } else {
                    startSearchingActivity();
                }
        }
    }
}
