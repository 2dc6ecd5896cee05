// Stand-in for the ExoPlayer v1 demo app's ExtractorRendererBuilder (com.google.android.exoplayer.demo.player),
// which no registry serves. Written from its caller in the app (XOPlayer): the constructor.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

/**
 * Plays a plain media file (local or over HTTP) through MediaPlayer.
 */
public class ExtractorRendererBuilder extends UriRendererBuilder {

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        super(context, userAgent, uri);
    }
}
