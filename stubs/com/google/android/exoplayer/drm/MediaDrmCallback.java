// Stand-in for ExoPlayer v1's drm.MediaDrmCallback, which no registry serves. Written from its callers in the app
// (XOPlayer passes one to the SmoothStreaming renderer builder; tvchannels.SmoothStreamingTestMediaDrmCallback
// implements it): the two requests a DRM session sends to its servers.
package com.google.android.exoplayer.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;

import java.io.IOException;
import java.util.UUID;

/**
 * Carries a DRM scheme's provisioning and key requests to their servers and returns the answers.
 */
@TargetApi(18)
public interface MediaDrmCallback {

    /** Sends a provisioning request and returns the server's answer. */
    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;

    /** Sends a key (licence) request and returns the server's answer. */
    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException;
}
