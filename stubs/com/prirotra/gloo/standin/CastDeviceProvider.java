// Stand-in for a Chromecast on the network (the host's part, not the app's): an androidx MediaRouteProvider that
// publishes one remote-playback route once a router looks for one, for the start and the tests to register with
// MediaRouter.getInstance(context).addProvider(new CastDeviceProvider(context)). Like a real cast device it plays an
// item by fetching its URL itself, here with java.net.HttpURLConnection, reading the whole body. It fetches only from
// this machine (loopback or one of its own addresses, given as an address, not a name), so nothing leaves it.
package com.prirotra.gloo.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One cast device: a route named ROUTE_NAME with CATEGORY_REMOTE_PLAYBACK and variable volume
 * (0..VOLUME_MAX). Its controller answers PLAY (a new session unless the request names the current
 * one; the item is then fetched in the background and reported PLAYING, then FINISHED, or ERROR if
 * the fetch fails), PAUSE and RESUME (the fetch waits while paused), STOP (the item is CANCELED),
 * GET_STATUS, and SEEK (declared because RemotePlaybackClient requires it, answered
 * "unsupported"). Item status changes go to the item's status receiver. What it fetched and was
 * told is readable through the getters, from any thread.
 */
public class CastDeviceProvider extends MediaRouteProvider {

    private static final String TAG = "CastDeviceProvider";
    public static final String ROUTE_ID = "cast-stand-in";
    public static final String ROUTE_NAME = "Cast Stand-in";
    public static final int VOLUME_MAX = 20;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int volume = VOLUME_MAX / 2;
    private int sessionCounter = 0;
    private int itemCounter = 0;
    private String sessionId = null;
    private Item item = null;

    private volatile String lastCommand = null;
    private volatile String lastUrl = null;
    private volatile String lastMimeType = null;
    private volatile long bytesFetched = 0;
    private volatile int lastHttpStatus = -1;
    private volatile int playbackState = -1;

    public CastDeviceProvider(Context context) {
        super(context);
    }

