/*
 * Static facade that sets up and exposes the ad system, with a fixed call order: registerProviders
 * files each adapter by ad type and name into a registry that lives for the whole process, then
 * init builds a single ManagerRegistry from that registry, the age-gate info, the configuration
 * parser, the device-size provider and the ad summary handler. Most getters and setters then go
 * through that manager and throw through junit Assert if init has not yet run. onResume and
 * onPause forward to both the manager and the provider registry, and onPause also saves the ad
 * summary data.
 */
package com.ixtenix.ads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.ixtenix.ads.adapters.AdapterList;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7InlineBanner;
import com.ixtenix.ads.interfaces.O7NativeAd;
import com.ixtenix.ads.managers.InterstitialFetchManager;
import com.ixtenix.ads.managers.ManagerRegistry;
import com.ixtenix.ads.summary.AdSummaryEventFileHandler;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.ads.utils.s2s.DeviceSizeProviderImpl;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Entry to external thirdparty ads.
 */
public class O7Ads {

    // ------------------------- Static fields -------------------- //

    private static final String TAG = Logger.createTag(O7Ads.class);

    /*
     * Ads Manager
     */
    private static ManagerRegistry mManager;

    /**
     * Kept here as well as in the manager so that isDebugMode and isTestMode answer even before
     * init has created mManager.
     */
    private static boolean mIsDebugMode;
    private static boolean mIsTestMode;

    /**
     * Created once in the static block and never replaced, so adapters registered before init stay
     * in the same registry object that init hands to ManagerRegistry.
     */
    private static final AdProvidersRegistry mAdProvidersRegistry;
    /**
     * Set only by init, and stays true for the life of the process, so init builds its components
     * once.
     */
    private static boolean mIsInitialized;
    private static boolean mIsProvidersRegistered;

    private final static AdSummaryEventHandler mAdSummaryEventHandler;

    static {
        mAdProvidersRegistry = new AdProvidersRegistry();
        mAdSummaryEventHandler = new AdSummaryEventFileHandler();
    }

    /**
     * Only the first call takes effect: a later call returns early even with a different set, so
     * no adapters can be added after that.
     */
    public static synchronized void registerProviders(Set<BaseAdapter> adapters) {
        if (mIsProvidersRegistered) {
            Logger.debug(TAG, "Ad providers are already registered. Ignoring this call...");
            return;
        }

        Assert.assertFalse("This method must be called before the call to 'init()'", mIsInitialized);

        for (BaseAdapter adapter : adapters) {
            // Adapters are grouped per ad type and keyed by name, so two adapters with the same
            // type and name leave only the one that comes later in the set's iteration order.
            Map<String, BaseAdapter> adProviderMap = mAdProvidersRegistry.getAdProvidersMap(adapter.getAdType());
            adProviderMap.put(adapter.getName(), adapter); // Put it inside the map based on adapter's name.
            Logger.debug(TAG, "Registering provider: %s", adapter);
        }

        mIsProvidersRegistered = true;
    }

    public static Set<BaseAdapter> getAdapters(Context context) {
        return AdapterList.getAdapters(context);
    }

    public static O7AdInfo getO7AdInfo() {
        return mAdProvidersRegistry.getO7AdInfo();
    }

    /**
     * junit Assert throws AssertionFailedError when mManager is null, so this and the other
     * age-gate accessors fail loudly before init.
     */
    public static void setAdTrackingEnabledStatus(boolean isAdTrackingEnabled) {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        mManager.getAgeGateInfo().setAdTrackingEnabledStatus(isAdTrackingEnabled);
    }

