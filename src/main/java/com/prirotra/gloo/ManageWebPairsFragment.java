/*
 * Lists the stored web pairing URLs in a spinner, shows the selected one as text and as a QR
 * image, and lets the user create, delete or share a URL. onAttach stores the host activity in a
 * static field. onCreateView then hands it to WebPairsList, wires the buttons and spinner, and
 * calls populateTheForm. That method fills the spinner, starts a background QR render, and opens
 * the new-URL dialog once when the "createUrl" argument is true. Picking a spinner entry updates
 * the URL text and renders its QR code again, and each rebuild of the adapter selects the last
 * entry.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirotra.gloo.debug.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONException;

/**
 * Fragment for managing web pairing URLs
 *
 */
public class ManageWebPairsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {
	
	public final static String APP_SHARED_PREFS = "com.prirotra.gloo_preferences";
	
	private final static String TAG = "MngWebPairsFrag";
	
	/**
	 * Static host activity, used as the Context for the adapter, dialog, toasts and cache
	 * directory, so onAttach must run before any method that reads it.
	 */
	static Activity parent;
	/**
	 * Set from the fragment arguments in onCreateView and set back to false after its first use,
	 * so the new-URL dialog opens at most once per view creation.
	 */
	static boolean createUrl = false;
	static Spinner spinner;
	static String guid;
	
	public final static String GOOGLE_QR_IMG_URL = "https://chart.googleapis.com/chart?cht=qr&chs=400x400&chl=";
	
