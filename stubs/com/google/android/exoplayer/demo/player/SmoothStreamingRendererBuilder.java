// Stand-in for the ExoPlayer v1 demo app's SmoothStreamingRendererBuilder (com.google.android.exoplayer.demo.player),
// which no registry serves. Written from its caller in the app (XOPlayer): the constructor.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * Plays a Smooth Streaming manifest URL through MediaPlayer. MediaPlayer handles DRM itself, so
 * the DRM callback is not used.
 */
public class SmoothStreamingRendererBuilder extends UriRendererBuilder {

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
            MediaDrmCallback drmCallback) {
        super(context, userAgent, Uri.parse(url));
    }
}
