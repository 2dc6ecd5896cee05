package com.prirotra.gloo.launch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.prirotra.gloo.PairedList;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.ShareableDeviceAdapter;
import com.prirotra.gloo.WifiSettingsFragment;
import com.prirotra.gloo.bluetooth.BTDeviceManager;

import java.util.ArrayList;

/**
 * A list fragment representing a list of GlooDeviceItems. This fragment also
 * supports tablet devices by allowing list items to be given an 'activated'
 * state upon selection. This helps indicate which item is currently being
 * viewed in a {@link GlooDeviceItemDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class GlooDeviceItemListFragment extends ListFragment {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
	
		// Ignores selections made while detached.
		public void onItemSelected(Object clickedDevice) {
		}
	};

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	
	private static final String TAG = "GloDevItemLF";
	
	private ArrayList<RemoteAppList> items =  new ArrayList<RemoteAppList>();

	BTDeviceManager btm = null;
	
	/**
	 * Read from preferences in onCreate, defaulting to 1. Values above 1 are passed as true to
	 * beginDiscovery and to onPause.
	 */
	int recvMode = WifiSettingsFragment.RECV_OFF;
	
	/**
	 * Captured once when the fragment is constructed.
	 */
	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	
	SharedPreferences mPrefs;
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Object clickedDevice);
	}

	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		mPrefs = getContext().getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		
		recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_MAN);
		
		// Replaces the empty default list only when the activity supplied "items".
		if ((getArguments() != null) && getArguments().containsKey("items")){
			items  =  getArguments().getParcelableArrayList("items");
		}
		
		// From Honeycomb on, the list shows shareable devices filtered to the APK MIME type. Older
		// versions list the RemoteAppList items instead.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		{
			 PairedList.init(getContext());
		     SharableDeviceActiveList.init(getActivity(), true);
		     
		     
		     // Bluetooth discovery starts only from API 15 and only when the manager reports
		     // initOK.
		     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		        btm = BTDeviceManager.getInstance(getContext());
		    		
		    if ((btm != null) && btm.initOK){
		     btm.registerRouteDiscoveryCallback(true);
		     btm.beginDiscovery(recvMode > WifiSettingsFragment.RECV_MAN);
		    }
		     }
		     
		
		     ShareableDeviceAdapter adapter = new ShareableDeviceAdapter(getContext(), SharableDeviceActiveList.getMatchingDeviceList("application/vnd.android.package-archive"));
		     
		     adapter.registerDataSetObserver(new DataSetObserver() {

		    	 
		    	 @Override
		    	 public void onChanged(){
		    		 super.onChanged();
		    	 }
		    	 
		         @Override
		         public void onInvalidated(){
		             super.onInvalidated();
		         }
		     });
		     
		     // Lets SharableDeviceActiveList tell this adapter when the matching devices change.
		     SharableDeviceActiveList.setNotifyDatasetChange(adapter);
		     setListAdapter(adapter);
		} else {
			
			setListAdapter(new ArrayAdapter<RemoteAppList>( getActivity(),   android.R.layout.simple_list_item_1, android.R.id.text1,   items));
		}
	}
	
	@Override
	public void onDestroyView (){
		super.onDestroyView();
		
		// Pauses the Bluetooth manager with the same recvMode flag that started discovery.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			BTDeviceManager btm = BTDeviceManager.getInstance(getActivity());
			if (btm != null)
				btm.onPause((recvMode > WifiSettingsFragment.RECV_MAN));
		  }
	}
	
	@Override
	   public void onResume () {
	    	super.onResume();
	    	
	    	// Clears the flag so the model's lists are reloaded once per update.
	    	if (DataModel.isRecentlyUpdated()){
	    		items  = DataModel.getInstance().getAppLists();
		    	
		    	DataModel.setRecentlyUpdated(false);
	    	}
	    	

	    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		{
		// Single choice mode gives the touched row the activated state.
		setActivateOnItemClick(true);
		}

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Fails at attach time, so onListItemClick never sends selections to an activity that
			// cannot take them.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		Object item =  listView.getItemAtPosition(position);
		
		mCallbacks.onItemSelected(item);
		// Discovery stops once a device has been chosen.
		if (btm != null){
			btm.stopDiscovery();
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other position checks that row.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked( mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
