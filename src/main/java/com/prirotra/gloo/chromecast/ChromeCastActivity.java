/*
 * Shows and controls one cast of shared content to a selected device. onCreate makes sure the
 * local web server is running, turns the launching intent into a JSONIntent and finds the target
 * device by name in SharableDeviceActiveList. It then starts a PackageCastableMedia and fills in
 * the thumbnail, description and status. The cast reports back through the callBack methods, which
 * update the status line and close the screen when the last item finishes. The button handlers
 * pass volume, pause and stop on to the same media object. The static MediaRouterManager reference
 * mrm is shared across screens: onStop clears it, so onPause and onResume fetch it again after a
 * null check.
 */
package com.prirotra.gloo.chromecast;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.prirotra.gloo.JSONIntent;
import com.prirotra.gloo.R;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.WebPairsList;
import com.prirotra.gloo.WebServerController;
import com.prirotra.gloo.WifiSettingsFragment;
import com.prirotra.gloo.debug.Log;

import java.util.ArrayList;

public class ChromeCastActivity extends FragmentActivity implements View.OnClickListener {

    private static String TAG = "castActivity";
    private static String DISCOVERY_FRAGMENT_TAG = "DiscFragment";
    /**
     * Static, so each onCreate replaces it and every instance of this screen shares it.
     */
    private static SharedPreferences mPrefs;
    /**
     * Shared manager used for discovery and playback notifications; onStop sets it to null, and
     * onPause and onResume get it back through MediaRouterManager.getInstance.
     */
    static MediaRouterManager mrm;
    /**
     * Receive mode read from preferences in onCreate; onStop stops the web server only when this
     * is below RECV_AUTO.
     */
    int recvMode = WifiSettingsFragment.RECV_MAN;
    /**
     * Read by callBackPlayBackcomplete; while it is false, a finished item leaves this screen
     * open.
     */
    public static boolean queueIsEmpty = true;
    /**
     * Static route callback. Route changes and removals update SharableDeviceActiveList. Selecting
     * a route that supports remote playback starts the active cast on it, and unselecting such a
     * route cleans the active cast up. The other events only log.
     */
    public static final MediaRouter.Callback mMediaRouterCB = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteAdded: route=" + route.getName());
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteChanged: route="+route.getName());
            SharableDeviceActiveList.addCastRoute(route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteRemoved: route="+route.getName());
            SharableDeviceActiveList.removeCastRoute(route);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, " ****** onRouteSelected: route="+ route.getName());
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                Log.d(TAG, "playback is support on selected route :" + route.getName());
                if (PackageCastableMedia.getActiveCast()!=null) {
                    PackageCastableMedia.getActiveCast().beginPlayback(route);
                }
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteUnselected: route="+route);
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                //route can be control / remote playback enabled. Do cleanup
                if (PackageCastableMedia.getActiveCast()!=null)
                    PackageCastableMedia.getActiveCast().cleanUp();
            }
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteVolumeChanged: route="+route);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRoutePresentationDisplayChanged: route="+route);
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            Log.d(TAG, "onRouteProviderAdded: provider="+provider);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            Log.d(TAG, "onRouteProviderRemoved: provider="+provider);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            Log.d(TAG, "onRouteProviderChanged: provider="+provider);
            Log.d(TAG, " provider has "+provider.getRoutes().size()+" routes. ");
            for (MediaRouter.RouteInfo route:provider.getRoutes()){
                Log.d(TAG, " >> route :"+route.getName());
            }
        }
    };

    public static void setMrm(MediaRouterManager mrm) {
        ChromeCastActivity.mrm = mrm;
    }


    WebServerController webCtrl;
    /**
     * Discovery fragment whose MediaRouter callback comes from outside: onCreateCallback hands
     * back whatever setCallback stored, so setCallback must run before the fragment creates its
     * callback, or the fragment gets null.
     */
    public static final class DiscoveryFragment extends MediaRouteDiscoveryFragment {
        private static final String TAG = "DiscoveryFragment";
        private MediaRouter.Callback mCallback=null;

        public DiscoveryFragment() {
            Log.d(TAG, " *** Frag created *** ");
        }

        @Override
        public MediaRouter getMediaRouter() {
            Log.d(TAG, " *** getMediaRouter *** ");
            return super.getMediaRouter();
        }

        @Override
        public MediaRouteSelector getRouteSelector() {
            Log.d(TAG, " *** getRoutSelector *** ");
            return super.getRouteSelector();
        }

        @Override
        public void setRouteSelector(MediaRouteSelector selector) {
            Log.d(TAG, " *** getRoutSelector  with *** ");
            super.setRouteSelector(selector);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            Log.d(TAG, "****** discovery fragment is attached *****  to "+context.toString());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            Log.d(TAG, " *** DETACH *** ");
        }

        /**
         * The callback must be non-null, because its toString is logged.
         */
        public void setCallback(MediaRouter.Callback callback) {
            this.mCallback = callback;
            Log.d(TAG, " *** setCallBack to  *** "+callback.toString());
        }

        @Override
        public MediaRouter.Callback onCreateCallback() {
            Log.d(TAG, " *** createCallback *** ");
            return this.mCallback;
        }

        @Override
        public int onPrepareCallbackFlags() {
            Log.d(TAG, " *** prepCallbackFlags *** ");

            return super.onPrepareCallbackFlags();
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.d(TAG, " *** onStart *** ");
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.d(TAG, " *** onStop *** ");
        }

    }


    /**
     * The cast shown on this screen; it stays null when onCreate returns early, and onResume then
     * tries PackageCastableMedia.getActiveCast.
     */
    PackageCastableMedia media = null;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chromcast_layout);

        mPrefs = this.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
        try {
            //get instance of WebServerController
            webCtrl = WebServerController.retrieveRunningInstance(this.getApplicationContext(),
                    false);
            // Read before the possible early return below, so onStop uses the saved mode even when
            // no device is found.
            recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_MAN);
            // A stopped server is started with receiving enabled; a running one is left as it is.
            if (!webCtrl.isWebServerRunning())
            {
                webCtrl.setReceivingEnabled(true);
                webCtrl.startWebServer();
            }

            JSONIntent receivedJSON = new JSONIntent(this, getIntent());
            receivedJSON.buildJSONStringFromIntent();
            String newDeviceName = getIntent().getStringExtra("castDeviceName");
            boolean newDeviceLongPress = getIntent().getBooleanExtra("longPress", false);
            // The device name comes from the castDeviceName extra; when no active device has that
            // name, onCreate returns with media still null and the labels unset.
            ShareableDevice targetDevice = SharableDeviceActiveList.getDeviceByName(newDeviceName);
            if (targetDevice == null) {
                return;
            }
            // Volume buttons are hidden up front when the device reports no volume controls;
            // updateDisplay later sets their visibility again from the route's volume handling.
            if (!targetDevice.hasVolControls())
            {
                Button v = (Button) findViewById(R.id.voldn);
                v.setVisibility(View.GONE);
                v.invalidate();
                Button vu = (Button) findViewById(R.id.volup);
                vu.setVisibility(View.GONE);
                vu.invalidate();
            }
            media = new PackageCastableMedia(this,targetDevice, receivedJSON);
            // media is reassigned to whatever PackageCastableMedia.getActiveCast returns, and play
            // and the later handlers act on that object.
            media = PackageCastableMedia.getActiveCast();
            media.play();
            ImageView iv = (ImageView) findViewById(R.id.media_thumb);
            // Default picture, kept when no thumbnail can be made.
            iv.setImageResource(R.drawable.air_share);
            Bitmap bm = null;
            try {
                // Video thumbnails come from ThumbnailUtils and image thumbnails from the
                // JSONIntent; any other MIME type, or any exception, leaves bm null.
                if (receivedJSON.getMimeType().startsWith("video")) {
                    bm = ThumbnailUtils.createVideoThumbnail(receivedJSON.getFileUri(), MediaStore.Video.Thumbnails.MINI_KIND);
                } else if (receivedJSON.getMimeType().startsWith("image")) {
                    bm = receivedJSON.getOutGoingBitmapThumbNail();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bm!=null) {
                iv.setImageBitmap(bm);

            }
            iv.invalidate();
            TextView tv = (TextView) findViewById(R.id.media_desc);
            // Two lines of text: the MIME type, then the short file name, for example image/png on
            // top and photo.png below.
            tv.setText(receivedJSON.getMimeType()+"\n"+receivedJSON.getOutgoingShortFileName());
            tv.invalidate();
            updateDisplay("initializing");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Hash of the outgoing JSON string joined with the route name; if media or its route
            // is missing, the exception is ignored and the static contentHash keeps its earlier
            // value, -1 at first.
            contentHash = (media.getJSONIntent().getOutGoingJSONString()+media.getRoute().getName()).hashCode();
        } catch (Exception e) {
        }
    }
    static long contentHash = -1;
    String currDisp = "";
    /**
     * Puts m in the status line and returns it, so updateDispStatus can return the shown text;
     * when a route is known, both volume buttons are shown only if its volume handling is
     * PLAYBACK_VOLUME_VARIABLE.
     */
    String updateDisplay(String m) {
        TextView tv = (TextView) findViewById(R.id.media_status);
        tv.setText(m);
        tv.invalidate();
        if (media!=null && media.getRoute()!=null) {
            if (media.getRoute().getVolumeHandling() != MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
                Button v = (Button) findViewById(R.id.voldn);
                v.setVisibility(View.GONE);
                v.invalidate();
                Button vu = (Button) findViewById(R.id.volup);
                vu.setVisibility(View.GONE);
                vu.invalidate();

            } else {
                Button v = (Button) findViewById(R.id.voldn);
                v.setVisibility(View.VISIBLE);
                v.invalidate();
                Button vu = (Button) findViewById(R.id.volup);
                vu.setVisibility(View.VISIBLE);
                vu.invalidate();

            }
        }
        return m;
    }

    /**
     * Set by callBackPlayBackStarting, cleared on completion and stop, possibly replaced from the
     * intent in onResume, and read in onPause to decide whether to show the notification.
     */
    volatile boolean isPlaying = false;
    /**
     * Local toggle used only by onClickPause; it starts false on each new screen.
     */
    boolean isPaused = false;

    /**
     * Cleans up WebPairsList on every completion, but closes the screen only when the queue is
     * empty and the finished name matches currentPlabackItem, ignoring case. For example, a
     * finished Clip1 while currentPlabackItem is clip1 closes it, while a null currentPlabackItem
     * never matches.
     */
    public void callBackPlayBackcomplete(String webPairName, String itemId) {
        Log.d(TAG, "item "+ webPairName+ " done playing ");
        WebPairsList.cleanUp();
        if (queueIsEmpty && webPairName.equalsIgnoreCase(currentPlabackItem))
        {
            currentPlabackItem = null;
            isPlaying = false;
            if (mrm!=null)
                mrm.stopDiscovery();
            finish();
        }
    }

    public void callBackOnError(String error, Bundle extras) {
        //show error message on screen and stay on this activity
        updateDisplay(error);
    }

    /**
     * Each status update only refreshes the status line; the session details and names are not
     * used.
     */
    public void callBackStatusUpdate(String webPairName, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        updateDispStatus(itemStatus);
    }

    /**
     * Name of the web pair now playing; it is set when playback starts and cleared when the
     * matching item finishes.
     */
    public String currentPlabackItem;

    public void callBackPlayBackStarting(String webPairName, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        Log.d(TAG, "item "+ webPairName+ " begins playing ");
        currentPlabackItem = webPairName;
        isPlaying = true;
        updateDispStatus(itemStatus); // show status
        // Extras are optional; when they are present, the HTTP response headers and status codes
        // are only logged.
        Bundle extras = itemStatus.getExtras();
        if (extras == null)
            return;
        if (extras.containsKey(MediaItemStatus.EXTRA_HTTP_RESPONSE_HEADERS)) {
            Bundle headers = extras.getBundle(MediaItemStatus.EXTRA_HTTP_RESPONSE_HEADERS);
            Log.d(TAG,"resp hdrs:"+headers);
        }
        if (extras.containsKey(MediaItemStatus.EXTRA_HTTP_STATUS_CODE)) {
            ArrayList<Integer> codes = extras.getIntegerArrayList(MediaItemStatus.EXTRA_HTTP_STATUS_CODE);
            Log.d(TAG," http resp code :"+codes);
        }
    }

    // Update display
    String updateDispStatus(MediaItemStatus status) {
        String m = "";
        // Known playback states map to a word; any other state value n is shown as status=n.
        int playbackState = status.getPlaybackState();
        switch (playbackState) {
            case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                m = "Buffering"; break;
            case MediaItemStatus.PLAYBACK_STATE_ERROR:
                m = "Error"; break;
            case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                m = "Paused"; break;
            case MediaItemStatus.PLAYBACK_STATE_PENDING:
                m = "Pending"; break;
            case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                m = "Playing"; break;
            default:
                m = "status="+playbackState;
        }
        return updateDisplay(m);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While playing, the cast is handed to the notification and the media's parent is cleared;
        // onResume sets it back to this screen.
        if (media!=null && isPlaying) {
            // mrm is shared and another cast screen's onStop may have cleared it.
            if (mrm==null)
                mrm = MediaRouterManager.getInstance(this);
            //show notification here
            mrm.showPlaybackNotification(media);
            media.setParent(null); //clear out the parent
        }
        // Discovery is stopped on every pause, whether or not anything is playing.
        if (mrm!=null)
            mrm.stopDiscovery();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the active cast when this screen has none, such as after onCreate returned
        // early.
        if (media==null)
            media = PackageCastableMedia.getActiveCast();
        if (media!=null)
            media.setParent(this);
        // mrm may have been cleared by onStop, so it is fetched again before the notification is
        // cancelled.
        if (mrm==null)
            mrm = MediaRouterManager.getInstance(this);

        //cancel any notification here
        mrm.cancelPlaybackNotification();

        // An isPlaying extra in the intent overrides the flag; without the extra, the current
        // value stays.
        if (getIntent().hasExtra("isPlaying")) {
            isPlaying = getIntent().getBooleanExtra("isPlaying", false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // In a receive mode below RECV_AUTO, leaving the screen stops the web server and warns
        // that casting has stopped.
        if (recvMode < WifiSettingsFragment.RECV_AUTO) {
            if (webCtrl!=null && webCtrl.isWebServerRunning()) {
                Toast.makeText(this, "Casting stopped. Air-Share Web Server must be running to cast from background", Toast.LENGTH_LONG).show();
                webCtrl.stopWebServer();
            }
        }
        // Dropped on every stop; the next onPause or onResume fetches the shared manager again.
        mrm = null;
    }

    public void onClickVolUp(View v)
    {
        if (media!=null)
            media.volup();
    }

    public void onClickVolDn(View v)
    {
        if (media!=null)
            media.voldn();
    }
    /**
     * Marks playback as over and cleans up the media before dropping it, so the onPause that
     * follows finish shows no notification; discovery stops even when there was no media.
     */
    public void onClickStop(View v)
    {
        if (media!=null) {
            isPlaying = false;
            media.cleanUp();
            media = null; //clear up
        }
        if (mrm!=null)
            mrm.stopDiscovery();
        finish();
    }

    /**
     * Toggles between pause and unpause and swaps the button background to the action the next
     * press will take; with no media, nothing changes.
     */
    public void onClickPause(View v)
    {
        if (media!=null) {
            if (!isPaused) {
                media.pause();
                v.setBackgroundResource(android.R.drawable.ic_media_play);
                isPaused = true;
            } else {
                media.unpause();
                v.setBackgroundResource(android.R.drawable.ic_media_pause);
                isPaused = false;
            }
        }
    }

    public void onClickRewind(View v) {

    }

    @Override
    public void onClick(View v) {
    }

}
