/*
 * Start and completion of news video playback; completion reports the percentage played.
 */
package com.ixtenix.promo.news;

public interface OnNewsVideoController {

    void onVideoStarted();

    /**
     * @param percent played part of the video, 0-100
     */
    void onVideoCompleted(float percent);
}
