/*
 * Waterfall selector for rewarded clips; it fixes the ad type to REWARDED and takes its load
 * timeout from the clip configuration.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class RewardedWaterfallAdSelector extends WaterfallAdSelector<ClipConfig> {

    public RewardedWaterfallAdSelector(Handler handler, Context context, AgeGateInfo ageGateInfo,
                                       BaseEventHandler baseEventHandler) {
        super(O7AdType.REWARDED, handler, context, ageGateInfo, baseEventHandler);

    }

    /**
     * Reads rewardedClipLoadTimeoutSeconds from the configuration's ad section, widened to long; a
     * null configuration or ad section throws.
     */
    @Override
    protected long getTimeout(ClipConfig configuration) {
        return configuration.ad.rewardedClipLoadTimeoutSeconds;
    }
}
