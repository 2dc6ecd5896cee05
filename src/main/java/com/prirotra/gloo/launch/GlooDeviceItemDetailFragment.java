package com.prirotra.gloo.launch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirotra.gloo.R;
import com.prirotra.gloo.ShareHandler;
import com.prirotra.gloo.debug.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A fragment representing a single GlooDeviceItem detail screen. This fragment
 * is either contained in a {@link GlooDeviceItemListActivity} in two-pane mode
 * (on tablets) or a {@link GlooDeviceItemDetailActivity} on handsets.
 */
public class GlooDeviceItemDetailFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The device app list this fragment is presenting.
	 */
	private RemoteAppList item;
	
	ListView apkList;
	
	ProgressDialog progress = null;
	
	private static final String TAG = "GlooDevItemDF";

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public GlooDeviceItemDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() must be non-null here. Without an "item" argument, no listener is
		// registered and no device query is started.
		if (getArguments().containsKey("item")) {
			
			
			item = (RemoteAppList) getArguments().getParcelable("item");
			
			DataModel.OnListUpdateListener listl = new DataModel.OnListUpdateListener() {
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
			
			listl.setOnListUpdateListener(this);
			
			// DataModel may not exist yet. In that case the query below still runs but no listener
			// is attached.
			if (DataModel.getInstance() != null)
				DataModel.getInstance().setOnListUpdateListener(listl);
			
			ShareHandler sh = new ShareHandler(this);
			
			// The device query runs in the background, and its completion calls
			// DataModel.triggerUpdate.
			new QueryRemoteDevice(sh, getActivity()).execute(item);
	
		}
			
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Returns early until the view exists and an item is held. The item is replaced by the
	 * DataModel entry with the same name. If no entry matches, item becomes null and later calls
	 * return early.
	 */
	public void updateAdapter(){
		
		if ((apkList == null) || (item == null))
			return;
		
		item  = DataModel.getInstance().getRemoteAppListByName(item.name);
	
		if (apkList != null && item != null && getActivity() != null) {
			apkList.setAdapter(new RemoteAppListAdapter(getActivity(), item
					.getAppList()));

			apkList.setOnItemClickListener(this);
			apkList.setOnItemLongClickListener(this);

			apkList.invalidate();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.apk_list_main, container, false);

		apkList = (ListView) rootView.findViewById(R.id.applist);

		// item is read in onCreate, which runs before this, so the list can be filled at once.
		if (apkList != null && item != null && getActivity() != null) {
			apkList.setAdapter(new RemoteAppListAdapter(getActivity(), item
					.getAppList()));

			apkList.setOnItemClickListener(this);
			apkList.setOnItemLongClickListener(this);

		}

		return rootView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		prepToLaunch(parent, position, true);
		return true;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		prepToLaunch(parent, position, false);
		
	}
	
	/**
	 * Long-press downloads only, with a determinate 0–100 progress dialog. A short press clears
	 * the progress field and passes no dialog.
	 */
	private void prepToLaunch(AdapterView<?> parent, int position, boolean downloadOnly ) {
		AppInfo app = (AppInfo) parent.getItemAtPosition(position);

		// Registered before launchApp so that launch results reach launchResultCallBack on this
		// fragment.
		app.getParent().setLaunchResultCallBack(this);
		
		if (downloadOnly){
			progress = new ProgressDialog(getActivity());
			progress.setTitle("Air-Launch");
			progress.setMessage("Downloading APK..");
			progress.setMax(100);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable: the dialog stays up until a callback dismisses it.
			progress.setCancelable(false);
			progress.setIndeterminate(false);
			progress.show();
		} else {
			progress = null;
		}
		
		// When the launch fails, show a placeholder entry and query the device's app list again.
		if (!app.getParent().launchApp(this, app, downloadOnly, progress) && (app != null) && (app.getParent() != null)) {
			
			 try {
				// Shows a one-row placeholder while the device's app list is fetched again.
				app.getParent().setAppListJSON(new JSONArray("[{appDispName:\"retrieving app info...\"}]"));
				updateAdapter();

				 ShareHandler sh = new ShareHandler(this);
					
				 new QueryRemoteDevice(sh, getActivity()).execute(app.getParent());
			} catch (JSONException e) {
			}
			 
		}
		
	}

	/**
	 * With a progress dialog, the dialog is dismissed and the error is not shown. Without one, the
	 * error text is toasted. result is not used.
	 */
	public void launchResultCallBack(final int result, final String error) {

		if (progress != null) {

			// The dialog's context is a wrapper, so it is unwrapped to find the owning activity.
			// The dialog is not dismissed while that activity is finishing.
			Context context = ((ContextWrapper) progress.getContext())
					.getBaseContext();

			if (context instanceof Activity) {
				if (!((Activity) context).isFinishing()){
					if (progress.isShowing())
					   progress.dismiss();
				}
			} else {
				if (progress.isShowing())
				   progress.dismiss();
			}
		}
		else	{
			if (getActivity() != null)
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		}
		

	}

	/**
	 * A null parent means a launch result; otherwise resultText carries a device's app list. Nothing is
	 * drawn once the view or activity is gone.
	 */
	public void btActionCompletionCallBack(RemoteAppList parent, Message message, int result, String resultText, String reasonPhrase) {

		if ((apkList == null) || (parent == null) || (getActivity() == null)){
			
			if (parent == null){
				
				Log.d(TAG, " launch attempt complete result text =" + resultText);
				
				if (getActivity() != null && !getActivity().isFinishing() )
				 Toast.makeText(getActivity(), result + " " + reasonPhrase, Toast.LENGTH_LONG).show();
				

				if (progress != null) {

					Context context = ((ContextWrapper) progress.getContext())
							.getBaseContext();

					if (context instanceof Activity) {
						if (!((Activity) context).isFinishing()){
							if (progress.isShowing())
							   progress.dismiss();
						}
					} else {
						if (progress.isShowing())
						   progress.dismiss();
					}
				}
				
			}
			return;
		}
		
		Log.d(TAG, " retrieved BT applist : " +  resultText);
		
		JSONArray jArray;
		try {
			// resultText must be a JSON array. Each element's string form becomes one AppInfo, so
			// ["a","b"] gives two rows. Malformed text leaves the list unchanged.
			jArray = new JSONArray(resultText);
			ArrayList<AppInfo> btList =  new ArrayList<AppInfo>() ;
			
			for (int i = 0; i < jArray.length(); i++){
				btList.add(new AppInfo(parent, jArray.getString(i)));
			}
			
			apkList.setAdapter(new RemoteAppListAdapter(getActivity(), btList));

				apkList.setOnItemClickListener(this);
			apkList.setOnItemLongClickListener(this);

				apkList.invalidate();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Fetches the app list of the first device passed in. triggerUpdate is called whatever the
	 * result, so listeners redraw even after a failed retry.
	 */
	private class QueryRemoteDevice extends AsyncTask<RemoteAppList, Void, Boolean> {
		
		boolean retrieveResult = false;
		ShareHandler sh = null;
		Activity ctx;
		
		public QueryRemoteDevice(ShareHandler sh, Activity ctx) {
			
			this.sh = sh;
			this.ctx = ctx;
		}

	    @Override
	    protected Boolean doInBackground(RemoteAppList... device) {
	    	
	    	return DataModel.retrieveSingleDevicesApps(device[0], sh);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	
	    	Log.d("QUERY-DEVICE", "device update retry result is " + result);
	    	
	     	if (DataModel.getInstance() != null)
	    		DataModel.getInstance().triggerUpdate();
	    }
	}


}
