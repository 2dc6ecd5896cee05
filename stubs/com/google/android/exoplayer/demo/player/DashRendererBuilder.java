// Stand-in for the ExoPlayer v1 demo app's DashRendererBuilder (com.google.android.exoplayer.demo.player), which no
// registry serves. Written from its caller in the app (XOPlayer): the constructor.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * Plays a DASH manifest URL through MediaPlayer. MediaPlayer handles DRM and the audio output
 * itself, so the DRM callback and the audio capabilities are not used.
 */
public class DashRendererBuilder extends UriRendererBuilder {

    public DashRendererBuilder(Context context, String userAgent, String url, MediaDrmCallback drmCallback,
            AudioCapabilities audioCapabilities) {
        super(context, userAgent, Uri.parse(url));
    }
}
