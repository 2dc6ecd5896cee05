// Stand-in for ExoPlayer v1's audio.AudioCapabilities, which no registry serves. Written from its callers in the app
// (XOPlayer): only a type, compared with equals(). The stand-in renderer builders hand playback to
// android.media.MediaPlayer, which picks the audio output itself, so no instance is ever made here.
package com.google.android.exoplayer.audio;

/**
 * What the audio output can play. XOPlayer keeps the last value it was told about and passes it to
 * the DASH and HLS renderer builders (null when it was never told).
 */
public final class AudioCapabilities {
}
