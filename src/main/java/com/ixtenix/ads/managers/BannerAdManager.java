/*
 * Banner manager that takes its waterfall from the banner config's adProviderPriority list and
 * remembers the adapter it last showed so hide can reach it. When an ad is loaded, show displays
 * it in the given container. When nothing is loaded, show starts a fetch and displays nothing, so
 * callers call show again once isLoaded turns true.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;
import android.widget.FrameLayout;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

public class BannerAdManager extends CommonAdManager<BannerConfig> implements O7BannerAd {

    private int mPosition;
    private BaseAdapter mShownBanner;

    public BannerAdManager(Activity activity, ConfigurationParser configurationParser,
            AdSelector<BannerConfig> adSelector, AdProvidersRegistry adProvidersRegistry, Handler uiHandler,
            Handler backgroundHandler, DeviceSizeProvider deviceSizeProvider,
            BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler,
                backgroundHandler, O7AdType.BANNER, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    public List<String> getGridProviderList() {
        return getManagerConfig().adProviderPriority;
    }

    @Override
    public Class<BannerConfig> getManagerConfigClass() {
        return BannerConfig.class;
    }

    @Override
    public void setBannerPosition(int position, Activity activity) {
        mPosition = position;
    }

    /**
     * Shows the loaded banner in the container, or starts a fetch when none is loaded.
     */
    @Override
    public void show(Activity activity, FrameLayout container) {
        if (isLoaded()) {
            // Only a BannerAdapter gets the container, and it gets it before showLoadedAd calls
            // show on the adapter.
            if (getLoadedAdapter() instanceof BannerAdapter) {
                ((BannerAdapter) getLoadedAdapter()).setContainer(container);
            }
            // showLoadedAd empties the loaded slot, so this field is the only handle hide keeps on
            // the banner now on screen.
            mShownBanner = showLoadedAd(activity);
        } else {
            fetch(activity);
        }
    }

    @Override
    public void hide() {
        // Clearing the field below makes a second hide do nothing.
        if (mShownBanner != null) {
            mShownBanner.hide();
            mShownBanner = null;
        }
    }
}
