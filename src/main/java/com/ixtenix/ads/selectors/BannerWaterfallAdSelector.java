/*
 * Banner waterfall whose default wait per adapter comes from the banner config rather than from a
 * constant.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class BannerWaterfallAdSelector extends WaterfallAdSelector<BannerConfig> {

    public BannerWaterfallAdSelector(Handler handler, Context context, AgeGateInfo ageGateInfo,
            BaseEventHandler baseEventHandler) {
        super(O7AdType.BANNER, handler, context, ageGateInfo, baseEventHandler);
    }

    @Override
    protected long getTimeout(BannerConfig configuration) {
        // The config's ad.bannerLoadTimeSecond is used only when the adapter has no positive
        // timeout override; with an override of 8, the wait is 8 seconds whatever the config says.
        return configuration.ad.bannerLoadTimeSecond;
    }
}
