// Stand-in for ExoPlayer v1's util.PlayerControl, which no registry serves. Written from its callers in the app
// (XOPlayer.ExoInnerFace): isPlaying(), start(), pause().
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

/**
 * Start/pause controls over an ExoPlayer: playing means the player is set to play when ready.
 */
public class PlayerControl {

    private final ExoPlayer player;

    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }
}
