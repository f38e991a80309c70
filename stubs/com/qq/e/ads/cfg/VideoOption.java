package com.qq.e.ads.cfg;

/** Stand-in for the GDT ad SDK (com.qq.e): video options of a native ad (the stand-in plays none). */
public class VideoOption {
    private VideoOption() {
    }

    /** When a video may play by itself. */
    public static final class AutoPlayPolicy {
        public static final int WIFI = 0;
    }

    public static final class Builder {
        /**
         * This stub ignores both settings; build returns an empty option.
         */
        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