	/**
	 * Root of the inflated layout, kept so onItemSelected can find the URL text view and pass the
	 * view to the QR task.
	 */
	View      parentView = null;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parent = activity;
		// The host must be a MainActivity and the fragment needs an arguments Bundle, otherwise
		// the cast or getArguments() fails here.
		Log.d(TAG,"onAttach");
		((MainActivity)activity).onSectionAttached(
				getArguments().getInt("section_number"));
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		Log.d(TAG,"onDetach");
	}
	
	public ManageWebPairsFragment() {
	}
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_manage_webpairs,
				container, false);
		
		// Bundle.getBoolean gives false when the key is absent, so no dialog opens unless the
		// caller asks for one.
		createUrl = getArguments().getBoolean("createUrl");
		
		parentView = rootView;
		// WebPairsList is initialised with the stored activity before cleanUp and before any
		// lookup in populateTheForm.
		WebPairsList.init(parent);
		
		WebPairsList.cleanUp();
		
		
		
		Button delete = (Button)rootView.findViewById(R.id.button_delete_webpair);
		WifiSettingsFragment.setViewHilite(delete);
		
		delete.setOnClickListener(this);
		// The spinner must be assigned before populateTheForm, which reads its selected position.
		spinner = (Spinner) rootView.findViewById(R.id.managewebpairs_spin);
		
		WifiSettingsFragment.setViewHilite(spinner);
		
		Button newPair = (Button)rootView.findViewById(R.id.button_new_webpair);
		WifiSettingsFragment.setViewHilite(newPair);
		newPair.setOnClickListener(this);
		
		Button share = (Button)rootView.findViewById(R.id.button_share_url);
		WifiSettingsFragment.setViewHilite(share);
		share.setOnClickListener(this);
		
		spinner.setOnItemSelectedListener(this);
		populateTheForm(rootView);
		
		return rootView;
	}

	private void populateTheForm(View rootView){

		FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_new_url);
		fab.setOnClickListener(this);
		
		// The adapter is rebuilt first, so the QR task below gets the position of the last entry
		// that reBuildArrayAdapter just selected.
		reBuildArrayAdapter();
		(new SwapQRImage(rootView, spinner.getSelectedItemPosition())).execute();
		
		if(!createUrl)return;
		createUrl = false;
		
		try {
			generatePairing();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		
		
	}
	
	///////////////////    SWAP OUT COMPOSITE HOSTNAME AND CHANGE IMAGE  /////////////////
	private class SwapQRImage extends AsyncTask<Void, Void, File>
	{
		/**
		 * The spinner index is captured when the task is created, so the background thread does
		 * not read the spinner.
		 */
		int posn = 0;
		View view;
		
		SwapQRImage(View view, int posn) {
			this.view = view;
			this.posn = posn;
		}
		@Override
		protected File doInBackground(Void... params) {
			
			// Looks up the name stored at that index, and gives no image when there is no name or
			// no URL for it.
			String shortName = WebPairsList.getDeviceByIndex(posn)[WebPairsList.PAIR_NAME];
			
			if(shortName == null) 
				return null;
			
			try{
				String compositeHostUrl = WebPairsList.getURLByName(shortName);
			
				if(compositeHostUrl == null) 
					return null;
			
				// createTempFile makes an empty file with a unique name in the cache directory,
				// and deleting it lets generateQrImage write a fresh file at that same path.
				File qrImage = File.createTempFile("Air-ShareQR", "png", parent.getCacheDir());
				if(qrImage.exists() && qrImage.canWrite())qrImage.delete();
				
				CommsUtil.generateQrImage(compositeHostUrl, qrImage.getCanonicalPath());
				
				// A file of 120 bytes or less counts as a failed render, so the task returns null
				// and the current image is kept.
				if(qrImage.exists() && qrImage.length() >120)
				{
					return(qrImage);
				}		
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(File qrImage)
		{
			// Null covers a missing name, a missing URL, a failed render and any exception, and in
			// each case the view is left as it is.
			if(qrImage == null)return;
				
			ImageView image = (ImageView)view.findViewById(R.id.qr_code);
			// Clears the old bitmap before the new file is loaded, and assumes that any drawable
			// already set is a BitmapDrawable.
			if (image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null)
				image.setImageBitmap(null);
			
			try {
				image.setImageURI(Uri.parse(qrImage.getCanonicalPath()));
				image.invalidate();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/////////////////////// ONCE SHOT SWAP OUT COMPOSITE HOSTNAME AND CHANGE IMAGE ///////////
	public void swapQRImage(View view) {
		// Renders the QR image on the calling thread. Unlike the task, it clears the image first,
		// so any early return or failure leaves the view empty.
		ImageView image = (ImageView)view.findViewById(R.id.qr_code);
		if (image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null)
			image.setImageBitmap(null);
		String shortName = WebPairsList.getDeviceByIndex(spinner.getSelectedItemPosition())[WebPairsList.PAIR_NAME];
		
		if(shortName == null) {
			return;
		}
		
		File qrImage = null;
		try{
			String compositeHostUrl = WebPairsList.getURLByName(shortName);
			if(compositeHostUrl == null) return;
			
			qrImage = File.createTempFile("Air-ShareQR", "png", parent.getCacheDir());
			if(qrImage.exists() && qrImage.canWrite())qrImage.delete();
			
			CommsUtil.generateQrImage(compositeHostUrl, qrImage.getCanonicalPath());
			if(qrImage.exists() && qrImage.length() > 120){
				image.setImageURI(Uri.parse(qrImage.getCanonicalPath()));
				image.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void onPause() {
		super.onPause();
		
		Log.d(TAG,"onPause");
		
		// Refreshes the sharing shortcuts every time the fragment pauses, so pairs added or
		// deleted here reach them.
		MainActivity.addSharingShortCuts(parent);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG,"onResume");
		// Rebuilds the list so that pairs changed while the fragment was away show up, and skips
		// this while either static field is still unset.
		if(spinner != null && parent != null)
			reBuildArrayAdapter();
	}

	public void reBuildArrayAdapter() {
		// define the options menu here so we have a context for the drop down
		String[] options = WebPairsList.getListOfPairs();;

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, options);
		spinnerArrayAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		
		// Selects the newest entry; for example, 3 options select index 2, and an empty list
		// leaves the selection unset.
		if(options.length > 0)
			spinner.setSelection(options.length -1);
	}

	@Override
	public void onClick(View view) {
		
		// The floating button and the new-pair button both open the same new-URL dialog.
		switch(view.getId()) {
		case R.id.fab_new_url:
		case R.id.button_new_webpair:
			try {
				generatePairing();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case R.id.button_delete_webpair:  
			deletePairing(view);
			break;
		case R.id.button_share_url: 
			try {
				shareURL(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return;
	}
	
	private void shareURL(View view) throws JSONException
	{
		
		// Without a best address there is no host for the subject line, so nothing is shared.
		if(CommsUtil.bestAddr == null){
			return;
		}

		// create the intent to SEND a message via BT, wifi, intent or whatever is available
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		// get the name string for the url data stashed somewhere else from the option looked up in the just displayed view
		String shortName = WebPairsList.getDeviceByIndex(spinner.getSelectedItemPosition())[WebPairsList.PAIR_NAME];
		
		if(shortName == null) 
			return;
		
		// The subject names this device's composite host, and the body is the URL stored under the
		// selected name.
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Air-Share with "+CommsUtil.bestAddr.getCompositeHostName());
		sendIntent.putExtra(Intent.EXTRA_TEXT, WebPairsList.getURLByName(shortName));

		startActivity(Intent.createChooser(sendIntent,"Send Browser URL"));
	}

	/**
	 * Builds scheme + IP address + ":" + port + a random path, stores that path under the given
	 * name as a permanent URL, and returns the full URL, or null when there is no best address.
	 */
	static public String generateURL(String searchingForName) {
		
		String scheme = WebPairsList.WEB_PAIR_SCHEME;
		if(CommsUtil.bestAddr == null)return null;
		String hostname = CommsUtil.bestAddr.getStringIpAddr();
		int port = WebPairsList.DEFAULT_PORT;
		SecureRandom ulrRandomizer = new SecureRandom();
		byte[] buffer = new byte[3]; // create an array of bytes
		ulrRandomizer.nextBytes(buffer); // populate array with random bytes
		// Three random bytes encode to exactly four base64 characters with no padding, and trim
		// drops the line break that the encoder appends without NO_WRAP, so the path is "/A" plus
		// 4 characters.
		final String finalPath = "/A"+Base64.encodeToString(buffer, Base64.URL_SAFE).trim();
		
		String rtn = scheme+hostname+":"+port+finalPath;
		
		// store the URL in a stash for editing and invoking later
		WebPairsList.addReplace(searchingForName, "{path=\""+finalPath+"\", longetivity="+WebPairsList.PERMANENT_URL+" }");

		return rtn;
	}

	/**
	 * Draws random "/A"+4-character paths in the same way as generateURL, and retries with no
	 * limit on attempts for as long as WebPairsList reports a collision.
	 */
	static public String generateUniqueURIStub() {
		String finalPath = null;
		boolean PATH_COLLISION = true;
		while(PATH_COLLISION) {
			SecureRandom ulrRandomizer = new SecureRandom();
			byte[] buffer = new byte[3]; // create an array of bytes
			ulrRandomizer.nextBytes(buffer); // populate array with random bytes
			String result = Base64.encodeToString(buffer, Base64.URL_SAFE); // convert to URL-safe base 64
			result = result.trim();
			finalPath = "/A"+result;
			
			// Check for collisions with the other stored paths
			if(WebPairsList.checkForCollision(finalPath)) {
				PATH_COLLISION = true;
				continue;
			}else {
				PATH_COLLISION = false;
			}
		
		}
		
		
		return finalPath;
	}
	
	/**
	 * Shows a dialog with a preview of the new URL. The path is reserved now, but it is stored
	 * only when Save is pressed with a non-empty name.
	 */
	private void generatePairing() throws UnsupportedEncodingException {
		
		String scheme = WebPairsList.WEB_PAIR_SCHEME;
		if(CommsUtil.bestAddr == null)return;
		String hostname = CommsUtil.bestAddr.getStringIpAddr();
		int port = WebPairsList.DEFAULT_PORT;
				
		final Dialog dialog = new Dialog(parent);
		dialog.setContentView(R.layout.new_webpair);
		dialog.setTitle("Generate New URL");
		TextView tv = (TextView)dialog.findViewById(R.id.text_url);
		// The unique path is made before it is displayed, so the preview matches exactly what Save
		// stores.
		final String finalPath = generateUniqueURIStub();
		
		tv.setText(scheme+hostname+":"+port+finalPath);
				
		Button save = (Button)dialog.findViewById(R.id.button_save);
		WifiSettingsFragment.setViewHilite(save);
		
		WifiSettingsFragment.setViewHilite(dialog.findViewById(R.id.radio_permurl));	
		WifiSettingsFragment.setViewHilite(dialog.findViewById(R.id.radio_onetime));	
		WifiSettingsFragment.setViewHilite(dialog.findViewById(R.id.et_name));	
		
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Save button's direct parent must be the LinearLayout that holds the name
				// field and the one-time radio button.
				LinearLayout root = (LinearLayout)v.getParent();
				
				EditText    nameField = (EditText)root.findViewById(R.id.et_name);
				final String name = nameField.getText().toString();
				// An empty name shows a toast and keeps the dialog open.
				if(name == null || name.length() < 1) {
					Toast.makeText(parent, "You must give the URL a name", Toast.LENGTH_LONG).show();
					return;
				}
				
				RadioButton one_time = (RadioButton)root.findViewById(R.id.radio_onetime);
				boolean selected = one_time.isChecked();
				
				// A checked one-time radio button stores the path as ONE_SHOT_URL, and any other
				// case stores it as PERMANENT_URL; addReplace keys the entry by name, so reusing a
				// name replaces the earlier entry.
				if(!selected) {
					WebPairsList.addReplace(name.toString(), "{path=\""+finalPath+"\", longetivity="+WebPairsList.PERMANENT_URL+" }");
				}else{
					WebPairsList.addReplace(name.toString(), "{path=\""+finalPath+"\", longetivity="+WebPairsList.ONE_SHOT_URL+" }");
				}
	
				dialog.dismiss();	
				
				// Rebuilding the list shows the new entry, and it becomes the selection when it
				// ends up last in the list.
				if(spinner != null && parent != null)
					reBuildArrayAdapter();
			}
		});
		
		// A dialog is not shown once the host activity is finishing.
		if(parent.isFinishing()) return;
		
		dialog.show();
	}

	public void deletePairing(View v) {
		
		
		String shortName = WebPairsList.getDeviceByIndex(spinner.getSelectedItemPosition())[WebPairsList.PAIR_NAME];
		// An empty or null name deletes nothing.
		if(shortName == null || shortName.length() == 0) return;
		
		Toast.makeText(parent, "Deleted Pairing " + shortName, Toast.LENGTH_LONG).show();
		WebPairsList.deletePair(shortName);
		// After the rebuild, the selection moves to the last remaining entry.
		reBuildArrayAdapter();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
		
		// The parameter named parent is the spinner's AdapterView and hides the static activity
		// field inside this method.
		String name = (String) parent.getItemAtPosition(arg2);
		try {
			String text = WebPairsList.getURLByName(name);
			// A name with no stored URL shows empty text rather than null.
			if(text == null) text = ""; 
			TextView tv = (TextView)parentView.findViewById(R.id.tv_url);
			tv.setText(text);
			
			(new SwapQRImage(parentView, spinner.getSelectedItemPosition())).execute();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
}
