/*
 * Builds one ad manager for each of five ad types (banner, interstitial, rewarded, native, inline
 * banner) and keeps them in a map keyed by ad type. Each manager is paired with its own event
 * handler and waterfall selector, and all of them share one UI handler. Lifecycle calls and the
 * debug and test flags are passed on to every registered manager. When the grid calls
 * setupAdProviders, each manager sets up its providers. The interstitial fetch manager is then
 * initialized and attached to the interstitial manager as its internal callback.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.SoomlaManager;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.events.BannerEventHandler;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.events.NativeEventHandler;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.events.RewardedEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.selectors.BannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.InlineBannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.NativeAdWaterfallAdSelector;
import com.ixtenix.ads.selectors.NonRewardedWaterfallAdSelector;
import com.ixtenix.ads.selectors.RewardedWaterfallAdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ManagerRegistry implements GridManager.AdProvidersCallback {
    private static final String TAG = Logger.createTag(ManagerRegistry.class);
    /**
     * Holds exactly the five types put in the constructor. HashMap gives no fixed iteration order,
     * so the loops below reach the managers in no set sequence.
     */
    private final Map<O7AdType, CommonAdManager> mManagerRegistry = new HashMap<>();
    private AgeGateInfo mAgeGateInfo;
    /**
     * Built in the constructor but only initialized inside setupAdProviders, so it is not ready
     * for use until the grid callback has run.
     */
    private InterstitialFetchManager mInterstitialFetchManager;

    public ManagerRegistry(Activity activity, ConfigurationParser configurationParser,
                           AdProvidersRegistry adProvidersMap, DeviceSizeProvider deviceSizeProvider,
                           O7EventLogger eventLogger, AgeGateInfo ageGateInfo,
                           AdSummaryEventHandler adSummaryEventHandler) {
        // A single UI handler is shared by every selector and manager. Each manager also gets its
        // own handler from createHandler, keyed by its class.
        Handler uiHandler = HandlerFactory.createUiHandler();
        mAgeGateInfo = ageGateInfo;

        // Created up front, before setupAdProviders() initializes it
        mInterstitialFetchManager = new InterstitialFetchManager(configurationParser
                .getConfig(InterstitialConfig.class), activity);

        // Each event handler goes to both the selector and the manager of the same ad type, so
        // events from both parts of that ad type reach one handler.
        BaseEventHandler nonRewardedEventHandler =
                new NonRewardedEventHandler(eventLogger);
        BaseEventHandler rewardedEventHandler =
                new RewardedEventHandler(eventLogger);
        BaseEventHandler bannerEventHandler =
                new BannerEventHandler(eventLogger);
        BaseEventHandler nativeAdsEventHandler =
                new NativeEventHandler(eventLogger);
        BaseEventHandler inlineBannerEventHandler =
                new InlineBannerEventHandler(eventLogger);

        AdSelector<ClipConfig> rewardedAdSelector = new RewardedWaterfallAdSelector(
                uiHandler, activity, mAgeGateInfo, rewardedEventHandler);

        AdSelector<InterstitialConfig> nonRewardedWaterfallAdSelector = new NonRewardedWaterfallAdSelector(
                uiHandler, activity, mAgeGateInfo, nonRewardedEventHandler);

        AdSelector<BannerConfig> bannerWaterfallAdSelector = new BannerWaterfallAdSelector(
                uiHandler, activity, mAgeGateInfo, bannerEventHandler);

        AdSelector<NativeAdsConfig> nativeAdsWaterfallAdSelector = new NativeAdWaterfallAdSelector(
                uiHandler, activity, mAgeGateInfo, nativeAdsEventHandler);

        // Despite its name, this variable holds the inline banner selector. It is passed as the
        // selector argument to InlineBannerAdManager below.
        AdSelector<InlineBannerConfig> bannerInlineEventHandler = new InlineBannerWaterfallAdSelector(
                uiHandler, activity, mAgeGateInfo, inlineBannerEventHandler);

        CommonAdManager<InterstitialConfig> nonRewardedAds = new NonRewardedAdManager(activity,
                configurationParser, nonRewardedWaterfallAdSelector, adProvidersMap, uiHandler,
                HandlerFactory.createHandler(NonRewardedAdManager.class), deviceSizeProvider,
                nonRewardedEventHandler, adSummaryEventHandler);

        CommonAdManager<ClipConfig> rewardedAds = new RewardedAdManager(activity, configurationParser,
                rewardedAdSelector, adProvidersMap, uiHandler,
                HandlerFactory.createHandler(RewardedAdManager.class), deviceSizeProvider,
        rewardedEventHandler, adSummaryEventHandler);

        CommonAdManager<BannerConfig> bannerAds = new BannerAdManager(activity, configurationParser,
                bannerWaterfallAdSelector, adProvidersMap, uiHandler,
                HandlerFactory.createHandler(BannerAdManager.class), deviceSizeProvider,
                bannerEventHandler, adSummaryEventHandler);

        CommonAdManager<NativeAdsConfig> nativeAds = new NativeAdManager(activity, configurationParser,
                nativeAdsWaterfallAdSelector, adProvidersMap, uiHandler,
                HandlerFactory.createHandler(NativeAdManager.class), deviceSizeProvider,
                nativeAdsEventHandler, adSummaryEventHandler);

        CommonAdManager<InlineBannerConfig> inlineBannerAds = new InlineBannerAdManager(activity, configurationParser,
                bannerInlineEventHandler, adProvidersMap, uiHandler,
                HandlerFactory.createHandler(InlineBannerAdManager.class), deviceSizeProvider,
                inlineBannerEventHandler, adSummaryEventHandler);

        // The five keys are distinct, so no put replaces another entry. getAdManager depends on
        // exactly these keys.
        mManagerRegistry.put(O7AdType.BANNER,bannerAds);
        mManagerRegistry.put(O7AdType.INTERSTITIAL, nonRewardedAds);
        mManagerRegistry.put(O7AdType.REWARDED, rewardedAds);
        mManagerRegistry.put(O7AdType.NATIVE_AD, nativeAds);
        mManagerRegistry.put(O7AdType.GAME_AD_INLINE_BANNER, inlineBannerAds);
    }

    /**
     * Resumes every registered manager first and only then the fetch manager, which is not part of
     * the map.
     */
    public void onResume(Activity activity) {
        for (CommonAdManager v: mManagerRegistry.values()) {
            v.onResume(activity);
        }

        if (mInterstitialFetchManager != null) {
            mInterstitialFetchManager.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (CommonAdManager v: mManagerRegistry.values()) {
            v.onPause(activity);
        }

        if (mInterstitialFetchManager != null) {
            mInterstitialFetchManager.onPause(activity);
        }
    }

    /**
     * Reaches only the managers in the map; the fetch manager does not get this flag.
     */
    public void setDebugMode(boolean isDebugMode) {
        for (CommonAdManager v : mManagerRegistry.values()) {
            v.setDebugMode(isDebugMode);
        }
    }

    public void setTestMode(boolean isTestMode) {
        for (CommonAdManager v : mManagerRegistry.values()) {
            v.setTestMode(isTestMode);
        }
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    /**
     * Returns null for any O7AdType that was not registered in the constructor.
     */
    public CommonAdManager getAdManager(O7AdType type) {
        return mManagerRegistry.get(type);
    }

    @Override
    public void setupAdProviders(String adProviderPriority, boolean shouldReset) {
        Logger.debug(TAG, "Grid called setupAdProviders() callback");

        for (CommonAdManager v : mManagerRegistry.values()) {
            // Initialize Soomla if set in Grid
            if (v instanceof BannerAdManager) {
                // The cast holds because the BannerAdManager was built as a
                // CommonAdManager<BannerConfig>.
                SoomlaManager.initSoomlaIfSetInGrid(v.getActivity(), (BannerConfig)v.getManagerConfig());
            }

            v.setupAdProviders();

            if (v instanceof NonRewardedAdManager) {
                // Reads the interstitial config through the manager's parser at callback time, not
                // the config given to the fetch manager in the constructor.
                mInterstitialFetchManager.initialize(v.getConfigurationParser()
                        .getConfig(InterstitialConfig.class));
                // The callback is set on the manager found under the INTERSTITIAL key, looked up
                // again by key rather than through v, so interstitial events then reach the fetch
                // manager.
                mManagerRegistry.get(O7AdType.INTERSTITIAL).setInternalCallback(mInterstitialFetchManager);
            }
        }
    }

    /**
     * Always returns the instance made in the constructor, but callers before setupAdProviders
     * receive it uninitialized.
     */
    public InterstitialFetchManager getInterstitialFetchManager() {
        return mInterstitialFetchManager;
    }
}
