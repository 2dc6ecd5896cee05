/*
 * Presents the MediaPlayer interface while sending playback to an ExoPlayer-based DemoPlayer held
 * by the inner ExoInnerFace class. The surface and the current inner object are static, so all
 * XOPlayer instances share them and a prepare on one replaces the player of another. Each prepare
 * stops any existing inner object and builds a new one for the channel, optionally with a given
 * URI. That object creates a DemoPlayer whose renderer builder is chosen by the channel's
 * streaming type and starts it once ready. Looping, volume and info listener calls are accepted
 * and ignored.
 */
package com.prirotra.gloo.tvchannels;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.widget.Toast;

import com.prirotra.gloo.R;
import com.prirotra.gloo.debug.Log;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.demo.player.DashRendererBuilder;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.ExtractorRendererBuilder;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.demo.player.SmoothStreamingRendererBuilder;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class XOPlayer extends MediaPlayer {

    private static String TAG = "XOPlayer";
    /**
     * Kept across inner objects, so each newly prepared one is attached to the last surface set,
     * until reset clears it.
     */
    private static volatile Surface surface = null;
    private static ExoInnerFace exoInnerFace = null;
    /**
     * Stored here so prepare can attach it to every inner object it creates later.
     */
    private DemoPlayer.Listener xoStateListener = null;
    /**
     * Seeded from saved preferences, -1 when nothing was stored, and updated by onSurfaceChanged.
     */
    float displayHeight = -1;
    float displayWidth = -1;
    Context parent = null;
    Channel chan = null;
    boolean started = false;
    /**
     * Streaming types that getRendererBuilder matches against the channel's type.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    private String dataSource;

    public XOPlayer(Context context,Channel xPlay) {
            super();
        parent = context; chan = xPlay;
        Log.d(TAG,"ExoPlayer constructed. ");
        SharedPreferences prefsL = context.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
        displayHeight = prefsL.getInt("displayHeight",-1);
        displayWidth = prefsL.getInt("displayWidth",-1);
    }

    public void onSurfaceChanged(int width,int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * Stores the surface even when no inner object exists yet, so the next prepare can attach it.
     * A null is forwarded as well.
     */
    @Override
    public void setSurface(Surface s) {

        Log.d(TAG,"set surface exo parent method. ");
        surface = s;
        if (exoInnerFace != null) {
            exoInnerFace.setSurface(surface);
        }
        if (s != null) {
            Log.d(TAG,"Surface object received s="+s.toString());
        } else {
            Log.d(TAG,"Surface null object received ");
        }
    }

    /**
     * Forwards only when an inner object already exists, so before prepare the call is lost. The
     * inner object reads the new URI the next time its own prepare builds a renderer.
     */
    @Override
    public void setDataSource(String uri) {
        if (exoInnerFace != null) { exoInnerFace.setDataSource(Uri.parse(uri)); }
    }

    /**
     * The old inner object's DemoPlayer is released before the new one is built. The listener is
     * set before the inner prepare so that prepare adds it to the new DemoPlayer. The shared
     * surface is applied afterwards.
     */
    @Override
    public void prepare() throws IllegalStateException,IOException  {

        Log.d(TAG,"prepare parent method. ");
        if (exoInnerFace != null) { exoInnerFace.requestStop(); exoInnerFace = null; }
        exoInnerFace = new ExoInnerFace(parent,chan);
        if (xoStateListener != null) { exoInnerFace.setStateListener(xoStateListener); }
        exoInnerFace.prepare();
        if (surface != null ) {
            exoInnerFace.setSurface(surface);
        }
    }

    /**
     * Same as prepare(), except the given URI replaces the channel's content URI before the
     * renderer is built.
     */
    public void prepare(Uri src) throws IllegalStateException,IOException  {

        Log.d(TAG,"prepare parent method with uri.  ="+src.toString());
        if (exoInnerFace != null) { exoInnerFace.requestStop(); exoInnerFace = null; }
        exoInnerFace = new ExoInnerFace(parent,chan);
        exoInnerFace.setDataSource(src);
        if (xoStateListener != null) { exoInnerFace.setStateListener(xoStateListener); }
        exoInnerFace.prepare();
        if (surface != null ) {
            exoInnerFace.setSurface(surface);
        }
    }

    @Override
    public void setLooping(boolean val) {
    }

    @Override
    public void start() {
        Log.d(TAG,"start method. ");
        started = true;
        if (exoInnerFace != null && !exoInnerFace.isPlaying()) {
                exoInnerFace.startPlay();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (exoInnerFace != null && exoInnerFace.isPlaying()) { exoInnerFace.pause(); }
    }

    @Override
    public boolean isPlaying() {
        return exoInnerFace != null && exoInnerFace.isPlaying();
    }

    @Override
    public void reset() {
        Log.d(TAG,"reset method. ");
        if (exoInnerFace != null) { exoInnerFace.requestStop(); exoInnerFace = null; surface = null; }
    }

    @Override
    public void setVolume(float left, float right) {
    }

    public void setStateListener(DemoPlayer.Listener listener) {
        xoStateListener = listener;
        if (exoInnerFace != null) { exoInnerFace.setStateListener(listener); }
    }

    @Override
    public void setOnInfoListener(OnInfoListener info) {
    }

    @Override
    public void release () {
        if (exoInnerFace != null) { exoInnerFace.requestStop(); }
    }

    /**
     * Owns one DemoPlayer at a time plus its event logger. It listens to that player for state,
     * errors, captions and metadata, and also handles audio capability changes. playerPosition
     * survives requestStop within one instance, so a rebuild after an audio change resumes where
     * it stopped. A new instance starts at zero.
     */
    class ExoInnerFace implements DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener,
            AudioCapabilitiesReceiver.Listener {

        Channel chan = null;
        Context parent = null;
        Thread thread = null;
        volatile boolean keepRunning = false;
        private String TAG = "ExoInner";
        private EventLogger eventLogger;
        private DemoPlayer player;
        private PlayerControl exoControl;
        volatile boolean isPaused = false;
        volatile Surface surface = null;
        private boolean playerNeedsPrepare;
        private long playerPosition;
        private Uri contentUri;
        private AudioCapabilities audioCapabilities;
        DemoPlayer.Listener stateListener = null;

        public ExoInnerFace(Context context,Channel xPlay) {

            parent = context;
            chan = xPlay;
            // Defaults to the channel's URI, and setDataSource may replace it before prepare.
            contentUri = Uri.parse(chan.getContentUri());
            Log.d(TAG,"XO Player inner create. content uri="+chan.getContentUri());

        }

        public void setStateListener(DemoPlayer.Listener listener) {
            stateListener = listener;
            if (player != null) {
               player.addListener(listener);
            }
        }

        public void setDataSource(Uri uri) {
            contentUri = uri;
            Log.d(TAG," set inner data source to "+uri.toString());
        }

        public void setSurface(Surface s) {

            surface = s;
            if (player != null) {
                player.setSurface(surface);
            }
            Log.d(TAG,"XO player inner set surface");
        }

        /**
         * Saves the position before releasing so a later prepare on this object seeks back to it.
         * eventLogger is created together with player, so it is non-null whenever player is.
         */
        public void requestStop() {

            keepRunning = false;
            Log.d(TAG,"XO player inner stop");
            if (player != null) {
                playerPosition = player.getCurrentPosition();
                player.release();
                player = null;
                eventLogger.endSession();
                eventLogger = null;
            }
        }

        public void pause() {
            if (player != null && exoControl != null && exoControl.isPlaying()) {
                exoControl.pause();
            }
            Log.d(TAG,"inner pause play");
        }

        public void startPlay() {
            if (player != null && exoControl != null && !exoControl.isPlaying()) {
                exoControl.start();
            }
            Log.d(TAG,"inner start-play");
        }

        public boolean isPlaying () {
            if (player != null && exoControl != null) {
                return exoControl.isPlaying();
            } else {
                return false;
            }
        }

        /**
         * Builds the DemoPlayer only when none exists, wiring this object, the event logger and
         * any state listener to it. player.prepare runs on creation and again after onError sets
         * the flag. The surface and play-when-ready are applied on every call, so playback starts
         * once the player is ready.
         */
        public void prepare() {
            if (player == null) {
                Log.d(TAG,"inner prepare");
                player = new DemoPlayer(getRendererBuilder(chan.getStreamingContentType()));
                Log.d(TAG,"demo player created");
                player.addListener(this);
                player.setCaptionListener(this);
                player.setMetadataListener(this);
                // Zero for a fresh object, the saved position after requestStop.
                player.seekTo(playerPosition);
                playerNeedsPrepare = true;
                exoControl = player.getPlayerControl();
                eventLogger = new EventLogger();
                eventLogger.startSession();
                player.addListener(eventLogger);
                if (stateListener != null) {
                    player.addListener(stateListener);
                }
                player.setInfoListener(eventLogger);
                player.setInternalErrorListener(eventLogger);
            }
            if (playerNeedsPrepare) {
                player.prepare();
                Log.d(TAG,"demo player prepped");
                playerNeedsPrepare = false;

            }
            player.setSurface(surface);
            player.setPlayWhenReady(true);
            Log.d(TAG,"play when ready");
        }

        @Override
        public void onCues(List<Cue> cues) {

        }

        @Override
        public void onId3Metadata(Map<String, Object> map) {
            Log.d(TAG,"metadata recved");

        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            String text = "playWhenReady=" + playWhenReady + ", playbackState=";
            switch(playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    text += "buffering";
                    break;
                case ExoPlayer.STATE_ENDED:
                    text += "ended";
                    break;
                case ExoPlayer.STATE_IDLE:
                    text += "idle";
                    break;
                case ExoPlayer.STATE_PREPARING:
                    text += "preparing";
                    break;
                case ExoPlayer.STATE_READY:
                    text += "ready";
                    break;
                default:
                    text += "unknown";
                    break;
            }
            Log.d(TAG,text);
        }

        /**
         * Shows the error to the user and flags the player for another prepare, without retrying
         * by itself. DRM failures below API 18 report no support, and otherwise unsupported scheme
         * or unknown.
         */
        @Override
        public void onError(Exception e) {
            if (e instanceof UnsupportedDrmException) {
                // Special case DRM failures.
                UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
                int stringId = Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? R.string.drm_error_not_supported
                        : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                        ? R.string.drm_error_unsupported_scheme : R.string.drm_error_unknown;
                Toast.makeText(parent,stringId, Toast.LENGTH_LONG).show();
            } else {
                Log.d(TAG,"XOPlayer: "+e.toString()+", msg="+e.getMessage());
                Toast.makeText(parent,e.toString()+'\n'+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            playerNeedsPrepare = true;
        }

        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        }

        /**
         * The first call always counts as a change, since the stored capabilities start null. A
         * change or a missing player rebuilds the DemoPlayer at the saved position, so the DASH
         * and HLS builders get the new capabilities.
         */
        @Override
        public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
            boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
            if (player == null || audioCapabilitiesChanged) {
                this.audioCapabilities = audioCapabilities;
                requestStop();
                prepare();
            } else if (player != null) {
                player.setBackgrounded(false);
            }
        }

        /**
         * Example: type 2 gives the HLS builder for the current content URI. Any value outside 0
         * to 3 throws IllegalStateException, which propagates out of prepare.
         */
        private DemoPlayer.RendererBuilder getRendererBuilder(int chntype) {
            String userAgent = Util.getUserAgent(parent, "ExoPlayerDemo");
            switch (chntype) {
                case TYPE_SS:
                    return new SmoothStreamingRendererBuilder(parent, userAgent, contentUri.toString(),
                            new SmoothStreamingTestMediaDrmCallback());
                case TYPE_DASH:
                    Log.d(TAG,"DASH Renderer");
                    return new DashRendererBuilder(parent, userAgent, contentUri.toString(),
                            null, audioCapabilities);
                case TYPE_HLS:
                    Log.d(TAG," HLS Renderer");
                    return new HlsRendererBuilder(parent, userAgent, contentUri.toString(),audioCapabilities);
                case TYPE_OTHER:
                    Log.d(TAG,"Other Renderer");
                    return new ExtractorRendererBuilder(parent, userAgent, contentUri);
                default:
                    throw new IllegalStateException("Unsupported type: " + chntype);
            }
        }
    }
}
