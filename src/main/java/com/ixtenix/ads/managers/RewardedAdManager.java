/*
 * Rewarded video manager whose waterfall comes from the clip config's videoAdProviders list under
 * the REWARDED ad type. show uses up the loaded ad. When none is loaded, show only logs a warning
 * and starts no fetch.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

public class RewardedAdManager extends CommonAdManager<ClipConfig> implements O7FullpageAd {

    public RewardedAdManager(Activity activity, ConfigurationParser configurationParser,
            AdSelector<ClipConfig> adSelector, AdProvidersRegistry adProvidersRegistry, Handler uiHandler,
            Handler backgroundHandler, DeviceSizeProvider deviceSizeProvider,
            BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler,
                backgroundHandler, O7AdType.REWARDED, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    public List<String> getGridProviderList() {
        return getManagerConfig().videoAdProviders;
    }

    @Override
    public Class<ClipConfig> getManagerConfigClass() {
        return ClipConfig.class;
    }

    @Override
    public void show(Activity activity) {
        // The adapter's close report carries an isReward flag, which CommonAdManager passes
        // unchanged to the internal callback.
        showLoadedAd(activity);
    }
}
