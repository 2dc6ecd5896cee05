package com.prirotra.gloo.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.prirotra.gloo.PairedList;
import com.prirotra.gloo.R;
import com.prirotra.gloo.SharableDeviceActiveList;

/**
 * An activity representing a single GlooDeviceItem detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link GlooDeviceItemListActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link GlooDeviceItemDetailFragment}.
 */
public class GlooDeviceItemDetailActivity extends AppCompatActivity {

	 @Override
	    protected void onResume() {
	        super.onResume();

	    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gloodeviceitem_detail);
		// The title is set only when the intent carries "item", and the cast requires that extra
		// to be a RemoteAppList.
		if (getIntent().hasExtra("item"))
		  setTitle( "Air-Launch" + " - " +  ((RemoteAppList) (getIntent().getParcelableExtra("item"))).getName());
		
		 // PairedList must be initialised before the DataModel is fetched, because
		 // DataModel.getInstance is given PairedList's current pairs.
		 PairedList.init(GlooDeviceItemDetailActivity.this);
	     SharableDeviceActiveList.init(this, false);
		 DataModel listDataCache = DataModel.getInstance(PairedList.getListOfPairs());
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putParcelable("item",
					getIntent().getParcelableExtra("item"));
			GlooDeviceItemDetailFragment fragment = new GlooDeviceItemDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.gloodeviceitem_detail_container, fragment)
					.commit();
			
			// Forwards each DataModel list change to the detail fragment's updateAdapter.
			// ListChanged does not check for null, so the fragment must be set before the listener
			// is registered.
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
			// This must happen before the next call, or a list change arriving first would
			// dereference a null fragment.
			listener.setOnListUpdateListener(fragment);
			
			listDataCache.setOnListUpdateListener(listener);

		}
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up always goes to the list activity, whatever screen started this one.
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, GlooDeviceItemListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
