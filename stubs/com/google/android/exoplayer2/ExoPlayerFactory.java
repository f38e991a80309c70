/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer 2.9-2.11, not served here): only the
 * members that NewsVideoView calls. Playback hands on to the platform android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer(context);
    }
}
