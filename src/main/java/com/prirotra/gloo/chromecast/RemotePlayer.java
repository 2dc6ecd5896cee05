package com.prirotra.gloo.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.mediarouter.media.MediaItemMetadata;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.prirotra.gloo.JSONIntent;
import com.prirotra.gloo.debug.Log;

/**
 * Plays one item at a time on a remote-playback media route (a Chromecast) through a
 * RemotePlaybackClient: the route is sent the item's URL and MIME type and fetches the content
 * itself. The route's answers and status updates go to the Callback. It keeps no queue. All calls
 * must come from the main thread, as MediaRouter requires.
 */
public class RemotePlayer extends Player {

	private static String TAG = "RemotePlayer";
	private final Context context;
	private MediaRouter.RouteInfo route;
	private RemotePlaybackClient client;

	/** Status updates of items this player started, pushed by the route. */
	private final RemotePlaybackClient.StatusCallback statusCallback = new RemotePlaybackClient.StatusCallback() {
		@Override
		public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
				String itemId, MediaItemStatus itemStatus) {
			Log.d(TAG, "item status: session=" + sessionId + ", item=" + itemId + ", " + itemStatus);
			if (mCallback == null) return;
			mCallback.onStatusUpdate(data, sessionId, sessionStatus, itemId, itemStatus);
			switch (itemStatus.getPlaybackState()) {
				case MediaItemStatus.PLAYBACK_STATE_FINISHED:
					mCallback.onPlayBackCompletion();
					break;
				case MediaItemStatus.PLAYBACK_STATE_ERROR:
					mCallback.onError("Playback error on " + route.getName(), data);
					break;
				default:
					break;
			}
		}
	};

	public RemotePlayer(Context context) {
		this.context = context;
	}

	/** Plays one item at a time. */
	@Override
	public boolean isQueuingSupported() {
		return false;
	}

	@Override
	public boolean isRemotePlayback() {
		return true;
	}

	/**
	 * Makes a RemotePlaybackClient for the route, first releasing the client of an earlier route.
	 */
	@Override
	public void connect(MediaRouter.RouteInfo route) {
		release();
		Log.d(TAG, "connecting to route " + route.getName());
		this.route = route;
		client = new RemotePlaybackClient(context, route);
		client.setStatusCallback(statusCallback);
	}

	/**
	 * Sends the URL with the item's MIME type and name to the route. A null URL (nothing the route
	 * could fetch), no connection, or a route without remote playback is reported as an error.
	 */
	@Override
	public void play(JSONIntent jsonIntent, String url) {
		if (url == null) {
			reportError("Nothing to cast: the item has no URL", null);
			return;
		}
		if (client == null || !client.isRemotePlaybackSupported()) {
			reportError("Route cannot play remote media", null);
			return;
		}
		String mimeType = jsonIntent.getMimeType();
		Bundle metadata = new Bundle();
		metadata.putString(MediaItemMetadata.KEY_TITLE, jsonIntent.getOutgoingShortFileName());
		Log.d(TAG, "play " + url + " (" + mimeType + ") on " + route.getName());
		client.play(Uri.parse(url), mimeType, metadata, 0, null, new RemotePlaybackClient.ItemActionCallback() {
			@Override
			public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
					String itemId, MediaItemStatus itemStatus) {
				Log.d(TAG, "play accepted: session=" + sessionId + ", item=" + itemId + ", " + itemStatus);
				if (mCallback != null)
					mCallback.onPlayBackBegun(sessionId, sessionStatus, itemId, itemStatus);
			}

			@Override
			public void onError(String error, int code, Bundle data) {
				reportError("Play failed: " + error + " (code " + code + ")", data);
			}
		});
	}

	@Override
	public void pause() {
		if (!hasSession("pause")) return;
		client.pause(null, new SessionCallback("pause"));
	}

	@Override
	public void resume() {
		if (!hasSession("resume")) return;
		client.resume(null, new SessionCallback("resume"));
	}

	/**
	 * Stops playback on the route; onStop follows its answer, or comes at once when nothing was
	 * playing there.
	 */
	@Override
	public void stop() {
		if (!hasSession("stop")) {
			if (mCallback != null) mCallback.onStop();
			return;
		}
		client.stop(null, new SessionCallback("stop") {
			@Override
			public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
				super.onResult(data, sessionId, sessionStatus);
				if (mCallback != null) mCallback.onStop();
			}

			@Override
			public void onError(String error, int code, Bundle data) {
				super.onError(error, code, data);
				if (mCallback != null) mCallback.onStop();
			}
		});
	}

	@Override
	public void seek(PlayListItem item) {
		throw new UnsupportedOperationException("RemotePlayer keeps no queue to seek in");
	}

	@Override
	public void enqueue(PlayListItem item) {
		throw new UnsupportedOperationException("RemotePlayer keeps no queue");
	}

	@Override
	public PlayListItem remove(String itemId) {
		throw new UnsupportedOperationException("RemotePlayer keeps no queue");
	}

	@Override
	public void getStatus(PlayListItem item, boolean update) {
		throw new UnsupportedOperationException("RemotePlayer keeps no queue items; status comes through the Callback");
	}

	/** Releases the client, so route updates no longer arrive. */
	@Override
	public void release() {
		if (client != null) {
			Log.d(TAG, "releasing client of route " + route.getName());
			client.release();
			client = null;
		}
	}

	/** A session exists on the route once it has accepted a play. */
	private boolean hasSession(String action) {
		if (client != null && client.hasSession()) return true;
		Log.d(TAG, action + ": nothing playing on a route");
		return false;
	}

	private void reportError(String error, Bundle data) {
		Log.d(TAG, error);
		if (mCallback != null) mCallback.onError(error, data);
	}

	/** Logs a session command's answer and reports its failure. */
	private class SessionCallback extends RemotePlaybackClient.SessionActionCallback {
		private final String action;

		SessionCallback(String action) {
			this.action = action;
		}

		@Override
		public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
			Log.d(TAG, action + " done: session=" + sessionId + ", " + sessionStatus);
		}

		@Override
		public void onError(String error, int code, Bundle data) {
			reportError(action + " failed: " + error + " (code " + code + ")", data);
		}
	}
}
