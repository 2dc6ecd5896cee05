package com.prirotra.gloo.launch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.prirotra.gloo.MainActivity;
import com.prirotra.gloo.PairedList;
import com.prirotra.gloo.R;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.debug.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An activity representing a list of GlooDeviceItems. This activity has
 * different presentations for handset and tablet-size devices. On handsets, the
 * activity presents a list of items, which when touched, lead to a
 * {@link GlooDeviceItemDetailActivity} representing item details. On tablets,
 * the activity presents the list of items and item details side-by-side using
 * two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link com.prirotra.gloo.launch.GlooDeviceItemListFragment} and the item
 * details (if present) is a {@link com.prirotra.gloo.launch.GlooDeviceItemDetailFragment}
 * .
 * <p>
 * This activity also implements the required
 * {@link GlooDeviceItemListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class GlooDeviceItemListActivity extends AppCompatActivity implements
		GlooDeviceItemListFragment.Callbacks {

	private CharSequence mTitle;
	
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	
	private static final String TAG = "GLooDevItemLA";
	
	@Override
    public void onStart() {
       super.onStart();
 
      
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the DataModel is fetched, since its pairs seed the model.
		PairedList.init(GlooDeviceItemListActivity.this);

        DataModel listDataCache = DataModel.getInstance(PairedList.getListOfPairs());
        
        mTitle = getTitle();
        
        listDataCache.getAppLists();
        
        FragmentManager mgr =  getSupportFragmentManager();
        
		// The layout must be set before findViewById can detect the two-pane container.
		setContentView(R.layout.activity_gloodeviceitem_list);

		if (findViewById(R.id.gloodeviceitem_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			 // The "Detail" tag finds a fragment that survived recreation, so a second one is not
			 // added. The list-update listener is registered only when a new fragment is made
			 // here.
			 GlooDeviceItemDetailFragment detailFragment =  (GlooDeviceItemDetailFragment) mgr.findFragmentByTag("Detail");
			 
			 if (detailFragment == null){
			GlooDeviceItemDetailFragment fragment = new GlooDeviceItemDetailFragment();
			Bundle arguments = new Bundle();
			
			try {
				// Preselects the first device. With an empty list, get(0) throws and is caught.
				// The fragment then gets no "item" argument, so it shows nothing and starts no
				// query.
				if ((listDataCache.getAppLists() != null) && (listDataCache.getAppLists().get(0) != null))
				  arguments.putParcelable("item",
						  listDataCache.getAppLists().get(0)) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			fragment.setArguments(arguments);
			mgr.beginTransaction()
					.replace(R.id.gloodeviceitem_detail_container, fragment, "Detail")
					.commit();
			
			DataModel.OnListUpdateListener listener = new DataModel.OnListUpdateListener() {
				 GlooDeviceItemDetailFragment detailFragment;
				@Override
				public void ListChanged(boolean populated) {
					detailFragment.updateAdapter();
				}

				@Override
				public void setOnListUpdateListener(
						GlooDeviceItemDetailFragment callback) {
					detailFragment = callback;
				}	
			};
			listener.setOnListUpdateListener(fragment);
			
			listDataCache.setOnListUpdateListener(listener);

			}
		}
		
		 SharedPreferences SP =  getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
			
		 
		 
			// If activity recreated (such as from screen rotate), restore
			// the previous fragment from FragmentManager.
			GlooDeviceItemListFragment listFragment = (GlooDeviceItemListFragment) mgr.findFragmentByTag("List");
			
			 if (listFragment == null) {
				 
					// Create the list fragment and add it as our sole content.
					GlooDeviceItemListFragment glooDeviceItemListFragment = new GlooDeviceItemListFragment();
					Bundle arguments = new Bundle();
					// The list fragment shows these items only on its pre-Honeycomb path.
					arguments.putParcelableArrayList("items", listDataCache.getAppLists());
					glooDeviceItemListFragment.setArguments(arguments);
					Log.v("AIRL", "List Activity: Create a new List Fragment "  + glooDeviceItemListFragment);
					
					mgr.beginTransaction()
							.replace(R.id.gloodeviceitem_list,
									glooDeviceItemListFragment, "List").commit();
					
			 }
        
        
		// The flag defaults to true, so the help dialog appears on first launch only. The flag is
		// cleared before the dialog is shown.
		if (SP.getBoolean("noobLaunch", true)){
			SharedPreferences.Editor ed = SP.edit();
			ed.putBoolean("noobLaunch", false);
			ed.commit();	
		
		AlertDialog.Builder alertDialog =   new AlertDialog.Builder(GlooDeviceItemListActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle("How to use");

        // Setting Dialog Icon
        alertDialog.setIcon(R.drawable.air_share);


        // OK only closes the dialog.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
             
            }});
        
        alertDialog.setMessage("\nShort-press - Launches app on remote device\n\nLong-press - Sideload the remote APK");
        
        // Showing Alert Dialog
        alertDialog.create().show();	
		
		}
		
		
	}



	@Override
    protected void onStop() {
        super.onStop();

    }

	/**
	 * Callback method from {@link GlooDeviceItemListFragment.Callbacks}
	 * indicating that the given item was selected.
	 */
	@Override
	public void onItemSelected(Object item ){
		
		// Only RemoteAppList and ShareableDevice are handled. Any other item leaves clickedDevice
		// null and passes null to the detail screen. A null item throws at the log call.
		RemoteAppList clickedDevice  = null;
		
		Log.d(TAG, " clicked item :" + item.toString() );	

		if (item instanceof RemoteAppList )
			clickedDevice = (RemoteAppList) item;
		else if (item instanceof ShareableDevice){
			// A newly picked device is wrapped with a placeholder row and added to the DataModel.
			// The detail fragment's updateAdapter looks entries up there by name.
			clickedDevice = new RemoteAppList((ShareableDevice) item);
			try {
				clickedDevice.setAppListJSON(new JSONArray("[{appDispName:\"retrieving app info...\"}]"));
			} catch (JSONException e) {
				
			}
			
			DataModel.getInstance().addDevice(clickedDevice);
		}
		
			
		

		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
		
			Bundle arguments = new Bundle();
			arguments.putParcelable("item", clickedDevice);
			GlooDeviceItemDetailFragment fragment = new GlooDeviceItemDetailFragment();
			fragment.setArguments(arguments);
			// Reusing the "Detail" tag keeps the lookup in onCreate working after rotation.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.gloodeviceitem_detail_container, fragment, "Detail").commit();

		} else {

		
			Intent detailIntent = new Intent(this,
					GlooDeviceItemDetailActivity.class);
			detailIntent.putExtra("item", clickedDevice);

			startActivity(detailIntent);
		}
	}

	/**
	 * Resets the bar to standard navigation with the title captured in onCreate.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.launch, menu);
		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_refresh ) {
			
			DataModel.refreshApps(PairedList.getListOfPairs());

			restoreActionBar();
		
			
			return true;
		}
		
		if (id == R.id.action_settings) {


			// navToSection picks the section MainActivity opens. NEW_TASK is required because the
			// intent is started from the application context.
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	        intent.putExtra("navToSection", MainActivity.SECT_WIFI_SETTINGS);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // start the activity
	        startActivity(intent);
	        
	       
			restoreActionBar();

			return true;
		}
		
		 if (id == R.id.action_pairings) {


		        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		        intent.putExtra("navToSection", MainActivity.SECT_PAIRING);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // start the activity
		        startActivity(intent);
		        
		        
				restoreActionBar();

		        return true;
		    }
		 
		 
		 if (id == R.id.action_help) {


		        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		        intent.putExtra("navToSection", MainActivity.SECT_HELP);
		        intent.putExtra("helpContent", MainActivity.LAUNCH_HELP);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // start the activity
		        startActivity(intent);
		        
		        
				restoreActionBar();

		        return true;
		    }
		 
		 if (id == R.id.action_rateapp) {

	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            
	            // The installer may be null; calling equalsIgnoreCase on the literal handles that.
	            // A matching installer gets its own store URI; every other case gets the Play
	            // Store web page.
	            String appPackage = getPackageManager().getInstallerPackageName("com.prirotra.gloo");
	            
	            if ("com.amazon.venezia".equalsIgnoreCase(appPackage)) {
	            intent.setData(Uri.parse("amzn://apps/android?p=com.prirotra.gloo"));
	            	} else {

	            		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.prirotra.gloo"));
	            	}
	            
	            startActivity(intent);

	      
	            return true;
	        }
		
		return super.onOptionsItemSelected(item);

	}


}
