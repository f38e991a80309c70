/*
 * The ad manager implements this to follow one shown ad from its show to its close.
 */
package com.ixtenix.ads.adapters;

import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;

/**
 * Told when a shown ad opens, fails, is clicked or closes, and when it pauses the app softly.
 */
public interface AdOpenCloseCallback {

    void onAdShown(O7AdapterInfo adapterInfo);

    void onAdShownFail(O7AdType adType);

    /**
     * isReward tells whether the close came with a reward.
     */
    void onAdClosed(O7AdapterInfo adapterInfo, boolean isReward);

    void onAdClicked(O7AdapterInfo adapterInfo);

    /**
     * softPause and softResume pair up around an ad that covers the app without stopping it.
     */
    void softPause(O7AdInfo o7AdInfo);

    void softResume(O7AdInfo o7AdInfo);
}
