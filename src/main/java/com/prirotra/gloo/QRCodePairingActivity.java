package com.prirotra.gloo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.prirotra.gloo.debug.Log;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.Result;

import java.io.File;
import java.io.FileNotFoundException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class QRCodePairingActivity extends Activity implements PairingParentActivity, ZXingScannerView.ResultHandler
{
	private WebServerController webCtrl;
	private static SharedPreferences mPrefs;
	private BarcodeDetector detector;
	private Uri imageUri;
	private String scanResults;
	private static final int PHOTO_REQUEST = 10;
	private String TAG = "QRCodePairing";
	/**
	 * Set when a camera permission request is made; the next onResume clears it and calls scanQR
	 * again, which checks the grant afresh.
	 */
	private boolean waiting_for_permission = false;
	private ZXingScannerView  mScannerView;
	private boolean cameraPaused = false;	// the scanner's camera, stopped in onPause, starts again in onResume

	@Override
	public void onStart() {
		try{
			super.onStart();
			Log.d(TAG, "onStart");
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();

		}


	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so an NFC intent delivered through onNewIntent is handled when
		// the activity comes back to the front.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
		{
			Log.d(TAG, "NFC Beam detected");
			processNFCIntent(getIntent());
		}

		if (cameraPaused)
		{
			cameraPaused = false;
			mScannerView.startCamera();
		}

		if (waiting_for_permission)
		{
			waiting_for_permission = false;
			scanQR();
		}
	}


	/**
	 * The first record's payload bytes are read as the pairing URI, using the platform's default
	 * charset. A missing message array or empty record list throws, and the error is only printed.
	 */
	private void processNFCIntent(Intent intent) {
		try {
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
// only one message sent during the beam
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			NdefRecord rec = msg.getRecords()[0];
			byte[] payload = rec.getPayload();
			Log.d(TAG, "NFC init pairing for url =" + new String(payload));
			triggerPairing(Uri.parse(new String(payload)), "NFC");
		}
		catch (Exception e)
		{e.printStackTrace();}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replaces the stored intent so that onResume sees the new one; nothing is processed here
		// directly.
		setIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate" );

		mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);

		try {
			webCtrl = WebServerController.retrieveRunningInstance(getApplicationContext(), false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// shown, the scanner's /pair comes here; scanning, the /confirm does
		webCtrl.setPairingEnabled(true);
		webCtrl.setPairingConfirmationEnabled(true);

		webCtrl.startWebServer();

		Intent startingIntent = getIntent();
		Uri qrUri = null;
		if (startingIntent != null)
			qrUri = startingIntent.getData();

		// Only the gloo scheme with the exact path /pair (case-insensitive) pairs at once. Other
		// gloo paths starting with /A do nothing. Any other URI falls through to the extras, where
		// displayQR wins over scanQR.
		if (qrUri != null && "gloo".equalsIgnoreCase(qrUri.getScheme()) &&  "/pair".equalsIgnoreCase(qrUri.getPath()) )
		{
			triggerPairing(qrUri, "QRCode");
		}
		else if (qrUri != null && "gloo".equalsIgnoreCase(qrUri.getScheme()) &&  qrUri.getPath().startsWith("/A") )
		{
			// nothing to do for paths starting with /A
		}
		else
		{
			if (startingIntent.hasExtra("displayQR")) {
				displayQRDialog(this);
			}
			else if (startingIntent.hasExtra("scanQR"))
			{
				scanQR();
			}
		}

	}

	/**
	 * Every failure path either finishes the activity with a toast, or (on exceptions) prints the
	 * error and leaves the activity open.
	 */
	private void triggerPairing(Uri qrUri, String type)
	{
		try {
			GlooDevice gd = decodeGlooDevice(qrUri, getApplicationContext());

			if (gd == null)
			{
				Toast.makeText(getApplicationContext(), "Barcode not a valid Air-Share Device ", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			Log.d(TAG, " triggerPairing QR remoteIP=" + gd.getWorkingIpAddr().toString() + ",   localIP=" + CommsUtil.bestAddr.toString());

			// Amazon devices skip the subnet check
			if (!CommsUtil.isAmazonDevice(getApplicationContext())) {
				// A remote device outside the local subnet stops pairing here, before it is added
				// to the nearby list.
				if (!gd.getWorkingIpAddr().isInSimilarSubnet(CommsUtil.bestAddr)) {
					Toast.makeText(getApplicationContext(), "Both devices must be on the same Wifi network. Check network settings. Disable any VPNs", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}

			gd.setPairedByQR(true);
			NearbyGlooDevices.addReplace(gd);

			// Registering this activity makes pairConfirmedCallBack the place where the outcome is
			// reported.
			gd.setNotifyPairingConfirmationCallBack(this);
			gd.setPairPending(true);

			if (gd.isVPNActive()) {
				Toast.makeText(this, gd.getName() + " reports that it is running a VPN. So pairing may not complete as expected.", Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, "pairing to " + gd.getName(), Toast.LENGTH_LONG).show();

			new GlooPairingTask(gd, this, type).execute(gd);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The flag is set only when a scanner exists, so onResume restarts a camera only if one
		// was running.
		if (mScannerView != null) {
			mScannerView.stopCamera();           // Stop camera on pause
			cameraPaused = true;
		}
	}

	private void scanQR()
	{
		// Below Android M nothing happens when permission is missing, because runtime requests
		// exist only from M. Request code 5 is not checked anywhere in this class.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Android M Permission check
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				waiting_for_permission = true;
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
			}
		}
		else
		{
			setContentView(R.layout.qr_code_scan_pairing);
			ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
			mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
			contentFrame.addView(mScannerView);                // Add the scanner view to the content frame
			// Decoded codes are delivered to handleResult in this class.
			mScannerView.setResultHandler(this);
			mScannerView.startCamera();
		}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The barcodes are scanned in order, and scanResults ends up with the last code's display
		// value or a failure message. Only URL-type codes start pairing, so more than one URL code
		// triggers more than one pairing attempt.
		if (requestCode == PHOTO_REQUEST && resultCode == RESULT_OK) {
			launchMediaScanIntent();
			try {
				Bitmap bitmap = decodeBitmapUri(this, imageUri);
				if (detector.isOperational() && bitmap != null) {
					Frame frame = new Frame.Builder().setBitmap(bitmap).build();
					SparseArray<Barcode> barcodes = detector.detect(frame);
					for (int index = 0; index < barcodes.size(); index++) {
						Barcode code = barcodes.valueAt(index);
						scanResults = code.displayValue;

						int type = barcodes.valueAt(index).valueFormat;
						switch (type) {
							case Barcode.URL:
								Log.i(TAG, "scanned url: " + code.url.url);
								triggerPairing(Uri.parse(code.url.url), "QRCode");
								break;
							default:
								Log.i(TAG, code.rawValue);
								break;
						}
					}
					if (barcodes.size() == 0) {
						scanResults = "Scan Failed: Found nothing to scan";
					}
				} else {
					scanResults = "Could not set up the detector!";
				}
			} catch (Exception e) {
				Toast.makeText(this, "Failed to load Image", Toast.LENGTH_SHORT)
						.show();
				Log.e(TAG, e.toString());
			}
		}
	}

	private void launchMediaScanIntent() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(imageUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Decodes in two passes: the first reads only the image size, the second decodes with
	 * subsampling. Each pass opens a new stream because the first one is used up.
	 */
	private Bitmap decodeBitmapUri(Context ctx, Uri uri) throws FileNotFoundException {
		int targetW = 600;
		int targetH = 600;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(ctx.getContentResolver()
				.openInputStream(uri), null, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Integer division gives the sample size: a 3000x2000 image gives min(5, 3) = 3. An image
		// smaller than 600 pixels on either side gives 0, which BitmapFactory treats as 1 (full
		// size).
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;

		return BitmapFactory.decodeStream(ctx.getContentResolver() .openInputStream(uri), null, bmOptions);
	}

	/**
	 * Returns null when the gloomDNSTxt parameter is missing or is not valid JSON, or when the
	 * JSON has no non-null "name". The URI host is passed as both address arguments; a URI without
	 * a port gives -1.
	 */
	private GlooDevice decodeGlooDevice(Uri pairingUri, Context ctx) {
		GlooDevice gd = null;

		try
		{
			final String gloomDNSTxt = pairingUri.getQueryParameter("gloomDNSTxt");
			JSONObject jsonDevice = new JSONObject(gloomDNSTxt);
			String name = null;
			if (!jsonDevice.isNull("name") )
			{
				name = jsonDevice.getString("name");
			}

			String ip= pairingUri.getHost();
			Log.d(TAG,"ip="+ip+"; uri:"+pairingUri.toString());
			int port  = pairingUri.getPort();

			if (name != null)
			{
				gd = new GlooDevice(name, ip, ip, port, false,  gloomDNSTxt);
				GlooDevice.lookupHostName(gd, ctx, false);
				gd.setPairPending(true);
			}
		}
		catch (Exception e)
		{e.printStackTrace();}


		return gd;
	}


	/**
	 * Cancelling the dialog (back or outside touch) finishes the activity. The dialog is shown
	 * only if the activity is not already finishing.
	 */
	void displayQRDialog(final Activity a)
	{
		final Dialog dialog = new Dialog(a);
		dialog.setContentView(R.layout.dialog_display_qrcode);
		dialog.setTitle("");
		ImageView v = (ImageView) dialog.findViewById(R.id.image_qrcode);
		displayQRImage(v);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				QRCodePairingActivity.this.finish();
			}
		});
		if (!a.isFinishing())
			dialog.show();



    }

	void displayQRImage ( ImageView v)
	{
		// Builds a QR image of this device's external pairing URI. It does nothing if the device
		// or the URI is missing.
		GlooDevice gd = GlooDevice.selfie(this, true );

		if (v != null && gd != null)
		{
			if (v.getDrawable() != null )
			{
				if (  ((BitmapDrawable) v.getDrawable()).getBitmap() != null )
					v.setImageBitmap(null);
			}

			try
			{
				String externalPairingUri = gd.getExternalPairingUri();
				if (externalPairingUri == null)
					return;
				// createTempFile makes an empty file, which is deleted so that generateQrImage
				// writes a new one at that path.
				File outFile = File.createTempFile("Air-SharePairQR", "png", getCacheDir());
				if (outFile.exists() && outFile.canWrite())
					outFile.delete();
				CommsUtil.generateQrImage(externalPairingUri, outFile.getCanonicalPath());

				// A file of 120 bytes or less is taken as a failed render and not shown.
				if (outFile.exists() && outFile.length() > 120 ) {
					v.setImageURI(Uri.parse(outFile.getCanonicalPath()));
					v.invalidate();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}




	@Override
	public void pairConfirmedCallBack(final GlooDevice gd, final String msg) {

		// Dialogs must be built on the UI thread, so the dialog work is posted there.
		runOnUiThread(new Runnable() {
		public void run()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(QRCodePairingActivity.this);
			builder.setTitle("Air-Share Pairing Confirmed");
			builder.setMessage(msg)
					.setCancelable(false);
			// When MainActivity.noob is false, no positive button is added, so the dialog offers
			// only the un-pair button for QR pairings, or no button at all.
			if (MainActivity.noob)
			{
				builder.setPositiveButton("OK - Now What?", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// the tip's OK closes the activity instead of this dialog's dismissal
						((Dialog) dialog).setOnDismissListener(null);
						AlertDialog.Builder builder = new AlertDialog.Builder(QRCodePairingActivity.this);
						builder.setTitle("New User Tip");
						builder.setMessage("You have paired 2 devices so Air-Share is ready to share.\n Next, try opening your Photo Gallery or YouTube app, select a photo or video and choose the Share menu option. When prompted choose Air-Share from the list of apps. \n (If you have app defaults set you may not see an app list. You may need to go to Settings->Apps and clear the \"Open By Default\" option on the app that received the share.)")
								.setCancelable(false);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								QRCodePairingActivity.this.finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
			if (gd.isPairedByQR())
				builder.setNegativeButton("Cancel - Un-Pair", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Un-pairing deletes the stored pair by device name before the activity
						// closes.
						PairedList.deletePair(gd.getName());
						Toast.makeText(QRCodePairingActivity.this, "paired deleted", Toast.LENGTH_SHORT).show();
						QRCodePairingActivity.this.finish();
					}
				});
			AlertDialog alert = builder.create();
			// Any dismissal ends the activity, except in the new-user path, which removes this
			// listener first.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					QRCodePairingActivity.this.finish();
				}
			});
			if (!QRCodePairingActivity.this.isFinishing()) {
				alert.show();
				alert.setCanceledOnTouchOutside(true);
			}
		}
			});
	}

	@Override   // Implement ZXingScannerView.ResultHandler
	public void handleResult(Result result)
	{
		Log.d("result", result.getText() );
		Log.d("result", result.getBarcodeFormat().toString() );
		// Only non-empty results in QR_CODE format are used; other formats are only logged. The
		// camera is stopped first so that no further result arrives while pairing runs.
		if (result.getText() != null && !result.getText().isEmpty() &&  "QR_CODE".equalsIgnoreCase(result.getBarcodeFormat().toString()) )
		{
			mScannerView.stopCamera();
			triggerPairing(Uri.parse(result.getText()), "QRCode");
		}
	}

}
