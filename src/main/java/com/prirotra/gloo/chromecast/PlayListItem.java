package com.prirotra.gloo.chromecast;

/**
 * An entry of a remote play queue, as Player's queue methods (seek, enqueue, remove, getStatus)
 * name it. RemotePlayer plays one item at a time and keeps no queue, so it makes none.
 */
public class PlayListItem {
}
