/*
 * Lets the user pick a folder and a paired destination device for auto sharing and turn auto
 * sharing on or off, storing all three in shared preferences under autoSharing,
 * chosenAutoShareDestDeviceIndex and chosenFolder. Most state is static and is read back from
 * preferences in onCreateView and again in onResume. The switch listener starts or stops auto
 * sharing through the web server controller, and it stores off instead of starting while the
 * server is not running. Choosing a different folder or device switches sharing off. onResume
 * rebuilds the device spinner and attaches its listener, and onPause detaches it.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ManageAutoSharesFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	public static final String APP_SHARED_PREFS = "com.prirotra.gloo_preferences"; 
	private  static SharedPreferences mPrefs;
	static Activity parent=null;
	static Spinner spinner = null;
	
    /**
     * The path of the public DCIM directory, resolved once when the class loads.
     */
    public static String PICTURES = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM).getAbsolutePath();
	private static String chosenFolder = PICTURES;
    /**
     * -1 means no device has been chosen yet.
     */
    private static int chosenDevice = -1;
    static TextView tvFolder = null;
    /**
     * Starts false and flips after each dialog opening, so the new-folder option alternates
     * between disabled and enabled on successive openings.
     */
    private boolean m_newFolderEnabled;
    static boolean sendSetting =false;
    static View fragmentView = null;
    /**
     * Number of spinner entries from the last rebuild; onResume uses it to keep a stored index
     * within range.
     */
    public static int adapterSz =0;

	public ManageAutoSharesFragment() {
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Assigns the static field, so the activity of the most recently attached instance is the
		// one that all code here uses.
		this.parent = activity;
		((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_manage_autoshares, container, false);
		mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		// Reading this at creation restores the switch state saved by an earlier run.
		sendSetting = mPrefs.getBoolean("autoSharing", false); // true if fragment shuts down in middle of auto sharing
	    chosenDevice = mPrefs.getInt("chosenAutoShareDestDeviceIndex", -1 ); // fragment shuts down in middle of auto sharing
	    chosenFolder= mPrefs.getString("chosenFolder", PICTURES); 
		
		//name of last Folder used for Sharing
        tvFolder = (TextView) rootView.findViewById(R.id.tv_folder);
        
        Switch swChkSharing = (Switch) rootView.findViewById(R.id.switch_sharing);
        swChkSharing = (Switch)WifiSettingsFragment.setViewHilite(swChkSharing);
        swChkSharing.setChecked(sendSetting );
        
        // The listener is attached after setChecked, so restoring the saved state does not trigger
        // onCheckedChanged.
        swChkSharing.setOnCheckedChangeListener(this);
        
        tvFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
        	
                /// Create DirectoryChooserDialog and register a callback
                DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
                                parent , new DirectoryChooserDialog.ChosenDirectoryListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                    	// Only a different folder, ignoring case, matters here; switching off
                    	// fires onCheckedChanged, which saves and stops sharing before the new
                    	// folder is stored and saved again below.
                    	if( ! chosenDir.equalsIgnoreCase( chosenFolder ) )
                    	{
                    		// user has changed the folder while auto sharing, so switch auto sharing off
                    		if( sendSetting == true )
                    		{
                    			Switch swCheckSharing = (Switch)fragmentView.findViewById(R.id.switch_sharing);
                    			swCheckSharing.setChecked(false);   // switch listener will clear the share method, prefs, etc. 
                    		}
                    	}
                    	chosenFolder = chosenDir;
                        tvFolder.setText( chosenDir );
                        saveSelections() ;
                    }
                });
                // Toggle new folder button enabling
                directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
                // Load directory chooser dialog for initial 'chosenFolder' directory.
                // The registered callback will be called upon final directory selection.
                directoryChooserDialog.chooseDirectory(chosenFolder);
                m_newFolderEnabled = ! m_newFolderEnabled;

            }
        });
		spinner =(Spinner) rootView.findViewById( R.id.spin_device);
	    spinner = (Spinner)WifiSettingsFragment.setViewHilite(spinner);
    
	    // Kept static so that the folder callback and onItemSelected can reach the switch.
	    fragmentView = rootView;
		return rootView;
	}

 	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
 		try {
 			WebServerController wsc = WebServerController.retrieveRunningInstance(parent.getApplicationContext(),false );
 			// Turning sharing on while the server is not running stores off and stops sharing
 			// instead of starting it.
 			if( !wsc.isWebServerRunning() &&  isChecked == true )
 			{
 				Toast.makeText(parent, "Enable Incoming Shares (Air-Share Server) in Settings ",Toast.LENGTH_LONG).show(); 
 				sendSetting= false; 
 				saveSelections() ;
 				wsc.stopAutoSharing();
 				return;
 			}
 			
 			sendSetting = isChecked;
 			// The setting is saved before sharing starts or stops, so preferences match the user's
 			// choice.
 			saveSelections();
 			if( sendSetting  )  
 			{
 	  	       wsc.startAutoSharing();
 				   try {
					   // The event carries the folder as its action and the chosen device's pair
					   // name as its label; any failure here is caught locally, so sharing that
					   // has already started stays started.
					   MainActivity.fireEvent( parent, "auto_sharing", new BundleWrapper().putString("action", chosenFolder).putString("label", PairedList.getDeviceByIndex( chosenDevice )[PairedList.PAIR_NAME] ));
				   } catch (Exception e) { e.printStackTrace(); }

 				
 			}
 			else
			{
  	           wsc.stopAutoSharing();   // user has turned this off
			}
 		}catch( Exception ex) { ex.printStackTrace(); } 
	 }
		
	@Override
	public void onResume() {
		super.onResume();
		// Both statics are set only after an attach and a view creation.
		if( spinner != null && parent!= null)
		{
		   reBuildArrayAdapter();
		}
		if( fragmentView == null ) return;
		Switch swCheckSharing = (Switch)fragmentView.findViewById(R.id.switch_sharing);
		// Preferences are reread so that values saved while paused are what the screen shows.
		sendSetting = mPrefs.getBoolean("autoSharing", false);
	    chosenDevice = mPrefs.getInt("chosenAutoShareDestDeviceIndex", -1 ); // fragment shuts down in middle of auto sharing
	    // The stored index is applied only if it fits the current list; for example, a stored 3
	    // with two pairs keeps the default selection that reBuildArrayAdapter set.
	    if( chosenDevice != -1 && chosenDevice < adapterSz )  spinner.setSelection( chosenDevice );
	    // The fallback here is JSONIntent.SDCARD, whereas onCreateView falls back to PICTURES.
	    chosenFolder= mPrefs.getString("chosenFolder", JSONIntent.SDCARD);
        tvFolder.setText(chosenFolder);
        
        // The listener is removed while the switch is set, so restoring its state neither starts
        // nor stops sharing.
        swCheckSharing.setOnCheckedChangeListener(null);
        if( sendSetting == true ) swCheckSharing.setChecked(true);
		else swCheckSharing.setChecked(false);
        swCheckSharing.setOnCheckedChangeListener(this);
		
	    spinner.setOnItemSelectedListener(this);
	
        
	}
	@Override
	public void onPause() {
		super.onPause();
		// Detached while paused, so selection callbacks do not save while the fragment is off
		// screen.
		spinner.setOnItemSelectedListener(null);
	}
	
	public void reBuildArrayAdapter()
	{
	     // Reloads the pairs before reading them; the selection then starts at PairedList's
	     // default index.
	     PairedList.init(parent);

	     String[] itemArray = PairedList.getListOfPairs();
		 adapterSz = itemArray.length;
		 ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, itemArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setSelection( PairedList.getDefaultIndex()); 			
	}
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
        Switch swCheckSharing = (Switch)fragmentView.findViewById(R.id.switch_sharing);
		// With ArrayAdapter the id equals the position. Picking a different device turns sharing
		// off and saves, as a switch already off fires no listener; picking the same one only saves.
		if( id != chosenDevice)
		{
			// The long id is narrowed to int for storage.
			chosenDevice = (int)id;
			swCheckSharing.setChecked(false);
			saveSelections();
		}
		else
		{
			chosenDevice = (int)id;
			saveSelections();
		}
		
		
	}
	/**
	 * Writes all three values together each time, and commit writes them synchronously.
	 */
	void saveSelections() {
  	    SharedPreferences.Editor editor = mPrefs.edit();	
	    editor.putBoolean("autoSharing", sendSetting );
	    editor.putInt("chosenAutoShareDestDeviceIndex", chosenDevice ); // fragment shuts down in middle of auto sharing
	    editor.putString("chosenFolder", chosenFolder );
	    editor.commit();
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	
	
	
}
