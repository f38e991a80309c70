/*
 * Defines an inline banner ad that holds a game ad callback and receives lifecycle notifications
 * per pod ID, from fetch start through display, failure with a reason, clicks and closing.
 */
package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.nativeads.GameAdCallback;

public interface O7InlineBanner extends O7Ad {

    void setGameAdCallback(GameAdCallback gameAdCallback);
    GameAdCallback getGameAdCallback();

    void startFetchInlineBanner(String podId);

    void inlineBannerShow(String podId);

    void inlineBannerShowFailed(String podId, String reason);

    void inlineBannerClosed(String podId);

    void inlineBannerClicked(String podId);

    void inlineBannerDisappeared(String podId);
}
