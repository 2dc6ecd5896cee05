// Stand-in for the ExoPlayer v1 demo app's HlsRendererBuilder (com.google.android.exoplayer.demo.player), which no
// registry serves. Written from its caller in the app (XOPlayer): the constructor.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.audio.AudioCapabilities;

/**
 * Plays an HLS playlist URL through MediaPlayer. MediaPlayer picks the audio output itself, so the
 * audio capabilities are not used.
 */
public class HlsRendererBuilder extends UriRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url, AudioCapabilities audioCapabilities) {
        super(context, userAgent, Uri.parse(url));
    }
}
