/*
 * Runs one Bluetooth share of a JSONIntent on its own thread. If the target device is unbonded on
 * KitKat or later, it requests pairing and polls for up to 60 seconds. It then builds a multipart
 * body holding the marshalled intent, an optional file or content stream and an optional PNG
 * thumbnail. That body is wrapped in a progress-reporting entity and handed to
 * BTDeviceManager.performRequest as a BTRequest. Failures before the request fill resultCode and
 * reasonPhrase and notify messageHandler. cancel() may be called from another thread and is
 * checked between build steps.
 */
package com.prirotra.gloo.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.prirotra.gloo.HttpEntityProgressWrapper;
import com.prirotra.gloo.JSONIntent;
import com.prirotra.gloo.ShareHandler;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.SharingThread;
import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

public class BTShareThread extends Thread implements SharingThread 
{
	/**
	 * Used both to register the bond-state receiver and to post progress updates onto the UI
	 * thread.
	 */
	Activity p = null;
	BTDeviceManager btm = null;
	BluetoothDevice device;
	ShareHandler messageHandler = null;
	JSONIntent jsonIntent = null;
	ProgressDialog progress;
	/**
	 * Total bytes expected in the body: the file length or the stream's available() count, plus
	 * the thumbnail bytes; it is passed to the wrapper as the progress total.
	 */
	long entitySizePosted = 0;
	/**
	 * Fallback result fields; the getters read them only until run() creates btrm, then report the
	 * request's own fields.
	 */
	int resultCode = -1;
	String reasonPhrase = "unknown";
	String resultText = null;
	BTRequest btrm;
	private String TAG = "BTShareThread";
	/**
	 * Volatile because cancel() is called from a different thread than run().
	 */
	private volatile boolean requestIsCancelled = false;
	BroadcastReceiver receiver=null;
	/**
	 * Starts true so already-bonded devices skip the wait; the receiver sets it from the broadcast
	 * thread while run() polls it, hence volatile.
	 */
	volatile boolean bonded=true;
	
	public BTShareThread(Activity activity, ShareHandler messageHandler, BTDeviceManager btm,ShareableDevice device,JSONIntent jsonIntent)
	{
		this.p = activity;
		this.messageHandler = messageHandler;
		this.btm = btm;
		// The ShareableDevice must be backed by a BluetoothDevice, otherwise this cast throws in
		// the constructor.
		this.device = (BluetoothDevice)device.getBackingObject();
		this.jsonIntent = jsonIntent;
	}
	
