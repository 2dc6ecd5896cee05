/*
 * Lets the user attach a preferred remote app package to each stored pairing, and clear it again.
 * The spinner lists PairedList entries; choosing one parses its PAIR_JSON into a GlooDevice and
 * shows the stored package name and icon. The pick button opens ApkListActivity, and on the next
 * onResume any PackageInfo found in AppData is consumed and written into the selected device
 * through PairedList.addReplace, followed by a choose_remote event.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;

/**
 * Handles both button clicks and spinner selection changes.
 */
public class ManageRemotesFragment extends Fragment implements
        View.OnClickListener,AdapterView.OnItemSelectedListener {

    // shared prefs
    public static final String APP_SHARED_PREFS = "com.prirotra.gloo_preferences";

    /**
     * Root of the inflated layout; it is held per instance, while parent and spinner are static
     * and shared.
     */
    View parentView = null;
    static Activity parent = null;
    static Spinner spinner = null;

    private static SharedPreferences mPrefs = null;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_manage_remotes, container, false);
        // get prefs and load remote paired device (if exists)
        mPrefs = this.parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // Pairings must be loaded before populateTheForm fills the spinner.
        PairedList.init(parent);

        Button button1 = parentView.findViewById(R.id.button_pick_app);
        Button button = (Button)WifiSettingsFragment.setViewHilite( button1);
        button.setOnClickListener(this);

        button1 = parentView.findViewById(R.id.button_delete_app);
        button = (Button)WifiSettingsFragment.setViewHilite( button1);
        button.setOnClickListener(this);

        spinner = (Spinner) parentView.findViewById(R.id.manageremotes_spin);
        WifiSettingsFragment.setViewHilite( spinner);
        // Selection changes go to onItemSelected, which refreshes the remote app shown.
        spinner.setOnItemSelectedListener(this);

        populateTheForm(parentView);
        return parentView;
    }

    /**
     * Shows the remote stored for the current selection, applies any pending pick, then rebuilds
     * the spinner.
     */
    public void onResume() {
        super.onResume();

        if (spinner!=null && parent!=null) {

            int selection = spinner.getSelectedItemPosition();
            String[] entry = PairedList.getDeviceByIndex(selection);
            // put the right preferred remote APk in remote window
            GlooDevice grp = null;
            // Rows without JSON are skipped; a parse failure is logged and leaves grp null, which
            // also blocks the save further down.
            if (entry!=null && entry[PairedList.PAIR_JSON]!=null) {
                try {
                    grp = new GlooDevice(entry[PairedList.PAIR_JSON]);
                    TextView tvAppName = parentView.findViewById(R.id.tv_app_name);
                    tvAppName.setText(grp.getRemote());
                    ImageView theIcon =parentView.findViewById(R.id.remote_icon);
                    Drawable dr = null;
                    if (grp.getRemote() != null) {
                        try {
                            // A package that is not installed throws NameNotFoundException, which
                            // is logged, and the previous icon stays.
                            dr = this.parent.getPackageManager().getApplicationIcon(grp.getRemote());
                            theIcon.setImageDrawable(dr);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        theIcon.setImageDrawable(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // check data and load on first entry into tab
            AppData adata = AppData.getInstance();
            // destroyInstance runs right after the read, so a picked app is handled once; if no
            // device was parsed, the pick is dropped.
            if (adata!=null && adata.getPackageInfo() != null ) {
                PackageInfo pif = adata.getPackageInfo();
                adata.destroyInstance();
                this.remotePkgName  = pif.packageName;

                ApplicationInfo pkgInfo = pif.applicationInfo;
                remotePkgIcon = parent.getPackageManager().getApplicationIcon(pkgInfo);
                remoteDisplayName = parent.getPackageManager().getApplicationLabel(pif.applicationInfo).toString();
                // Saves only when the picked package differs, ignoring case, from the current
                // remote; picking the app that is already set changes nothing and fires no event.
                if (grp!=null && remotePkgName!=null && !remotePkgName.equalsIgnoreCase(grp.getRemote())) {
                    grp.setRemote(remotePkgName);
                    grp.setRemoteDisplayName(remoteDisplayName);
                    PairedList.addReplace(grp);
                    // update GUI
                    TextView tvAppName = parentView.findViewById(R.id.tv_app_name);
                    tvAppName.setText(remotePkgName);
                    ImageView theIcon =parentView.findViewById(R.id.remote_icon);
                    try {
                        theIcon.setImageDrawable(this.parent.getPackageManager().getApplicationIcon(remotePkgName));
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    // Tells MainActivity about the change, with the package as action and the
                    // device name as label.
                    BundleWrapper bwrap = new BundleWrapper().putString("action", remotePkgName).putString("label", grp.getName());
                    MainActivity.fireEvent(parent, "choose_remote", bwrap);
                }
            }
            // Passes the current position so the user's selection survives the rebuilt list.
            reBuildArrayAdapter(spinner.getSelectedItemPosition() );
        }
    }

    /**
     * Unlike the pairings screen, the caller chooses the selection: 0 on creation, the current
     * position on resume.
     */
    public void reBuildArrayAdapter(int pos) {
        String [] copy = PairedList.getListOfPairs();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (parent, android.R.layout.simple_spinner_item, copy  );
        spinnerArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter( spinnerArrayAdapter);
        spinner.setSelection(pos);
    }

    private void populateTheForm(View mainview) {
        reBuildArrayAdapter(0);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = activity;
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt("section_number"));
    }


    /**
     * Filled from the picked PackageInfo in onResume.
     */
    String remotePkgName = null;
    String remoteDisplayName = null;
    Drawable remotePkgIcon = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_delete_app:
                deleteTheRemoteApp(v);
                break;
            case R.id.button_pick_app:
                pickTheRemoteApp(v);
                break;

        }
    }

    /**
     * Clears the remote package and display name on the selected device, saves it through
     * addReplace, and resets the label to "none selected" and the icon to empty.
     */
    private void deleteTheRemoteApp(View v) {

        int selection = spinner.getSelectedItemPosition();
        String[] entry = PairedList.getDeviceByIndex(selection);
        if (entry!=null && entry[PairedList.PAIR_JSON]!=null) {
            try {
                GlooDevice grp = new GlooDevice(entry[PairedList.PAIR_JSON]);
                grp.setRemote(null);  // clear remote
                grp.setRemoteDisplayName(null);
                PairedList.addReplace(grp);
                TextView tvAppName = parentView.findViewById(R.id.tv_app_name);
                tvAppName.setText("none selected");
                ImageView theIcon =parentView.findViewById(R.id.remote_icon);
                theIcon.setImageDrawable(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Only opens ApkListActivity; any pick left in AppData is applied in onResume.
     */
    private void pickTheRemoteApp(View v) {

        Intent intent = new Intent(parent, ApkListActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the remote package and icon stored for the newly selected pairing, as the first part
     * of onResume does; rows without JSON leave the display unchanged.
     */
    public void onItemSelected(AdapterView<?> adapterView, View spinner, int position, long id) {
        String selected = (String) adapterView.getItemAtPosition(position);
        String[] entry = PairedList.getDeviceByIndex(position);
        // put the right preferred remote APk in remote window
        if (entry!=null && entry[PairedList.PAIR_JSON]!=null) {
            try {
                GlooDevice grp = new GlooDevice(entry[PairedList.PAIR_JSON]);
                TextView tvAppName = parentView.findViewById(R.id.tv_app_name);
                tvAppName.setText(grp.getRemote());
                ImageView theIcon = parentView.findViewById(R.id.remote_icon);
                Drawable dr = null;
                if (grp.getRemote() != null) {
                    try {
                        dr = this.parent.getPackageManager().getApplicationIcon(grp.getRemote());
                        theIcon.setImageDrawable(dr);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    theIcon.setImageDrawable(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Required by OnItemSelectedListener; the display is left as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }



}
