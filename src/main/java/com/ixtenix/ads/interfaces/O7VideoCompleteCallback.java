/*
 * Holds one process-wide callback in a static field; the setter replaces any earlier one, and the
 * getter returns null until one is set.
 */
package com.ixtenix.ads.interfaces;

/**
 * The game's sink for completed rewarded videos; one is held for the whole process.
 */
public abstract class O7VideoCompleteCallback {

    private static O7VideoCompleteCallback sVideoCompleteCallback;

    public static O7VideoCompleteCallback getVideoCompleteCallback() {
        return sVideoCompleteCallback;
    }

    public static void setVideoCompleteCallback(O7VideoCompleteCallback callback) {
        sVideoCompleteCallback = callback;
    }

    public abstract void onVideoCompleted(O7AdapterInfo adapterInfo);
}
