// Stand-in for ExoPlayer v1's drm.UnsupportedDrmException, which no registry serves. Written from its callers in the
// app (XOPlayer.ExoInnerFace.onError): the public reason and REASON_UNSUPPORTED_SCHEME.
package com.google.android.exoplayer.drm;

/**
 * Thrown or reported when protected content cannot be played on this device.
 */
public final class UnsupportedDrmException extends Exception {

    /** The device does not support the content's DRM scheme. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    /** Why the content cannot be played, e.g. REASON_UNSUPPORTED_SCHEME. */
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
