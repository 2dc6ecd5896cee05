// Stand-in for the ExoPlayer v1 demo app's DemoPlayer (com.google.android.exoplayer.demo.player), which no registry
// serves. Written from its callers in the app (XOPlayer and the TV input service): the constructor, the listener
// interfaces and setters, prepare/seekTo/setSurface/setPlayWhenReady/getCurrentPosition/release/setBackgrounded and
// getPlayerControl. Playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer.demo.player;

import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.media.TimedText;
import android.os.Build;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays what its RendererBuilder gives it through one android.media.MediaPlayer and reports each
 * state change (preparing, ready, buffering, ended, idle) to its listeners as MediaPlayer reports
 * it. MediaPlayer errors go to the listeners' onError. Callbacks arrive on the thread that made
 * the player (its looper) or the main thread.
 */
public class DemoPlayer implements ExoPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnTimedTextListener {

    /** Gives the player's MediaPlayer the content to play. */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer mediaPlayer) throws IOException;
    }

    /** Told of state changes, errors and the video size. */
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /** Told of the captions to show now (an empty list clears them). */
    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    /** Told of timed ID3 metadata in the stream: "timestampUs" (Long) and "data" (byte[]). */
    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    /** Told of MediaPlayer's info events (MediaPlayer.MEDIA_INFO_ codes). */
    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    /** Told of failures inside the player. */
    public interface InternalErrorListener {
        /** The content could not be handed to MediaPlayer or its preparation could not begin. */
        void onRendererInitializationError(Exception e);

        /** MediaPlayer reported an error (MediaPlayer.MEDIA_ERROR_ codes). */
        void onPlaybackError(int what, int extra);
    }

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    private boolean prepared = false;
    private boolean backgrounded = false;
    private Surface surface;
    private long pendingPositionMs = 0;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnTimedTextListener(this);
        if (Build.VERSION.SDK_INT >= 23) {
            mediaPlayer.setOnTimedMetaDataAvailableListener(new MediaPlayer.OnTimedMetaDataAvailableListener() {
                @Override
                public void onTimedMetaDataAvailable(MediaPlayer mp, TimedMetaData data) {
                    if (id3MetadataListener != null) {
                        Map<String, Object> metadata = new HashMap<String, Object>();
                        metadata.put("timestampUs", data.getTimestamp());
                        metadata.put("data", data.getMetaData());
                        id3MetadataListener.onId3Metadata(metadata);
                    }
                }
            });
        }
    }

    public PlayerControl getPlayerControl() {
        return new PlayerControl(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    /**
     * Hands the builder's content to MediaPlayer and starts preparing it in the background. It may
     * be called again after an error to try once more.
     */
    public void prepare() {
        prepared = false;
        mediaPlayer.reset();
        setState(STATE_PREPARING);
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            mediaPlayer.setSurface(backgrounded ? null : surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (internalErrorListener != null) {
                internalErrorListener.onRendererInitializationError(e);
            }
            for (Listener listener : listeners) {
                listener.onError(e);
            }
            setState(STATE_IDLE);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (!backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    /** A backgrounded player keeps playing sound but draws no video. */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        mediaPlayer.setSurface(backgrounded ? null : surface);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Before the player is prepared the position is kept and applied once it is. */
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingPositionMs = positionMs;
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingPositionMs;
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingPositionMs > 0) {
            mediaPlayer.seekTo((int) pendingPositionMs);
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        if (internalErrorListener != null) {
            internalErrorListener.onPlaybackError(what, extra);
        }
        Exception e = new IOException("MediaPlayer error what=" + what + ", extra=" + extra);
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        setState(STATE_IDLE);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (infoListener != null) {
            infoListener.onInfo(what, extra);
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(STATE_READY);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, 1f);
        }
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (captionListener != null) {
            captionListener.onCues(text == null || text.getText() == null ? Collections.<Cue>emptyList()
                    : Collections.singletonList(new Cue(text.getText())));
        }
    }
}