    public static boolean getAdTrackingEnabledStatus() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return mManager.getAgeGateInfo().getAdTrackingEnabledStatus();
    }

    /**
     * Age Gate.
     */
    public static void setAgeGateState(AgeGateState ageGateState, int yearOfBirth) {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        mManager.getAgeGateInfo().setAgeGateState(ageGateState, yearOfBirth);
    }

    public static int getAgeGateUserGender() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return mManager.getAgeGateInfo().getAgeGateUserGender().getValue();
    }

    /**
     * Unlike the other accessors, this logs and returns false before init, so a caller that checks
     * too early treats the age gate as not passed instead of crashing.
     */
    public static boolean isAgeGatePassed() {
        if(mManager == null) {
            Logger.error(TAG, "Must call O7Ads.init()", new Exception());
            return false;
        }
        return mManager.getAgeGateInfo().canPassAge();
    }

    /**
     * Initializers.
     */
    public static synchronized void init(Activity activity,
                                         O7EventLogger eventLogger,
                                         @Nullable GridManager gridManager) {
        if (!mIsProvidersRegistered) {
            throw new IllegalStateException("Before calling this method, providers/adapters must be " +
                    "registered by calling 'registerProviders()' method");
        }

        // Only the first call builds the components; later calls ignore their activity and logger
        // and only re-attach the grid manager.
        if (!mIsInitialized) {
            // The summary handler is set up before ManagerRegistry receives it, so the manager
            // gets a handler that already has its tracker and context.
            mAdSummaryEventHandler.init(eventLogger.getBQTracker(), activity.getApplicationContext());

            // Age-gate info is built from the same O7AdInfo that the provider registry exposes
            // through getO7AdInfo.
            AgeGateInfo ageGateInfo = new AgeGateInfo(mAdProvidersRegistry.getO7AdInfo(), activity.getApplicationContext());

            ConfigurationParser configurationParser = new ConfigurationParser(activity.getApplicationContext());

            DeviceSizeProvider deviceSizeProvider = new DeviceSizeProviderImpl(activity.getApplicationContext());

            // The activity itself goes to ManagerRegistry, while every helper above gets only the
            // application context.
            mManager = new ManagerRegistry(activity, configurationParser, mAdProvidersRegistry,
                    deviceSizeProvider, eventLogger, ageGateInfo, mAdSummaryEventHandler);
            mIsInitialized = true;
        }

        // The grid manager is optional; when given, it gets the ManagerRegistry as its
        // callback so the grid can reach the ad providers (a relaunched game brings a new one).
        if (gridManager != null) {
            gridManager.setAdProvidersCallback(mManager);
        }
    }

    public static void onResume(Activity activity) {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        if (mManager != null) {
            mManager.onResume(activity);
        }
        // The provider registry is notified after the manager on resume, and likewise on pause.
        mAdProvidersRegistry.onResume(activity);
    }

    public static void onPause(Activity activity) {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        if (mManager != null) {
            mManager.onPause(activity);
        }
        mAdProvidersRegistry.onPause(activity);

        // Summary data is written on each pause.
        mAdSummaryEventHandler.saveAdSummaryData();
    }

    public static O7BannerAd getBanners() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        // The cast assumes the manager registered for BANNER implements O7BannerAd; if it does
        // not, the call throws ClassCastException, and the same holds for the getters below.
        return (O7BannerAd) mManager.getAdManager(O7AdType.BANNER);
    }

    public static O7FullpageAd getInterstitials() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return (O7FullpageAd) mManager.getAdManager(O7AdType.INTERSTITIAL);
    }

    public static O7FullpageAd getRewardedVideos() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return (O7FullpageAd) mManager.getAdManager(O7AdType.REWARDED);
    }

    public static O7NativeAd getNativeAds() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return (O7NativeAd) mManager.getAdManager(O7AdType.NATIVE_AD);
    }

    public static O7InlineBanner getInlineBanner() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return (O7InlineBanner) mManager.getAdManager(O7AdType.GAME_AD_INLINE_BANNER);
    }

    public static InterstitialFetchManager getInterstitialFetchManager() {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        return mManager.getInterstitialFetchManager();
    }

    /**
     * This allows you to activate or deactivate debug mode.
     */
    public static void setDebugMode(boolean isDebug) {
        // Before init this only stores the flag; after init it also reaches the existing manager.
        if (mManager != null) {
            mManager.setDebugMode(isDebug);
        }
        mIsDebugMode = isDebug;
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

    public static void setTestMode(boolean isTestMode) {
        mIsTestMode = isTestMode;
        if (mManager != null) {
            mManager.setTestMode(isTestMode);
        }
    }

    public static boolean isTestMode() {
        return mIsTestMode;
    }

    public static void setupAdProviders(String adProviderPriority, boolean shouldReset) {
        Assert.assertNotNull("Must call O7Ads.init()", mManager);
        // The priority string and reset flag go unchanged to the manager, which parses them.
        mManager.setupAdProviders(adProviderPriority, shouldReset);
    }
}
