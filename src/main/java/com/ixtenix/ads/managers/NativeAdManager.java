/*
 * Native ad manager whose waterfall comes from the native config's nativeAdProviders list; show
 * displays only an ad that is already loaded. Unlike the banner manager, show on an empty slot
 * starts no fetch. showLoadedAd then only logs a warning, so callers check isLoaded or call fetch
 * themselves.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7NativeAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

public class NativeAdManager extends CommonAdManager<NativeAdsConfig> implements O7NativeAd {

    public NativeAdManager(Activity activity, ConfigurationParser configurationParser,
            AdSelector<NativeAdsConfig> adSelector, AdProvidersRegistry adProvidersRegistry, Handler uiHandler,
            Handler backgroundHandler, DeviceSizeProvider deviceSizeProvider,
            BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler,
                backgroundHandler, O7AdType.NATIVE_AD, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    public List<String> getGridProviderList() {
        return getManagerConfig().nativeAdProviders;
    }

    @Override
    public Class<NativeAdsConfig> getManagerConfigClass() {
        return NativeAdsConfig.class;
    }

    @Override
    public void show(Activity activity) {
        // The returned adapter is not kept; later events arrive through the callbacks that
        // CommonAdManager passes on.
        showLoadedAd(activity);
    }
}
