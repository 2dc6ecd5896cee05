package com.prirotra.gloo.chromecast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import com.prirotra.gloo.JSONIntent;

/**
 * Base for players that report playback state to a single registered Callback.
 */
public abstract class Player {
	protected Callback mCallback;

	public interface Callback {
		void onStop();

		void onError(String error, Bundle data);

		void onStatusUpdate(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus);

		void onPlaylistChanged();

		void onPlaylistReady();

		void onPlayBackBegun(String sessionId, MediaSessionStatus mediaSessionStatus, String itemId, MediaItemStatus mediaItemStatus);

		void onPlayBackCompletion();
	}

	/**
	 * Sets a new callback. Frequently a client interested in the state of the
	 * media playback will register their callback to receive playback updates.
	 */
	public void setCallback(Callback callback) {
		// Passing null detaches the current callback.
		mCallback = callback;
	}

	/**
	 * Reloads the playback statistics from the current player.
	 */
	public void updateStatistics() {
	}

	/**
	 * The default has no statistics and returns an empty string.
	 */
	public String getStatistics() {
		return "";
	}

	/**
	 * Refreshes the presentation from the current page's display if available.
	 */
	public void updatePresentation() {
	}

	/**
	 * Instantiates and connects a remote player for the selected route
	 * if it supports remote playback, otherwise returns null.
	 */
	public static Player create(Context context, MediaRouter.RouteInfo selectedRoute) {
		Player player = null;

		// Returns null for a null route or for a route without remote playback support.
		if (selectedRoute != null) {
			if (selectedRoute.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
				// The player is already connected to the route when returned, so callers need not
				// call connect.
				player = new RemotePlayer(context);
				player.connect(selectedRoute);
			}
		}
		return player;
	}

	/**
	 * Returns true if the internal player implementation supports queuing.
	 */
	public abstract boolean isQueuingSupported();

	/**
	 * Connects the player to the given route.
	 */
	public abstract void connect(MediaRouter.RouteInfo route);

	/**
	 * Starts playback of the given url.
	 */
	public abstract void play(JSONIntent jsonIntent,String url);

	/**
	 * Pauses playback.
	 */
	public abstract void pause();

	/**
	 * Resumes playback.
	 */
	public abstract void resume();

	/**
	 * Stops playback.
	 */
	public abstract void stop();

	/**
	 * Seeks playback.
	 */
	public abstract void seek(PlayListItem item);

	/**
	 * Enqueues the given item if the route supports queuing.
	 */
	public abstract void enqueue(PlayListItem item);

	/**
	 * Removes the specified item from the queue if the route supports queuing.
	 */
	public abstract PlayListItem remove(String itemId);

	/**
	 * Gets an updated status of the player.
	 */
	public abstract void getStatus(PlayListItem item, boolean update);

	/**
	 * Releases the connection to the route.
	 */
	public abstract void release();

	/**
	 * Returns true if this is a player which can perform remote playback.
	 */
	public abstract boolean isRemotePlayback();
}
