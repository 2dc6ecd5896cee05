/*
 * Shows stored live channels in a spinner with a delete button, plus an edit box for the photo
 * display time, which is saved to preferences in milliseconds. onCreateView loads the channel
 * list, fills the spinner and wires up both controls. Deleting removes the selected channel
 * through the content resolver, then from the channel list, and then rebuilds the spinner.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.prirotra.gloo.tvchannels.Channel;
import com.prirotra.gloo.tvchannels.ChannelArrayAdapter;
import com.prirotra.gloo.tvchannels.ChannelList;

import org.json.JSONException;

public class ManageLiveChannelsFragment extends Fragment  {
	public static final String APP_SHARED_PREFS = "com.prirotra.gloo_preferences"; 
	private  static SharedPreferences mPrefs;
	static Activity parent=null;
	static Spinner spinner = null;

    /**
     * Set by reBuildArrayAdapter; the delete button reads the selected channel from it by spinner
     * position.
     */
    ChannelArrayAdapter spinnerAdapter;

    View fragmentView = null;


	public ManageLiveChannelsFragment() {
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Assigns the static field, so the most recently attached activity is the one used for the
		// content resolver and preferences.
		this.parent = activity;
		((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
	}
	@Override		
	public void onResume() {
		super.onResume(); 
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 View rootView = inflater.inflate(R.layout.fragment_manage_livechannels, container, false);
	 	
		 mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		 spinner =(Spinner) rootView.findViewById( R.id.spin_livechannels);
		 spinner = (Spinner)WifiSettingsFragment.setViewHilite(spinner);
	     
		 fragmentView = rootView; 
		 populateTheForm(rootView);
	     return rootView;
	}
	
	private void populateTheForm(View rootView) {  
		// ChannelList must be initialized before reBuildArrayAdapter fills the spinner from it.
		ChannelList.init(getContext());
	 
		reBuildArrayAdapter();
		
		Button b = (Button )rootView.findViewById(R.id.button_delete_channel);
		b = (Button)WifiSettingsFragment.setViewHilite(b);		
		 b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no selection, such as when the spinner is empty, there is nothing to
				// delete.
				if(spinner.getSelectedItemPosition()==AdapterView.INVALID_POSITION) return;
				
				Channel channel = spinnerAdapter.getItem( spinner.getSelectedItemPosition() );
				if( channel == null ) return;
				  // delete calendar and underlying channel items
	              if (ChannelList.deleteChannel(channel, parent.getContentResolver())) 
	              {
	            	  // Runs only when the content-resolver deletion reports success, so a failed
	            	  // deletion leaves the list and spinner unchanged.
	            	  ChannelList.delete( channel.getId() );
	            	  reBuildArrayAdapter();
	                 spinner.invalidate();  // repaint to see if a new default has been selected	  
	              }					
			}
		 });

         EditText etTimer = (EditText)rootView.findViewById(R.id.et_photo_time);
 		 etTimer = (EditText)WifiSettingsFragment.setViewHilite(etTimer);
 		 
		 // This local copy shadows the static field, and the watcher below writes through it.
		 final SharedPreferences mPrefs = parent.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
         // With nothing stored, the 10000 ms default shows as 10.
         long displayTime = mPrefs.getLong("displayTime", 10000);
         // Stored in milliseconds, shown in whole seconds: 12500 shows as 12.
         etTimer.setText( Integer.toString((int)(displayTime/1000)));
         
        
         etTimer.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				 try {
					  // Each edit reparses the whole text, so 15 saves 15000; empty or non-numeric
					  // text throws NumberFormatException, which is ignored, so the last valid
					  // value stays saved.
					  int picTimer = Integer.parseInt( s.toString());
	                  long displayTimeMilliseconds = picTimer*1000;
	                  SharedPreferences.Editor editor = mPrefs.edit();
					  editor.putLong("displayTime", displayTimeMilliseconds );
					  editor.commit();
	             } catch( NumberFormatException nfe) {
	          		 
	             }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			   // do nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			   // do nothing
			}
		});

	}
	public void reBuildArrayAdapter()
	{
		try {
			spinnerAdapter = ChannelList.fillAdapter( getContext());
			// On a null adapter the spinner keeps its previous adapter.
			if( spinnerAdapter == null ) return;
			spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			spinner.setAdapter(spinnerAdapter);
		    // Selects the first channel after every rebuild, including the rebuild after a delete.
		    spinner.setSelection(0);
		} catch (JSONException e) {
		   // A JSON failure is only printed, and the spinner stays as it was.
		   e.printStackTrace();
		}
	}




	
}
