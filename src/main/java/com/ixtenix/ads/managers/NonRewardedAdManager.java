/*
 * Interstitial manager that reads its waterfall from the interstitial config's fullPageAdProviders
 * list and works under the INTERSTITIAL ad type for logs and registry lookups. show displays the
 * loaded ad once and empties the slot. With nothing loaded it only logs a warning and starts no
 * fetch, so a new fetch is needed before each further show.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

public class NonRewardedAdManager extends CommonAdManager<InterstitialConfig> implements O7FullpageAd {

    public NonRewardedAdManager(Activity activity, ConfigurationParser configurationParser,
            AdSelector<InterstitialConfig> adSelector, AdProvidersRegistry adProvidersRegistry, Handler uiHandler,
            Handler backgroundHandler, DeviceSizeProvider deviceSizeProvider,
            BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler,
                backgroundHandler, O7AdType.INTERSTITIAL, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    public List<String> getGridProviderList() {
        return getManagerConfig().fullPageAdProviders;
    }

    @Override
    public Class<InterstitialConfig> getManagerConfigClass() {
        return InterstitialConfig.class;
    }

    @Override
    public void show(Activity activity) {
        // Close and click reports reach the internal callback through CommonAdManager's forwarding
        // methods.
        showLoadedAd(activity);
    }
}