    /** Like a cast device, it is found once a router looks for remote playback, and stays known. */
    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request != null && getDescriptor() == null
                && request.getSelector().hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            publishRoute();
        }
    }

    /** The last control action received (e.g. MediaControlIntent.ACTION_PLAY), or null. */
    public String getLastCommand() {
        return lastCommand;
    }

    /** The URL of the last PLAY, or null. */
    public String getLastUrl() {
        return lastUrl;
    }

    /** The MIME type of the last PLAY, or null. */
    public String getLastMimeType() {
        return lastMimeType;
    }

    /** Bytes of the body read so far for the last PLAY. */
    public long getBytesFetched() {
        return bytesFetched;
    }

    /** HTTP status of the last fetch, or -1 before an answer. */
    public int getLastHttpStatus() {
        return lastHttpStatus;
    }

    /** MediaItemStatus.PLAYBACK_STATE_ of the last item, or -1 before any PLAY. */
    public int getPlaybackState() {
        return playbackState;
    }

    public int getVolume() {
        return volume;
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return ROUTE_ID.equals(routeId) ? new Controller() : null;
    }

    private void publishRoute() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        filter.addAction(MediaControlIntent.ACTION_PLAY);
        filter.addAction(MediaControlIntent.ACTION_SEEK);
        filter.addAction(MediaControlIntent.ACTION_GET_STATUS);
        filter.addAction(MediaControlIntent.ACTION_PAUSE);
        filter.addAction(MediaControlIntent.ACTION_RESUME);
        filter.addAction(MediaControlIntent.ACTION_STOP);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, ROUTE_NAME)
                .setDescription("Cast device stand-in")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setPlaybackStream(AudioManager.STREAM_MUSIC)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(VOLUME_MAX)
                .setVolume(volume)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    private void setVolume(int v) {
        volume = Math.max(0, Math.min(VOLUME_MAX, v));
        publishRoute();
    }

    /** The one item being (or last) played; its fields other than bytes change on the main thread. */
    private static final class Item {
        final String sessionId;
        final String itemId;
        final Uri uri;
        final PendingIntent statusReceiver;
        int state = MediaItemStatus.PLAYBACK_STATE_PENDING;
        Bundle httpExtras = new Bundle();
        // guarded by this
        boolean paused = false;
        boolean cancelled = false;

        Item(String sessionId, String itemId, Uri uri, PendingIntent statusReceiver) {
            this.sessionId = sessionId;
            this.itemId = itemId;
            this.uri = uri;
            this.statusReceiver = statusReceiver;
        }

        boolean isActive() {
            return state == MediaItemStatus.PLAYBACK_STATE_PENDING || state == MediaItemStatus.PLAYBACK_STATE_PLAYING
                    || state == MediaItemStatus.PLAYBACK_STATE_PAUSED;
        }
    }

    private final class Controller extends RouteController {

        @Override
        public void onSelect() {
            Log.d(TAG, "route selected");
        }

        @Override
        public void onUnselect() {
            Log.d(TAG, "route unselected");
            if (item != null && item.isActive()) {
                cancel(item);
            }
        }

        @Override
        public void onSetVolume(int v) {
            setVolume(v);
        }

        @Override
        public void onUpdateVolume(int delta) {
            setVolume(volume + delta);
        }

        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                return false;
            }
            String action = intent.getAction();
            lastCommand = action;
            String requestSession = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
            Log.d(TAG, "request " + action + ", session=" + requestSession);

            if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                return play(intent, requestSession, callback);
            }
            if (sessionId == null || (requestSession != null && !requestSession.equals(sessionId))) {
                callback.onError("invalid session " + requestSession, error(MediaControlIntent.ERROR_INVALID_SESSION_ID));
                return true;
            }
            if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
                if (item != null && item.state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                    synchronized (item) {
                        item.paused = true;
                    }
                    changeState(item, MediaItemStatus.PLAYBACK_STATE_PAUSED);
                }
                callback.onResult(sessionResult());
                return true;
            }
            if (MediaControlIntent.ACTION_RESUME.equals(action)) {
                if (item != null && item.state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
                    synchronized (item) {
                        item.paused = false;
                        item.notifyAll();
                    }
                    changeState(item, MediaItemStatus.PLAYBACK_STATE_PLAYING);
                }
                callback.onResult(sessionResult());
                return true;
            }
            if (MediaControlIntent.ACTION_STOP.equals(action)) {
                if (item != null && item.isActive()) {
                    cancel(item);
                }
                callback.onResult(sessionResult());
                return true;
            }
            if (MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
                String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
                if (item == null || !item.itemId.equals(itemId)) {
                    callback.onError("unknown item " + itemId, error(MediaControlIntent.ERROR_INVALID_ITEM_ID));
                } else {
                    callback.onResult(itemResult(item));
                }
                return true;
            }
            if (MediaControlIntent.ACTION_SEEK.equals(action)) {
                callback.onError("seek is not supported", error(MediaControlIntent.ERROR_UNSUPPORTED_OPERATION));
                return true;
            }
            return false;
        }
    }

    /**
     * Starts a fetch of the intent's URL as the new current item (the previous one is canceled) and
     * answers with the item PLAYING.
     */
    private boolean play(Intent intent, String requestSession, MediaRouter.ControlRequestCallback callback) {
        Uri uri = intent.getData();
        if (uri == null) {
            callback.onError("no content URI", error(MediaControlIntent.ERROR_UNKNOWN));
            return true;
        }
        if (requestSession != null && !requestSession.equals(sessionId)) {
            callback.onError("invalid session " + requestSession, error(MediaControlIntent.ERROR_INVALID_SESSION_ID));
            return true;
        }
        if (requestSession == null) {
            sessionId = String.valueOf(++sessionCounter);
        }
        if (item != null && item.isActive()) {
            cancel(item);
        }
        PendingIntent receiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
        item = new Item(sessionId, String.valueOf(++itemCounter), uri, receiver);
        lastUrl = uri.toString();
        lastMimeType = intent.getType();
        bytesFetched = 0;
        lastHttpStatus = -1;
        item.state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
        playbackState = item.state;
        new Thread(new Fetch(item), "cast-stand-in-fetch").start();
        callback.onResult(itemResult(item));
        return true;
    }

    private void cancel(Item it) {
        synchronized (it) {
            it.cancelled = true;
            it.notifyAll();
        }
        changeState(it, MediaItemStatus.PLAYBACK_STATE_CANCELED);
    }

    /** Reads the item's URL to its end, waiting while paused and giving up when canceled. */
    private final class Fetch implements Runnable {
        private final Item it;

        Fetch(Item it) {
            this.it = it;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                if (!isOnThisMachine(it.uri.getHost())) {
                    throw new IOException("the stand-in fetches only from this machine, not from " + it.uri.getHost());
                }
                conn = (HttpURLConnection) new URL(it.uri.toString()).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                final int code = conn.getResponseCode();
                lastHttpStatus = code;
                final Bundle headers = new Bundle();
                for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                    if (h.getKey() != null && !h.getValue().isEmpty()) {
                        headers.putString(h.getKey(), h.getValue().get(0));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        it.httpExtras.putInt(MediaItemStatus.EXTRA_HTTP_STATUS_CODE, code);
                        it.httpExtras.putBundle(MediaItemStatus.EXTRA_HTTP_RESPONSE_HEADERS, headers);
                    }
                });
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + it.uri);
                }
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytesFetched += n;
                    synchronized (it) {
                        while (it.paused && !it.cancelled) {
                            it.wait();
                        }
                        if (it.cancelled) {
                            break;
                        }
                    }
                }
                in.close();
                Log.d(TAG, "fetched " + bytesFetched + " bytes of " + it.uri);
                finish(MediaItemStatus.PLAYBACK_STATE_FINISHED);
            } catch (IOException e) {
                Log.d(TAG, "fetch of " + it.uri + " failed: " + e);
                finish(MediaItemStatus.PLAYBACK_STATE_ERROR);
            } catch (InterruptedException e) {
                finish(MediaItemStatus.PLAYBACK_STATE_ERROR);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Reports the end of the fetch unless the item was canceled meanwhile. */
        private void finish(final int state) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (it.isActive()) {
                        changeState(it, state);
                    }
                }
            });
        }
    }

    /** Sets the item's state and sends its new status to the item's receiver. */
    private void changeState(Item it, int state) {
        it.state = state;
        if (it == item) {
            playbackState = state;
        }
        if (it.statusReceiver == null) {
            return;
        }
        Intent update = new Intent();
        update.putExtras(itemResult(it));
        try {
            it.statusReceiver.send(getContext(), 0, update);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "status receiver of item " + it.itemId + " is gone");
        }
    }

    private Bundle sessionStatus() {
        boolean paused = item != null && item.state == MediaItemStatus.PLAYBACK_STATE_PAUSED;
        return new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ACTIVE)
                .setQueuePaused(paused).build().asBundle();
    }

    private Bundle sessionResult() {
        Bundle b = new Bundle();
        b.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        b.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS, sessionStatus());
        return b;
    }

    private Bundle itemResult(Item it) {
        Bundle b = new Bundle();
        b.putString(MediaControlIntent.EXTRA_SESSION_ID, it.sessionId);
        b.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS, sessionStatus());
        b.putString(MediaControlIntent.EXTRA_ITEM_ID, it.itemId);
        b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(it.state)
                .setExtras(new Bundle(it.httpExtras)).build().asBundle());
        return b;
    }

    private static Bundle error(int code) {
        Bundle b = new Bundle();
        b.putInt(MediaControlIntent.EXTRA_ERROR_CODE, code);
        return b;
    }

    /**
     * True for "localhost" and for an address literal of this machine (loopback, wildcard, or one of
     * its interfaces). Other names are refused without being looked up.
     */
    static boolean isOnThisMachine(String host) throws IOException {
        if (host == null) {
            return false;
        }
        if ("localhost".equalsIgnoreCase(host)) {
            return true;
        }
        if (!host.matches("[0-9.]+") && !host.contains(":")) {
            return false;
        }
        InetAddress a = InetAddress.getByName(host);
        return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
    }
}
