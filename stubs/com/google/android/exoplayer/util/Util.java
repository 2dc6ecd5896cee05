// Stand-in for ExoPlayer v1's util.Util, which no registry serves. Written from its callers in the app (XOPlayer):
// SDK_INT and getUserAgent(Context, String).
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Small helpers for the players.
 */
public final class Util {

    /** The API level of the device. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /**
     * The HTTP user agent for media requests: the application name and the app's version name,
     * then the Android release, e.g. "Player/1.0 (Android 15)".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
