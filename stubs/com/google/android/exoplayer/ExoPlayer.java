// Stand-in for ExoPlayer v1's ExoPlayer (com.google.android.exoplayer), which no registry serves. Written from its
// callers in the app (XOPlayer and the TV input service): the playback state constants, plus the play-when-ready
// switch that util.PlayerControl drives. The stand-in player is demo.player.DemoPlayer.
package com.google.android.exoplayer;

/**
 * A player whose playback state moves through the STATE_ constants and which plays whenever it is
 * ready and asked to.
 */
public interface ExoPlayer {

    /** Nothing prepared, or released. */
    int STATE_IDLE = 1;
    /** Preparing the source. */
    int STATE_PREPARING = 2;
    /** Prepared, but waiting for data. */
    int STATE_BUFFERING = 3;
    /** Able to play at once. */
    int STATE_READY = 4;
    /** Played to the end. */
    int STATE_ENDED = 5;

    /** Whether playback goes on as soon as the player is ready. */
    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();
}