	/**
	 * The flag is set first, so run() still aborts at its next check if the manager's cancel
	 * throws; that exception is printed and swallowed.
	 */
	public void cancel()
	{
		this.requestIsCancelled = true;
		try
		{
			if(this.btm!=null)
				this.btm.cancelActiveRequest();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	public int getResultCode()
	{
		if(btrm != null)
			return btrm.resultCode;
		else
			return resultCode;
	}
	
	public  long getEntitySizePosted()
	{
		return entitySizePosted;
	}
	
	public String getReasonPhrase()
	{
		if(btrm != null)
			return btrm.reasonPhrase;
		
		else
			return reasonPhrase;
	}
	
	public String getResultText()
	{
		if(btrm != null)
			return btrm.resultText;
		else
			return resultText;
	}
	
	public JSONIntent getJSONIntent()
	{
		return this.jsonIntent;
	}
	
	public void setProgressDialog(ProgressDialog progress)
	{
		this.progress = progress;
	}
	@SuppressLint("NewApi")
	public void run()
	{
		if(device ==null)
		{
			resultCode = CODE_NO_ROUTE;
			reasonPhrase = "Cannot share to null BT device";
			messageHandler.sendEmptyMessage(93);
			return;
		}
		
		
		// createBond is only public from KitKat, so on older versions an unbonded device keeps
		// bonded true and the share proceeds without pairing.
		if(device.getBondState() == device.BOND_NONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			bonded = false;
			
			 IntentFilter filter = new IntentFilter();
	          filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	          receiver = new BroadcastReceiver() {
	              @Override
	              public void onReceive(Context context, Intent intent) {
	                  final String action = intent.getAction();
	                  final BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                  Log.d(TAG,"intent="+intent.toUri(0));
	                  if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) 
	                  {
	                     // Only a BOND_BONDED change for this device's address ends the wait; a
	                     // missing bond-state extra counts as BOND_NONE, and other devices are
	                     // ignored.
	                     if(device.getAddress().equals(d.getAddress()) && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED)
	                     {
	                    	 Log.d(TAG," device is now bonded ");
	                    	 bonded = true;
	                     }
	                     
	                  }  
	              }
	          };
	          p.registerReceiver(receiver, filter);
	          
	          Log.d(TAG," trigger BT pairing ");

			device.createBond();
			
			// wait up to 120 * 500ms for the pairing to complete
			int count = 0;
			// Exits when bonded, after 120 polls of 500 ms (60 s), or on interrupt.
			while(count++ < (60*2) && !bonded)
			{
				try { Thread.sleep(500);}catch(InterruptedException e){break;}
			}
			
			
		}
		
		// Unregistered whether pairing succeeded or timed out; a failure here is printed and does
		// not stop the share.
		if(receiver!=null)
		{
			try
			{
				p.unregisterReceiver(receiver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(!bonded)
		{
			resultCode = CODE_NO_ROUTE;
			reasonPhrase = "Bluetooth device is not paired";
			messageHandler.sendEmptyMessage(CODE_NO_ROUTE);
			return;
		}
		
		
		
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The service UUID string doubles as the multipart boundary.
		multipartEntityBuilder.setBoundary(BTDeviceManager.BT_UUID.toString());
				
		
		
		try 
		{
			// build the Intent...
			jsonIntent.buildJSONStringFromIntent();
			// A null string after building means marshalling failed; the cause is taken from
			// JSONIntent.mostRecentException.
			if(jsonIntent.getOutGoingJSONString() == null)
			{
				resultCode = CODE_NULL_JSON_INTENT_STRING;
				reasonPhrase = "Trouble marshalling Intent :"+ JSONIntent.mostRecentException;
				messageHandler.sendEmptyMessage(CODE_NULL_JSON_INTENT_STRING);
				return;
			}
			
			StringBody sb = new StringBody(jsonIntent.getOutGoingJSONString(), Charset.forName("UTF-8"));
			
			multipartEntityBuilder.addPart("intent-info", sb);
			
			Log.d(TAG,"the fileUri shared is :"+jsonIntent.getFileUri());
			
			// Cancellation is turned into an IOException so the outer catch reports it like any
			// other failure.
			if(requestIsCancelled)
			{	
				throw new IOException("User cancelled request");
			}
			
			// A file part is only attempted for a non-mailto URI.
			if(jsonIntent.getFileUri() != null && !jsonIntent.isDataAMailToUri() && Uri.parse(jsonIntent.getFileUri()) != null)
			{
				try
				{
					Uri uri = Uri.parse(jsonIntent.getFileUri());
					File file = new File(uri.getPath());
					// A readable regular file is streamed from disk; for a QUERY action its size
					// is still counted, but a fixed short text body is sent in place of its
					// contents.
					if(file.isFile() && file.canRead())
					{
						this.entitySizePosted = file.length();
						if(jsonIntent.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY))
							multipartEntityBuilder.addBinaryBody("file", new ByteArrayInputStream("Hello World".getBytes()), ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());
						else
						    multipartEntityBuilder.addBinaryBody("file",file, ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());
					}
					else
					{
						if(jsonIntent.getOutGoingContentStream() != null)
						{
							// available() gives the bytes readable without blocking, which may be
							// less than the stream's full length.
							this.entitySizePosted = jsonIntent.getOutGoingContentStream().available();
							multipartEntityBuilder.addBinaryBody("file", jsonIntent.getOutGoingContentStream(), ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());
						}
					}	
				}
				catch(Exception e)
				{
					// Any failure while adding the file part aborts the share with CODE_BAD_FILE.
					resultCode = CODE_BAD_FILE;
					reasonPhrase = e.getLocalizedMessage();
					messageHandler.sendEmptyMessage(CODE_BAD_FILE);
					return;
				}
			}
			else
			{
				// Without a file, a fixed placeholder part is still added, so the body always
				// carries a binary part.
				multipartEntityBuilder.addBinaryBody("dummy", new ByteArrayInputStream("Hello World".getBytes()), ContentType.create("application/vnd.prirotra.dummy"), "dummy");
			}
			
			if(jsonIntent.getOutGoingBitmapThumbNail() != null)
			{
				Log.d(TAG,"adding thumbnail image to stream");
			    ByteArrayOutputStream os = new ByteArrayOutputStream();
			    // PNG is lossless, so the quality argument has no effect; the encoded bytes are
			    // added to the progress total.
			    this.jsonIntent.getOutGoingBitmapThumbNail().compress(Bitmap.CompressFormat.PNG, 100, os);
			    byte[] array = os.toByteArray();
			    this.entitySizePosted+= array.length;
			    multipartEntityBuilder.addBinaryBody("thumbnail", array, ContentType.create("image/png"), "thumbnail.png");
			}
			
			

			if(requestIsCancelled)
			{	
				throw new IOException("User cancelled request");
			}
		
			
			HttpEntityProgressWrapper.ProgressListener listener = new HttpEntityProgressWrapper.ProgressListener() {
				int lastValue = 0;
				@Override
				public void transferred(float num) 
				{
					 // Throttles UI updates: e.g. with lastValue 10, 11.9 is skipped and 12.5 is
					 // stored as 12.
					 if(num < (lastValue + 2.5f))
						 return;
					 
					 lastValue = (int)num;
					 
					 // ProgressDialog must be changed on the UI thread; progress may still be null
					 // if setProgressDialog was never called.
					 p.runOnUiThread(new Runnable()
					 {
						 public void run()
						 {
							 if(progress!=null)
								 progress.setProgress(lastValue);
						 }
					 });
				}
			};
			

			HttpEntityProgressWrapper entityWrapper = new HttpEntityProgressWrapper(multipartEntityBuilder.build(), listener,this.entitySizePosted);

			// Once btrm is assigned, the result getters switch to reading this request's fields.
			this.btrm = new BTRequest(BTRequest.BT_REQUEST_TYPE.POST_MULTIPART_SHARE,this.messageHandler);
			btrm.setContent(entityWrapper);
			Log.d(TAG,"calling perform request");
			this.btm.performRequest(device, btrm);
			
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			resultCode = 95;
			reasonPhrase = "Error marshalling Share Intent :"+e1.getLocalizedMessage();
			messageHandler.sendEmptyMessage(94);
			return;
		}
		
	}

	/**
	 * These setters write only the fallback fields, which the getters ignore once btrm exists.
	 */
	public void setResultText(String txt)
	{
		this.resultText = txt;
	}

	public void setResultCode(int resultCode)
	{
	    this.resultCode = resultCode; 
	}

	public void setReasonPhrase(String phrase)
	{
		this.reasonPhrase = phrase;
	}
}
