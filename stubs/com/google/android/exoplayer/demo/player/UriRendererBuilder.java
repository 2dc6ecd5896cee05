// Part of the stand-in for the ExoPlayer v1 demo app's renderer builders (com.google.android.exoplayer.demo.player),
// which no registry serves: what the Dash, Hls, Extractor and SmoothStreaming builders share.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands one content Uri to MediaPlayer, fetched with the given HTTP user agent. MediaPlayer finds
 * the format (DASH, HLS, Smooth Streaming or a plain file) itself.
 */
abstract class UriRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    UriRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent);
        mediaPlayer.setDataSource(context, uri, headers);
    }
}
