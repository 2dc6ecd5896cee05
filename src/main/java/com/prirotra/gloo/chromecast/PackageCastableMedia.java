/*
 * Wraps one shared intent as a cast job for a Chromecast media route. The constructor registers a
 * one-shot web pair URL, picks the URL to cast from the intent and makes itself the single active
 * cast, cleaning up any earlier one first. play() selects the route, or hands the URL to a
 * RemotePlayer through beginPlayback once the route is already selected and supports remote
 * playback. The player reports back through the Player.Callback methods, which forward events to
 * the parent ChromeCastActivity. cleanUp() sets a pending flag so that the player's later onStop
 * releases the player.
 */
package com.prirotra.gloo.chromecast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.prirotra.gloo.JSONIntent;
import com.prirotra.gloo.ManageWebPairsFragment;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.WebPairsList;
import com.prirotra.gloo.debug.Log;

public class PackageCastableMedia implements Player.Callback{
	
	static String TAG="PkgCastableMedia";
	JSONIntent jsonIntent;
	MediaRouter.RouteInfo routeInfo;
	String url;
	ShareableDevice device;
	String webPairName=null;
	ChromeCastActivity parent;
	private String currentSessionID;
	private String currentItemID;
	private String currentItemStatus;
	/**
	 * At most one cast is tracked here: a new instance cleans up the previous one, and cleanUp
	 * clears this field only when it still points to the instance being cleaned.
	 */
	static PackageCastableMedia activeCast=null;
	RemotePlayer rp;
	/**
	 * Set by cleanUp so that stop keeps the player callback attached; onStop then releases rp and
	 * resets the flag.
	 */
	boolean cleanUpPending=false;  
	volatile boolean isPlaying=false;
	
	/**
	 * Stays -1 until volup or voldn reads the route's current volume.
	 */
	int curvol=-1;
	
	/**
	 * could this device cast the given JSONIntent?
	 * if so it's possible to make a castableMedia object, if not an exception will be thrown
	 * @param _device
	 * @param _jsonIntent
	 */
	
	public PackageCastableMedia(ChromeCastActivity parent, ShareableDevice _device, JSONIntent _jsonIntent)throws Exception{
		if ((activeCast!=null)){
			activeCast.cleanUp();
		}
		device=_device;
		jsonIntent=_jsonIntent;
		this.parent=parent;

		// The generated stub names a one-shot web pair flagged as a cast share, and its URL is the
		// fallback that interpolateDataUrl keeps for local content.
		String tmpname=ManageWebPairsFragment.generateUniqueURIStub();
		
		WebPairsList.addReplace(tmpname, "{path=\"" + tmpname +"\", longetivity=" + WebPairsList.ONE_SHOT_URL + ", isCastShare=\"true\" }");
		webPairName=tmpname;
		if (_device==null  || _device.getBackingObject()==null)throw new Exception("Uncastable error");
		
		if(_device.getType() == ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST){
			routeInfo= (MediaRouter.RouteInfo)_device.getBackingObject();
			rp=new RemotePlayer(parent.getApplicationContext());
			rp.setCallback(this);

			url=interpolateDataUrl(_jsonIntent,WebPairsList.getURLByName(tmpname));
			
			// Reached only for Chromecast devices with a backing route. If a check above throws,
			// the previous cast has already been cleaned up, so activeCast stays null.
			activeCast=this;
			
		}else{
			throw new Exception ("Uncastable error");
		}
	}
	
	public JSONIntent getJSONIntent(){return jsonIntent;}
	public String getUrl(){return url;}
	public MediaRouter.RouteInfo getRoute(){return routeInfo;}
	public String getWebPairName(){return webPairName;}
	public static PackageCastableMedia getActiveCast(){return activeCast;}
	
	public void setParent(ChromeCastActivity newParent){
		parent=newParent;
	}

	public String interpolateDataUrl(JSONIntent json, String currentURL){
		String url=currentURL;
		
		Uri data=json.getOrigIntent().getData();

		if  (data!=null && (data.getScheme().startsWith("content") || data.getScheme().startsWith("file"))){
			// local content is served through the web pair url
		} else if (data != null) {
			url =data.toString();
		} else if (data == null && json.getOrigIntent().hasExtra(Intent.EXTRA_STREAM)) {
			Object obj = json.getOrigIntent().getExtras().get(Intent.EXTRA_STREAM);
			if (obj != null && obj instanceof Uri) {
				Uri uri = (Uri) obj;
				String scheme = uri.getScheme();

				if (scheme.startsWith("content") || scheme.startsWith("file")) { 
					// local content is served through the web pair url
				} else {
					url = uri.toString();
				}
			} else {
				url = null;
			}
		} else if (data == null && json.getOrigIntent().hasExtra(Intent.EXTRA_TEXT)) {
			url =  json.getOrigIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (url.startsWith("http")){
				
			}else if (url.startsWith("http") || (!url.contains("http") && !url.contains("www."))){
				url=null;
			}else{
				url=JSONIntent.findBuriedURI(url);
			}
		}
	
	return url;
	}

	
	
	/** end memory users
	 */
	public void cleanUp(){
		Log.d(TAG, " cleanup begins");
		// Logs the caller's stack for debugging, and any failure while logging is ignored.
		try{Log.d(TAG, "deed done by :\n" + android.util.Log.getStackTraceString(new Exception()));}catch(Exception ex){}
		// Must be set before stop() so that stop leaves the callback in place and the resulting
		// onStop can release rp.
		cleanUpPending=true;
		stop();    //cancel cast
		WebPairsList.cleanUp();  //frees url
		currentSessionID=null;
		routeInfo=null;
		if (this==activeCast)activeCast=null;
		Log.d(TAG, " cleanup finished");
	}

