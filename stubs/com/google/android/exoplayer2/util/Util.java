/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer 2.9-2.11, not served here): only the
 * members that NewsVideoView calls. Playback hands on to the platform android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    public static String getUserAgent(Context context, String applicationName) {
        // Unlike ExoPlayer's Util, this stub leaves out the app version name and the ExoPlayerLib
        // suffix.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
