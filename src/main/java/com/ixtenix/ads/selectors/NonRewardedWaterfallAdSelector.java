/*
 * Interstitial waterfall with a fixed 15-second default wait per adapter, whatever the config
 * holds.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class NonRewardedWaterfallAdSelector extends WaterfallAdSelector<InterstitialConfig> {

    /**
     * The grid sets no interstitial load timeout but a provider's own ("aRT").
     */
    static final long DEFAULT_TIMEOUT_SECONDS = 15;

    public NonRewardedWaterfallAdSelector(Handler handler, Context context, AgeGateInfo ageGateInfo,
            BaseEventHandler baseEventHandler) {
        super(O7AdType.INTERSTITIAL, handler, context, ageGateInfo, baseEventHandler);
    }

    @Override
    protected long getTimeout(InterstitialConfig configuration) {
        // An override of 0, or none, falls back to this 15; an override of 30 replaces it, as
        // selectAd decides.
        return DEFAULT_TIMEOUT_SECONDS;
    }
}
