// Stand-in for ExoPlayer v1's audio.AudioCapabilitiesReceiver, which no registry serves. Written from its callers in
// the app (XOPlayer): only the nested Listener is used; no receiver is ever made or registered.
package com.google.android.exoplayer.audio;

/**
 * Reports changes of the audio output's capabilities to a Listener.
 */
public final class AudioCapabilitiesReceiver {

    /** Told of new audio capabilities. */
    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
