/*
 * Both DRM request types go through one POST helper and differ only in the Content-Type they send.
 * The helper writes the request bytes, rejects any non-2xx status, and then reads the whole
 * response into memory. It disconnects before returning or throwing.
 */
package com.prirotra.gloo.tvchannels;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * DRM callback for Smooth Streaming channels: each provisioning or key request is POSTed to the
 * URL the request names, and the response body is the answer. Key requests carry an XML licence
 * challenge.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SmoothStreamingTestMediaDrmCallback implements MediaDrmCallback {

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        return post(request.getDefaultUrl(), request.getData(), "application/octet-stream");
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        return post(request.getDefaultUrl(), request.getData(), "text/xml");
    }

    private static byte[] post(String url, byte[] data, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends the exact Content-Length up front rather than buffering the
            // body.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // Integer division groups codes by hundreds: 204/100 is 2 and passes, while 302 or 404
            // give 3 or 4 and throw.
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("DRM server " + url + " answered " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Only the n bytes actually read are copied each pass, so a short final read of 100
            // bytes adds just those 100.
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            // Runs on success and on any thrown IOException.
            conn.disconnect();
        }
    }
}
