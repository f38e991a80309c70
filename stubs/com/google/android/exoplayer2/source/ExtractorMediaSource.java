/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer 2.9-2.11, not served here): only the
 * members that NewsVideoView calls. Playback hands on to the platform android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public static class Factory {

        /**
         * This stub ignores the data source factory, and MediaPlayer reads the URI itself.
         */
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        /**
         * This stub ignores the extractors factory, unlike ExoPlayer, which uses it to choose
         * container parsers.
         */
        public Factory setExtractorsFactory(DefaultExtractorsFactory extractorsFactory) {
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
