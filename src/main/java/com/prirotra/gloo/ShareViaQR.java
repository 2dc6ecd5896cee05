/*
 * Shows a QR code that lets another device fetch the item shared into this activity. onCreate
 * sends first-time users (the "noob" preference, true by default) to the help section; otherwise
 * it makes sure the web server is running, registers a one-shot web pair with cycleWebPair, wraps
 * a clone of the incoming intent in a JSONIntent, then draws the code with regenerateQrImage and
 * sets the receiver's action with reviseIntentions. Changing the radio selection or tapping
 * share-the-app replaces the web pair and redraws the code. The intents, QR file, pair name and
 * mode are static, read by other classes through the getters, and onDestroy deletes the pair and
 * file and clears the intents.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastServerController;

import java.io.File;

/**
 * Shows a QR code from which another device can fetch the shared item.
 */
public class ShareViaQR extends Activity 
		implements RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "ShareViaQR";

	private static Intent originalIntent;
	static File qrFile;
	
	private static JSONIntent jsonIntent;
	/**
	 * Read elsewhere through getQRShareMode; onCreate replaces this start value with the saved
	 * "qrShareMode" preference, which defaults to QR_SHARE_MODE_FILE.
	 */
	public static int qrShareMode = 1; // QR_SHARE_MODE_VIEW

	/**
	 * FILE encodes the item or the pair URL directly, while any mode above FILE encodes
	 * AIRSHARE_PLAYSTORE_URL with the pair URL and host name added as query parameters. THE_APP is
	 * set only by clickShareTheApp and has no radio button.
	 */
	public static final int QR_SHARE_MODE_FILE =0;
	public static final int QR_SHARE_MODE_VIEW =1;
	public static final int QR_SHARE_MODE_SEND =2;
	public static final int QR_SHARE_MODE_THE_APP = 3;
	
	public static final String AIRSHARE_PLAYSTORE_URL = "https://goo.gl/a4rwEj";
	/**
	 * Only logged; it stays "uknown" when neither the calling activity nor the referrer is
	 * available.
	 */
	private String callingActivity = "uknown";
	private static SharedPreferences mPrefs; 
	
	static String webPairName ;
	
	/**
	 * Filled in onDestroy from the "recvMode" preference to decide whether the web server is
	 * stopped.
	 */
	private int recvMode;
	
	private WebServerController webCtrl;
	
	public static JSONIntent getJSONIntent(){
		return jsonIntent;
	}
	
	public static int getQRShareMode(){
		return qrShareMode;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
			boolean noob = mPrefs.getBoolean("noob", true);
			if(noob){
				//not got clients setup... send the user to the setup section
				Intent navIntent = new Intent(this, MainActivity.class);
				navIntent.putExtra("navToSection", MainActivity.SECT_HELP);
				startActivity(navIntent);
				finish();
				
			} else {
				Log.d(TAG, "who called me..");
				// getCallingActivity is non-null only when the screen was started for a result;
				// otherwise, on API 22 and up, the referrer is tried, and a BadParcelableException
				// from reading it is caught so the screen still opens.
				if(getCallingActivity() != null){
					callingActivity = getCallingActivity().getClassName();
				}
				if("uknown".equalsIgnoreCase(callingActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
					try {
						if(getReferrer() != null)
							callingActivity = getReferrer().toString();
					} catch (BadParcelableException bp){
						bp.printStackTrace();
					}
				}
				Log.d(TAG, " = " + callingActivity);
	
				setContentView(R.layout.activity_qr_share);
				final ImageView qrImage = (ImageView) findViewById(R.id.qr_share_code);
				final TextView subjectView = (TextView) findViewById(R.id.textView51);
				
				mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
				WebPairsList.init(this);
				try {
					Log.d(TAG," retrieving web svr ctrlr");
					// Any failure here is only logged, so the screen still shows and webCtrl may
					// stay null; onDestroy checks for null before using it.
					webCtrl = WebServerController.retrieveRunningInstance(getApplicationContext(), false);
					webCtrl.rebindActivity(ShareViaQR.this); //we may have been triggered at startup and it may have binded to previous activity at this point
				    webCtrl.checkResetWifiAddress(); 
					if(! webCtrl.isWebServerRunning() ){
						 webCtrl.setReceivingEnabled(true);
						 webCtrl.startWebServer();
					}
				} catch (Exception ex){
					Log.printStackTrace(TAG, ex);
				}
			   
				// Passing null registers a new pair without deleting any old one.
				webPairName = cycleWebPair(null);
				
				// Kept in a static field, which onDestroy clears.
				originalIntent = (Intent)this.getIntent().clone();
				setSubject(originalIntent, subjectView);
				
				qrShareMode = mPrefs.getInt("qrShareMode", QR_SHARE_MODE_FILE);
				// The buttons are set before the listener is attached, so these setChecked calls
				// do not reach onCheckedChanged and redraw the code.
				RadioButton srdb = (RadioButton)findViewById(R.id.radioButtonFile);
				if(qrShareMode == QR_SHARE_MODE_FILE){
					srdb.setChecked(true);
				} else {
					srdb.setChecked(false);
				}
				srdb = (RadioButton)findViewById(R.id.radioButtonView);
				if(qrShareMode == QR_SHARE_MODE_VIEW) srdb.setChecked(true); 
				else srdb.setChecked(false);
				srdb = (RadioButton)findViewById(R.id.radioButtonSend);
				if(qrShareMode == QR_SHARE_MODE_SEND) srdb.setChecked(true);
				else srdb.setChecked(false);
				RadioGroup rgrp = (RadioGroup)findViewById(R.id.radioGroup_qr_share);
				rgrp.setOnCheckedChangeListener(this);
			    
			    boolean jsonExceptionLaunch = false;
				try{
					// A BadParcelableException here means the incoming extras could not be read;
					// the user is told and the screen is finished.
					jsonIntent = new JSONIntent(this, originalIntent);
				} catch (BadParcelableException bpe){
					jsonExceptionLaunch = true;
				}
				if(jsonIntent == null || jsonExceptionLaunch){
					Toast.makeText(this, "Cannot share this item. The sending app has sent something I don't understand.", Toast.LENGTH_SHORT).show();
					this.finish();
				}
			    // Kept in the static field so onDestroy can delete the image file.
			    qrFile = regenerateQrImage(qrImage, originalIntent, qrShareMode, webPairName);
			    reviseIntentions(jsonIntent, originalIntent );
			}
		} catch (Exception ex){
			Log.printStackTrace(TAG, ex);
		}
	}

	/**
	 * Picks the first available label: the APK text in THE_APP mode, then the subject, title or
	 * text extra, then the MIME type; with none of these the view is left as it was.
	 */
	private void setSubject(final Intent orignal, final TextView subjectView) {
		if(qrShareMode == QR_SHARE_MODE_THE_APP){
			subjectView.setText("Air-Share Application APK file");
		} else if(orignal.hasExtra(Intent.EXTRA_SUBJECT)){
			subjectView.setText(orignal.getStringExtra(Intent.EXTRA_SUBJECT));
		} else if(orignal.hasExtra(Intent.EXTRA_TITLE)){
			subjectView.setText(orignal.getStringExtra(Intent.EXTRA_TITLE));
		} else if(orignal.hasExtra(Intent.EXTRA_TEXT)){
			subjectView.setText(orignal.getStringExtra(Intent.EXTRA_TEXT));
		} else {
			if(orignal.getType() != null)
				subjectView.setText(orignal.getType());
		}
	}

	/**
	 * Sets what the receiving side should do with the item, based on the
	 * original action and the selected QR share mode.
	 * @param newIntent
	 * @param orignal
	 */
	private void reviseIntentions(JSONIntent newIntent, Intent orignal){
		// The receiver is told VIEW unless a case below applies: SEND in VIEW mode gives
		// SEND_BECOMES_VIEW, SEND in SEND mode gives SEND, VIEW in SEND mode gives
		// VIEW_BECOMES_SEND. For example, ACTION_VIEW in FILE or VIEW mode stays VIEW.
		if(newIntent == null || orignal == null) return;
		newIntent.setUsersIntent(ReceiveLocalIntent.ALLOWED_INTENTS.VIEW);
		if(orignal.getAction().equalsIgnoreCase(Intent.ACTION_SEND) && qrShareMode == QR_SHARE_MODE_VIEW){
			newIntent.setUsersIntent(ReceiveLocalIntent.ALLOWED_INTENTS.SEND_BECOMES_VIEW);
		} else if(orignal.getAction().equalsIgnoreCase(Intent.ACTION_SEND) && qrShareMode == QR_SHARE_MODE_SEND){
			newIntent.setUsersIntent(ReceiveLocalIntent.ALLOWED_INTENTS.SEND);
		} else if(orignal.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) && qrShareMode == QR_SHARE_MODE_SEND){
			newIntent.setUsersIntent(ReceiveLocalIntent.ALLOWED_INTENTS.VIEW_BECOMES_SEND);
		}
	}
	
	/**
	 * The generated stub serves as both the pair's name and its path, registered as one-shot and
	 * marked as a QR share; deleting the old pair first means a code drawn earlier stops working.
	 */
	private String cycleWebPair(String oldName){
		if(oldName != null){
			WebPairsList.deletePair(oldName);
		}
		String stub = ManageWebPairsFragment.generateUniqueURIStub();
		WebPairsList.addReplace(stub, "{path=\"" + stub + "\", longetivity=" +WebPairsList.ONE_SHOT_URL + ", isQRShare=\"true\" }");
		return stub;
	}
	
	/**
	 * Writes the QR image for the item into the external files dir and shows it in imgView.
	 * @param imgView view that displays the QR code
	 * @param original the intent that was shared to me
	 * @param qrShareMode
	 * @param nameOfWebPair web pair whose URL is encoded
	 * @return the QR image file
	 */
	File regenerateQrImage(final ImageView imgView, Intent original, int qrShareMode, String nameOfWebPair){
		// The file name joins the first external files directory's canonical path with the pair
		// name and ".png"; a writable file left from before is deleted first.
		String dlvryPath = null;
		File file = null;
		try {
			String url = WebPairsList.getURLByName(nameOfWebPair);
			File[] base = ContextCompat.getExternalFilesDirs(this, null);
			String qrFilePath = base[0].getCanonicalPath();
			File qrFile = new File(qrFilePath + nameOfWebPair + ".png" );
			file = qrFile;
			if(qrFile.exists() && qrFile.canWrite()){
				qrFile.delete();
			}
			if(qrShareMode > ShareViaQR.QR_SHARE_MODE_FILE){
				//launch the app after download
				dlvryPath = AIRSHARE_PLAYSTORE_URL;
				// Both the pair URL and this device's composite host name are URI-encoded, so
				// characters such as & in them cannot split the query.
				String embedded = "?url="
						+  Uri.encode(url)
						+"&" + "glooName" + "=" + Uri.encode(CommsUtil.bestAddr.getCompositeHostName());
				dlvryPath += embedded;
			} else {
				Uri stream = original.getData();
				// A content or file URI points at data on this device, so the code holds the pair
				// URL, through which the web server delivers it; any other scheme is encoded as it
				// stands.
				if(stream != null && ( 
					(stream.getScheme().startsWith("content") 
					|| stream.getScheme().startsWith("file") ))
					 ){
					dlvryPath = url;
				} else if(stream != null){
					dlvryPath = stream.toString();
				} else if(stream == null && original.hasExtra(Intent.EXTRA_STREAM) ) {
					Bundle extras = original.getExtras();
					Object streamExtra = extras.get(Intent.EXTRA_STREAM);
					// A stream extra that is not a Uri leaves nothing to encode, so the path is
					// null.
					if(streamExtra instanceof Uri){
						stream = (Uri)streamExtra;
						if(! (
								(stream.getScheme().startsWith("content") 
								|| stream.getScheme().startsWith("file") )
								)){
							dlvryPath = stream.toString();
						} else  {
							dlvryPath = url;
						}
					} else {
						dlvryPath = null;
					}
				} else if (stream == null && original.hasExtra(Intent.EXTRA_TEXT)){
					// NOT MY APP.. I got URL as text
					dlvryPath = original.getStringExtra(Intent.EXTRA_TEXT);
					if(! dlvryPath.startsWith("http")){
						if(dlvryPath.startsWith("http") 
								|| ( dlvryPath != null && (dlvryPath.contains("http") || dlvryPath.contains("www.")))){
							 dlvryPath = JSONIntent.findBuriedURI(dlvryPath);
						} else {
							dlvryPath = null;
						}
					}
				} else {
					// With no data, stream or text, the code holds the pair URL alone.
					dlvryPath = url;
				}
			}
			CommsUtil.generateQrImage(dlvryPath, qrFile.getCanonicalPath());
            // The image is shown only if the written file exists and is longer than 120 bytes; the
            // view update is posted to the UI thread and the content view is laid out again.
            if(qrFile.exists() && qrFile.length() > 120){
            	final File imageFile = qrFile;
            	Activity activity = ShareViaQR.this;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            imgView.setImageURI(Uri.parse(imageFile.getCanonicalPath()));
                            imgView.invalidate();
                            View view = ShareViaQR.this.findViewById(android.R.id.content);
                            view.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
		} catch (Exception ex ){
			ex.printStackTrace();
		}
		
		// Returns the planned file whether or not an image was written, or null if an exception
		// came before the file was named.
		return file;		
	}
	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Nothing happens unless the selection changes the mode; then the new mode is saved, the
		// pair is replaced, and the code, receiver action and subject are redone. An unknown
		// button id leaves the mode as it was.
		int curerntQrShareMode = qrShareMode;
		switch(checkedId){
		case R.id.radioButtonFile:
			qrShareMode = QR_SHARE_MODE_FILE;
			break;
		case R.id.radioButtonSend:
			qrShareMode = QR_SHARE_MODE_SEND;
			break;
		case R.id.radioButtonView:
			qrShareMode = QR_SHARE_MODE_VIEW;
			break;
		}
		if(curerntQrShareMode != qrShareMode){
			SharedPreferences.Editor editor = mPrefs.edit();
	        editor.putInt("qrShareMode", qrShareMode);
	        editor.commit();
			final ImageView qrImage = (ImageView) findViewById(R.id.qr_share_code);
			webPairName = cycleWebPair(webPairName);
			qrFile = regenerateQrImage(qrImage, originalIntent, qrShareMode, webPairName);
		    reviseIntentions(jsonIntent, originalIntent);
		    final TextView textDelivers = (TextView) findViewById(R.id.textView51);
		    if(originalIntent != null)
		    	setSubject(originalIntent, textDelivers);
		}
	}
	
	/**
	 * Close the QR share screen.
	 */
	public void clickCancel(View args){
		    finish();
	}
	
	public void clickShareTheApp(View args){
		//force selection to FILE/URL mode..
		RadioGroup rgrp = (RadioGroup)findViewById(R.id.radioGroup_qr_share);
		// The listener is removed while FILE is checked so the change does not redraw the code in
		// FILE mode over the one made below, and it is attached again at the end.
		rgrp.setOnCheckedChangeListener(null);
			RadioButton srdb = (RadioButton)findViewById(R.id.radioButtonFile);
			srdb.setChecked(true);
		final ImageView qrImage = (ImageView) findViewById(R.id.qr_share_code);
		webPairName = cycleWebPair(webPairName);
		// The QR is made in FILE mode for no item, so it holds the pair's URL, where the server sends
		// the APK in THE_APP mode. setSubject needs THE_APP to show the APK subject text.
		qrFile = regenerateQrImage(qrImage, new Intent(), QR_SHARE_MODE_FILE, webPairName);
		// Set after the code is drawn, since regenerateQrImage is given FILE mode explicitly.
		qrShareMode = QR_SHARE_MODE_THE_APP;
		final TextView textDelivers = (TextView) findViewById(R.id.textView51);
		setSubject(originalIntent, textDelivers);
		rgrp.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removes this screen's web pair and QR file and clears the static intent state when the
		// screen closes (not while it is only hidden), so a later launch starts afresh.
		WebPairsList.deletePair(webPairName);
		if(qrFile != null && qrFile.exists()){
			qrFile.delete();
		} 
		jsonIntent = null;
        originalIntent = null;
        mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		// With the default RECV_MAN or any mode below RECV_AUTO, the running server and multicast
		// listener are stopped; otherwise the running controller's onDestroy is called instead.
		recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_MAN);
		
		if( recvMode < WifiSettingsFragment.RECV_AUTO && webCtrl != null && webCtrl.isWebServerRunning() ){
            webCtrl.stopWebServer();
            MCastServerController noisy = MCastServerController.retrieveInstance(this);
            if(noisy.isListening()){
            	noisy.stopListening();
            }
		} else if(webCtrl != null && webCtrl.isWebServerRunning()){
			webCtrl.onDestroy();
		}
		webCtrl = null;
	}
}
