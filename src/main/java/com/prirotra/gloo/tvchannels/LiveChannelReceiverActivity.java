/*
 * Accepts media that other apps share or open with it on an Android TV and files it into the live
 * channel lists. onCreate checks the device type and hands the launching intent to handleIntent.
 * handleIntent takes the URI from the intent data for VIEW, or from the EXTRA_STREAM extra for
 * SEND, reports a live_recv event, and picks a target by MIME type. Images, audio and video go
 * into PhotoList, MusicList and VideoList, while HLS and DASH streams go through addLiveChannel,
 * whose dialog registers a new Channel with ChannelList.
 */
package com.prirotra.gloo.tvchannels;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotra.gloo.BundleWrapper;
import com.prirotra.gloo.CommsUtil;
import com.prirotra.gloo.MainActivity;
import com.prirotra.gloo.R;
import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

public class LiveChannelReceiverActivity extends Activity {
	private String TAG = "LiveRecv";
	
	/**
	 *  This activity is called from other Apps that wish to put a picture, audio/video track
	 *  or stream into the Live Channel app.
	 * */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		 
		 // On a device that is not a TV the activity shows a toast and closes before the intent is
		 // read, so no list is touched.
		 if(!CommsUtil.isAndroidTVDevice(this)){
				Toast.makeText(this, "This is not an Android TV. Cannot add to channels.", Toast.LENGTH_LONG).show();
				finish();
				return;
				
			 }

