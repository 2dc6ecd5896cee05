/*
 * Logs the state changes, errors, video size changes and info events of a DemoPlayer that it
 * listens to. Each line except the video size line is stamped with the seconds since
 * startSession(). Errors are written to the error log together with their exception.
 */
package com.prirotra.gloo.tvchannels;

import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.prirotra.gloo.debug.Log;

/**
 * Logs what an XOPlayer's inner DemoPlayer reports: state changes, errors, video size and info
 * events, each stamped with the seconds since startSession().
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";
    /**
     * Elapsed-realtime milliseconds at startSession(); until that call this is 0, so stamps count
     * from boot.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The playback state is written as the single letter that getStateString gives for it.
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", "
                + getStateString(playbackState) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // Unlike the other events, this line carries no session time.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "rendererInitError [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onPlaybackError(int what, int extra) {
        Log.e(TAG, "playbackError [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    private String getSessionTimeString() {
        // Elapsed time since startSession(): for example, 1234 ms gives "1.23". Locale.US keeps
        // the decimal separator a dot on any device locale.
        long ms = SystemClock.elapsedRealtime() - sessionStartTimeMs;
        return String.format(java.util.Locale.US, "%.2f", ms / 1000f);
    }

    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_ENDED:
                return "E";
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_READY:
                return "R";
            default:
                // Any state not listed above is logged as "?".
                return "?";
        }
    }
}
