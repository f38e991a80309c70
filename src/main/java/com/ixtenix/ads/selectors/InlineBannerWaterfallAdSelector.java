/*
 * Waterfall selector for inline game ad banners; the constructor fixes the ad type to
 * GAME_AD_INLINE_BANNER and passes everything else to WaterfallAdSelector.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

/**
 * InlineBannerWaterfallAdSelector
 * <p>
 * InlineBannerWaterfallAdSelector override WaterfallAdSelector to get custom banner load timeout
 * from the configuration.
 */
public class InlineBannerWaterfallAdSelector extends WaterfallAdSelector<InlineBannerConfig> {

    public InlineBannerWaterfallAdSelector(Handler handler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler baseEventHandler) {
        super(O7AdType.GAME_AD_INLINE_BANNER, handler, context, ageGateInfo, baseEventHandler);
    }

    /**
     * Returns bannerLoadTimeSecond from the config's ad section, widened to long; a null
     * configuration or ad section throws.
     */
    @Override
    protected long getTimeout(InlineBannerConfig configuration) {
        return configuration.ad.bannerLoadTimeSecond;
    }
}