		Intent intent = getIntent();  
		handleIntent(intent);


		
	}
	/**
	 * Only ACTION_VIEW and ACTION_SEND are matched, ignoring case. A null action, missing extras
	 * or an extra of the wrong type throws inside the try, and the catch at the end shows a toast
	 * and finishes with RESULT_CANCELED.
	 */
	public void  handleIntent( Intent intent){
		try{
			String action = intent.getAction();

			ComponentName callingActivity = null;
			
			String callingActivityStr = null;
			
			// getCallingActivity is non-null only when the caller started this activity for a
			// result, so the label often falls back to the placeholder set below.
			if(getCallingActivity() != null ){
			 callingActivity = getCallingActivity();
			 callingActivityStr = callingActivity.getClassName();
			}

			
			Uri uri = null;
			
			String type = intent.getType();
						
				if(action.equalsIgnoreCase(Intent.ACTION_VIEW)){
					uri = Uri.parse(intent.getDataString());
					Log.d(TAG, "file =" + uri.getPath());
				}else if(action.equalsIgnoreCase(Intent.ACTION_SEND)){
					Set<String> strings = intent.getExtras().keySet();
					Iterator<String> e = strings.iterator();
					
					
					// Every extra key is scanned and compared with EXTRA_STREAM ignoring case; if
					// several match, the last one read wins.
					while(e.hasNext()){
						String s = e.next();
						Log.d(TAG, "s=" + s);
						
						if(s != null && s.equalsIgnoreCase(Intent.EXTRA_STREAM)){
							uri = (Uri ) intent.getExtras().get(s);
							Log.d(TAG, "stream uri=" + uri);
						}
					}
				}else {
					Toast.makeText(this, "Cannot add item to Live Channel ", Toast.LENGTH_LONG).show();
					finish();
				}
			
			if(uri != null){
				if( callingActivityStr == null ){
					callingActivityStr = "uknown";
				}
				
				// The event carries the URI path under the action key and the caller's class name
				// under the label key.
				MainActivity.fireEvent(this, "live_recv",
						  new BundleWrapper().putString("action", uri.getPath())
								  .putString("label", callingActivityStr));
				
				Log.d(TAG, "path=" + uri.getPath());
				// shortName becomes the list key and display name, so two shares with the same
				// last path segment replace each other in the target list.
				String shortName = uri.getLastPathSegment();
				if(shortName.lastIndexOf("/") > 0){
					shortName = shortName.substring(shortName.lastIndexOf("/")); 
				}
				// Local location for the item: the public Downloads directory joined with the
				// short name.
				String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + shortName;
				
				// A URI from the app's own file provider is swapped for that Downloads path.
				// PhotoList.testJsonValueForFile later turns a stored URI into a File through its
				// path, so the stored entry then names a local file.
				if(uri.toString().startsWith("content://com.prirotra.gloo.generic_file_provider")){
					uri =  Uri.parse(path);
				}else if(uri.toString().startsWith("content://") || (uri.toString().startsWith("data://"))){
						ContentResolver cr = getContentResolver();
						InputStream is = cr.openInputStream(uri);
						Log.d(TAG, "content File Size: " + is.available()  + ", File type is " + cr.getType(uri));
						
						
						File destPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
					
					
				}
				 
				// Checks run in this order and the first match wins: image, HLS MIME types, text
				// with an .m3u8 or .m3u suffix, text with an .mpd suffix, audio, video. For
				// example, type text/plain with a URI ending in .mpd becomes a DASH channel, while
				// a null type matches nothing.
				if(intent.getType() != null && intent.getType().startsWith("image/")){
					PhotoList.init(getApplicationContext());
					PhotoList.add(uri.toString(), shortName, null, null);
					Toast.makeText(getApplicationContext(), "Photo added to Live Channel 1", Toast.LENGTH_SHORT).show();
					finish();
				}else if(intent.getType() != null && (intent.getType().startsWith("application/vnd.apple.mpegurl") || intent.getType().startsWith("application/x-mpegurl")) ){
					// Stream channels do not finish here; the dialog buttons close the activity.
					addLiveChannel(uri, Channel.MEDIATYPE_M3U8);
					  
				}else if(intent.getType() != null && intent.getType().startsWith("text/") && (uri.toString().endsWith(".m3u8") || uri.toString().endsWith(".m3u") ) ){
					addLiveChannel(uri, Channel.MEDIATYPE_M3U8);
				}else if(intent.getType() != null && intent.getType().startsWith("text/") &&  uri.toString().endsWith(".mpd")  ){
					addLiveChannel(uri, Channel.MEDIATYPE_DASH);
				}else if(intent.getType() != null && intent.getType().startsWith("audio/")){
					MusicList.init(getApplicationContext());
					MusicList.add(uri.toString(), shortName, null, null);
					Toast.makeText(getApplicationContext(), "Audio track added to Live Channel 2", Toast.LENGTH_SHORT).show();
					finish();
				} else if(intent.getType() != null && intent.getType().startsWith("video/")){
					VideoList.init(getApplicationContext());
					VideoList.add(uri.toString(), shortName, null, null);
					Toast.makeText(getApplicationContext(), "Video track added to Live Channel 3", Toast.LENGTH_SHORT).show();
					finish();
				}
			}else{
				// Reached when no URI was found; the caller gets RESULT_CANCELED.
				Toast.makeText(this, "could not retrieve URI from sending application. Possible malformed Intent." + intent.getData().getPath(), Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, "Exception receiving intent. " + e.toString(), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Reserves the next free channel id before the dialog opens, so the number shown in the
	 * message is the one the OK button registers. The channel stores that id as both id and
	 * number, along with the typed name, the given media type and the URI as its content, under
	 * the input id from ChannelList.buildInputId.
	 */
	private void addLiveChannel(final Uri uri, final String channelMediaType ){
		ChannelList.init(getApplicationContext());
		final int id = ChannelList.getNextAvailableId();
		String msg = "Create Live Channel " + id + " from this stream. (HLS, DASH, M3U8) \n To see channel " + id + 
				" you must open the Live Channels app and choose \"Setup -> Channel Sources -> Air-Share\" and add the new channel " + id + 
				".\n\n Channel Name:"; 

		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_hlschannel);
		dialog.setTitle("Create Streaming Live-Channel");

		// set the custom dialog components - text and buttons
		TextView text = (TextView) dialog.findViewById(R.id.text_msg);
		text.setText(msg);
		
		 
		final EditText editName = (EditText) dialog.findViewById(R.id.edit_chan_name);
		// The default channel name is the URI host, a space, then its path; the user can edit it
		// before pressing OK.
		editName.setText(uri.getHost() + " " + uri.getPath());

		Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
		Button dialogButton = (Button) dialog.findViewById(R.id.button_ok);

		
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String name = editName.getText().toString();
				
				ChannelList.registerChannel( new Channel()
				.setId(id).setNumber("" + id).setName(name).setType(channelMediaType)
				.setContentUri(uri.toString()), getContentResolver(), ChannelList.buildInputId());
				
				finish();
			}
		});

		// Cancel registers nothing and just closes the activity.
		dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});

		dialog.show();
	}
	
}
