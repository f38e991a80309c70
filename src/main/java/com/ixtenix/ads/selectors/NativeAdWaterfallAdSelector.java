/*
 * Native waterfall with a fixed default wait for each adapter.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class NativeAdWaterfallAdSelector extends WaterfallAdSelector<NativeAdsConfig> {

    /**
     * The grid sets no native ad load timeout but a provider's own ("aRT").
     */
    static final long DEFAULT_TIMEOUT_SECONDS = 15;

    public NativeAdWaterfallAdSelector(Handler handler, Context context, AgeGateInfo ageGateInfo,
            BaseEventHandler baseEventHandler) {
        super(O7AdType.NATIVE_AD, handler, context, ageGateInfo, baseEventHandler);
    }

    @Override
    protected long getTimeout(NativeAdsConfig configuration) {
        // The config is ignored: an adapter without a positive override waits 15 seconds, while
        // one with an override of 5 waits 5.
        return DEFAULT_TIMEOUT_SECONDS;
    }
}
