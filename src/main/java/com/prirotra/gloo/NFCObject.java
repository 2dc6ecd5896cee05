/*
 * Registers this object as the NFC push callback when the default adapter exists and is turned on,
 * and marks it enabled. On each push it sends a MIME record that holds the device's external
 * pairing URI, together with an application record.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;

import com.prirotra.gloo.debug.Log;

/**
 * Enabled only when an NFC adapter is present and turned on; pushes the pairing URI to other devices
 *
 */
public class NFCObject  extends ObjectToBeEnabledLater implements NfcAdapter.CreateNdefMessageCallback {

	private String TAG = "NFCObject";
	 
    private Activity activity;
	NfcAdapter mNfcAdapter;
 
    public NFCObject( Activity activity) {
        super();
         Log.d(TAG, "init NFC Object");
        
         mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
         // When the adapter is missing or off, no callback is registered, activity stays null, and
         // the object stays disabled.
         if(mNfcAdapter != null && mNfcAdapter.isEnabled()){  
        	 Log.d(TAG, "set callback");
             this.activity = activity;
        	 mNfcAdapter.setNdefPushMessageCallback(this, activity); 
        	 super.setEnabled(true);
         }
    }
    
	@Override
	public NdefMessage createNdefMessage(NfcEvent arg0) {
		
		// Below Jelly Bean nothing is pushed, since NdefRecord.createMime needs that API level.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)return null;
		Log.d(TAG, "createNDEFMessage");
		GlooDevice self = GlooDevice.selfie(activity, true);
		String text = self.getExternalPairingUri(); 
        NdefMessage msg = new NdefMessage(
                new NdefRecord[] { NdefRecord.createMime(
                        "application/vnd.com.prirotra.gloo.android.beam", text.getBytes())
                 ,NdefRecord.createApplicationRecord("com.prirotra.gloo")
         });
		 
		return msg;
	}
}