	public void play(){
		Log.d(TAG, " play  inited");
		try{
		// Playback starts only on an already selected route that supports remote playback, and it
		// goes through the current active cast. An unselected route is only selected, and nothing
		// is played in that branch.
		if (routeInfo!=null && routeInfo.isSelected()){
			Log.d(TAG, "was already selected = " + routeInfo.getName());
			if (routeInfo.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)){
				if (getActiveCast()!=null){
					getActiveCast().beginPlayback(routeInfo);
				}
				Log.d(TAG, "playback is support on selected route :" + routeInfo.getName());
			}
		} else    {
			if (routeInfo!=null){
				Log.d(TAG, "");
				routeInfo.select();}
			else{
				Log.d(TAG, "routInfo is empty ; cannot play media");
			}
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void stop(){
		isPlaying=false;
			if (rp!=null){
				// The callback is detached before stopping, so stop events from the player no
				// longer reach this object, unless a cleanup waits for onStop to release the player.
				if (!cleanUpPending) rp.setCallback(null);// no more callbacks 
				rp.stop();
			} 
			if (routeInfo!=null){
				Log.d(TAG, "playback now stopped. route state =" + routeInfo.getConnectionState());

			}else{
				Log.d(TAG, "playback now stopped. route  is null");
			}

	}
	
	public void pause(){
		if (rp!=null){
			rp.pause();
		} 
	}
	public void unpause(){
		if (rp!=null){
			rp.resume();
		} 
	}

	
	
	public void volup(){

		if (routeInfo==null) return;
		// Volume changes only on routes with variable volume. The current volume is read fresh
		// each time, so a route at 5 is asked for 6.
		if (routeInfo.getVolumeHandling()==routeInfo.PLAYBACK_VOLUME_VARIABLE){
			curvol=routeInfo.getVolume();
			routeInfo.requestSetVolume(++curvol);
		}
	}

	public void voldn(){

		if (routeInfo==null) return;
		if (routeInfo.getVolumeHandling()==routeInfo.PLAYBACK_VOLUME_VARIABLE){
			curvol=routeInfo.getVolume();
			routeInfo.requestSetVolume(--curvol);
		}
	}
	/**
	 * connects the remote player to the route and starts playing the url
	 * @param routeInfo
	 * @throws UnsupportedOperationException
	 */
	public void beginPlayback(MediaRouter.RouteInfo routeInfo) throws UnsupportedOperationException {
		// Does nothing after onStop has released and nulled rp following a cleanup.
		if (rp!=null){
			rp.connect(routeInfo);
			rp.play(jsonIntent,url);
		}
	}

	public void playBackHasBegun(Bundle data){

		Log.d(TAG, "playback is going fine so far.. ");
		// A null bundle leaves the previously stored session and item values in place.
		if (data != null) {
			currentSessionID = data.getString(MediaControlIntent.EXTRA_SESSION_ID);

			currentSessionID = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
			currentItemID = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
			currentItemStatus = data.getString(MediaControlIntent.EXTRA_ITEM_STATUS);
			Log.d(TAG, " sessionID = " + currentSessionID);
		}

	}
	public void onError(String error, Bundle data){
		Log.d(TAG, "error from remote player = " + error + "," + data );
		// The parent is told about the error before stop() runs, because stop detaches this
		// callback unless a cleanup is pending.
		if(parent!=null){
			parent.callBackOnError(error, data);
		}
		isPlaying=false;
		stop();
	}

	public void onPlayBackCompletion(){
		Log.d(TAG, "play back completetion from remote player");
		if (parent!=null)
			parent.callBackPlayBackcomplete(webPairName,currentItemID);

		else if (parent==null){
			//if had a notification up, clear it.
			MediaRouterManager mrm=MediaRouterManager.getInstance();
			if (mrm!=null){
				mrm.cancelPlaybackNotification();
			}
		}
		// The parent has already received webPairName and currentItemID, so clearing state
		// afterwards is harmless to it.
		if (activeCast!=null) activeCast.cleanUp();// failed or succeeded

		currentItemID=null;
		isPlaying=false;
	}

	public void onPlayBackBegun(String sessionId,MediaSessionStatus sessionStatus,String itemId, MediaItemStatus itemStatus){
		Log.d(TAG, "play back began OK from remote player");
		if (parent!=null)
			parent.callBackPlayBackStarting(webPairName, sessionId, sessionStatus,itemId, itemStatus);
	}

	public void onStatusUpdate(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId,  MediaItemStatus itemStatus){
		if (parent!=null)
			parent.callBackStatusUpdate(webPairName, sessionId, sessionStatus, itemId,itemStatus);
	}

	public void onStop(){

		Log.d(TAG, "play back is stopped from remote player");
		// Outside a pending cleanup a stop event is only logged and the player is kept for reuse.
		if (cleanUpPending==true){
			cleanUpPending=false;
			if (rp!=null){
				Log.d(TAG, " rp release begins");
				rp.release();
				rp=null;
			}
		}
	}

	public void onPlaylistChanged(){
		Log.d(TAG, "playlist change  from remote player");
	}
	public void onPlaylistReady(){
		Log.d(TAG, "play list ready  from remote player");
	}
}
