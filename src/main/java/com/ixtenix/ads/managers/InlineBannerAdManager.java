/*
 * Connects the game's inline banner calls to one InlineBannerAdapter chosen from the configured
 * and registered providers. setupProviders posts one task per provider to the UI handler. Each
 * task sets up an adapter that is not set up yet with the activity and the stored game callback,
 * keeps it in mAdapter, and gives it the event handler and the configured retry time. The show,
 * fetch, click, close, disappear and show-failed calls are forwarded to mAdapter and do nothing
 * while it is still null, so calls made before those UI tasks run have no effect.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.InlineBannerAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7InlineBanner;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.util.Logger;

import java.util.List;

public class InlineBannerAdManager extends CommonAdManager<InlineBannerConfig> implements O7InlineBanner {
    public static final String TAG = Logger.createTag(InlineBannerAdManager.class);
    private InlineBannerAdapter mAdapter;
    private Activity activity;
    private GameAdCallback callback;
    private InlineBannerEventHandler eventHandler;

    public InlineBannerAdManager(final Activity activity, final ConfigurationParser adManagerConfigParser, final AdSelector adSelector, final AdProvidersRegistry registry, final Handler uiHandler, final Handler backgroundHandler, final DeviceSizeProvider deviceSizeProvider, final BaseEventHandler eventHandler, final AdSummaryEventHandler summaryEventHandler) {
        super(activity, adManagerConfigParser, adSelector, registry, uiHandler, backgroundHandler, O7AdType.GAME_AD_INLINE_BANNER, deviceSizeProvider, eventHandler, summaryEventHandler);
        // The event handler passed in must be an InlineBannerEventHandler, or this cast throws
        // ClassCastException.
        this.eventHandler = (InlineBannerEventHandler) eventHandler;
        this.activity = activity;
    }

    @Override
    public List<String> getGridProviderList() {
        return getManagerConfig().inlineBannerAdProviderList;
    }

    @Override
    public Class<InlineBannerConfig> getManagerConfigClass() {
        return InlineBannerConfig.class;
    }

    @Override
    protected void setupProviders() {
        if (Logger.isDebugEnabled()) {
            Logger.verbose(TAG, "InlineBannerAdManager: setupProviders, List size: %s", getGridAndRegisteredProviders().size());
        }
        for (final BaseAdapter adapter : getGridAndRegisteredProviders()) {
            // Setup runs on the UI thread, so mAdapter is assigned after this method returns
            // rather than during it.
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The isSetupDone check keeps an adapter from being set up twice when
                    // setupProviders runs again.
                    if (!adapter.isSetupDone()) {
                        if (adapter instanceof InlineBannerAdapter) {
                            ((InlineBannerAdapter) adapter).setup(getActivity(), callback);
                            // If several InlineBannerAdapter instances are set up, mAdapter ends
                            // up holding the one whose task ran last.
                            mAdapter = (InlineBannerAdapter) adapter;
                            mAdapter.setEventHandler(eventHandler);
                            // The retry time comes from ad.bannerLoadTimeSecond in the manager
                            // config.
                            mAdapter.setRetryTime(getManagerConfig().ad.bannerLoadTimeSecond);
                            adapter.markSetupDone();
                        } else {
                            // The warning is logged once for each adapter that is not an inline
                            // banner adapter and is not yet set up.
                            Logger.warning(TAG, "Registered some ad providers but no InlineBanner provider was registered");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setGameAdCallback(GameAdCallback callback) {
        // Storing the callback first means adapters that setupProviders sets up later also receive
        // it.
        this.callback = callback;
        // an adapter already set up answers through the callback the game sets now
        if (mAdapter != null) {
            mAdapter.setup(getActivity(), callback);
        }
    }

    @Override
    public GameAdCallback getGameAdCallback() {
        return callback;
    }

    @Override
    public void inlineBannerShowFailed(String msg, String placementId) {
        if (mAdapter != null) {
            mAdapter.showFail(msg, placementId);
        }
    }

    @Override
    public void startFetchInlineBanner(String placementId) {
        if (mAdapter != null) {
            // Forwarded calls pass the activity given to the constructor, not getActivity().
            mAdapter.fetch(activity, placementId);
        }
    }

    @Override
    public void inlineBannerShow(String placementId) {
        if (mAdapter != null) {
            mAdapter.show(activity, placementId);
        }
    }

    @Override
    public void inlineBannerClicked(String placementId) {
        if (mAdapter != null) {
            mAdapter.click(activity, placementId);
        }
    }

    @Override
    public void inlineBannerClosed(String placementId) {
        if (mAdapter != null) {
            mAdapter.close(activity, placementId, false);
        }
    }

    @Override
    public void inlineBannerDisappeared(String placementId) {
        if (mAdapter != null) {
            mAdapter.disappear(activity, placementId);
        }
    }
}
