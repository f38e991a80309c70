/*
 * Shared base of the per-type managers. setupAdProviders turns the subclass's grid list into
 * configured adapters and posts their one-time setup to the UI handler. fetch posts a waterfall
 * run to the background handler, which stores the winning adapter in mLoadedAdapter. showLoadedAd
 * takes that adapter out and shows it with this manager as its open/close callback, and those
 * callbacks are passed on to the internal callback. The config, waterfall and loaded adapter are
 * volatile because the UI and background threads both read them.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.AdOpenCloseCallback;
import com.ixtenix.ads.adapters.AdapterList;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;
import com.ixtenix.ads.models.AdProviderGridDetails;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One ad type's manager: turns the grid's provider list into the waterfall of registered adapters,
 * runs it on the background handler on fetch and keeps the adapter that loaded until it is shown.
 */
public abstract class CommonAdManager<T extends BaseConfig> implements O7Ad, AdOpenCloseCallback {

    private static final String TAG = Logger.createTag(CommonAdManager.class);

    private Activity mActivity;
    private final ConfigurationParser mConfigurationParser;
    private final AdSelector<T> mAdSelector;
    private final AdProvidersRegistry mAdProvidersRegistry;
    private final Handler mUiHandler;
    private final Handler mBackgroundHandler;
    private final O7AdType mAdType;
    private final DeviceSizeProvider mDeviceSizeProvider;
    private final BaseEventHandler mEventHandler;
    private final AdSummaryEventHandler mAdSummaryEventHandler;

    private volatile T mManagerConfig;
    /**
     * Empty until setupAdProviders runs, so a fetch before that hands the selector an empty list.
     * It is replaced whole by setupAdProviders rather than edited.
     */
    private volatile List<BaseAdapter> mProviders = Collections.emptyList();
    /**
     * Set by the background waterfall, read by isLoaded from any thread and cleared by
     * showLoadedAd; non-null means an ad is waiting to be shown.
     */
    private volatile BaseAdapter mLoadedAdapter;
    /**
     * Receives every passed-on show, close, click and soft pause/resume event; while it is null
     * those events are dropped.
     */
    private AdOpenCloseCallback mInternalCallback;
    /**
     * Remembered so that adapters added by a later setupAdProviders get the current modes in
     * configure.
     */
    private boolean mIsDebugMode;
    private boolean mIsTestMode;

    public CommonAdManager(Activity activity, ConfigurationParser configurationParser,
                           AdSelector<T> adSelector, AdProvidersRegistry adProvidersRegistry,
                           Handler uiHandler, Handler backgroundHandler, O7AdType adType,
                           DeviceSizeProvider deviceSizeProvider, BaseEventHandler eventHandler,
                           AdSummaryEventHandler adSummaryEventHandler) {
        mActivity = activity;
        mConfigurationParser = configurationParser;
        mAdSelector = adSelector;
        mAdProvidersRegistry = adProvidersRegistry;
        mUiHandler = uiHandler;
        mBackgroundHandler = backgroundHandler;
        mAdType = adType;
        mDeviceSizeProvider = deviceSizeProvider;
        mEventHandler = eventHandler;
        mAdSummaryEventHandler = adSummaryEventHandler;
    }

    /**
     * The grid's entries for this ad type, "<backend id>:{json}" each, in waterfall order.
     */
    public abstract List<String> getGridProviderList();

    public abstract Class<T> getManagerConfigClass();

    /**
     * Sets up each adapter of the waterfall once, on the UI thread.
     */
    protected void setupProviders() {
        // Each adapter gets its own post, and the isSetupDone check means an adapter kept across
        // repeated setupAdProviders calls is set up once. getActivity is read when the post runs,
        // so it picks up any activity passed to onResume in between.
        for (final BaseAdapter adapter : getGridAndRegisteredProviders()) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!adapter.isSetupDone()) {
                        adapter.setup(getActivity());
                        adapter.markSetupDone();
                    }
                }
            });
        }
    }

    /**
     * Reads the config again and builds the waterfall from the grid entries whose adapter this
     * build registered (or, for S2S entries, can create).
     */
    public void setupAdProviders() {
        // Reads the config fresh instead of using getManagerConfig's cache, so a changed grid
        // takes effect; getGridProviderList below reads from this new config.
        mManagerConfig = mConfigurationParser.getConfig(getManagerConfigClass());
        Map<String, BaseAdapter> registered = mAdProvidersRegistry.getAdProvidersMap(mAdType);
        List<BaseAdapter> providers = new ArrayList<>();
        List<String> gridList = getGridProviderList();
        // A null grid list leaves the waterfall empty. i is the entry's position in the grid, not
        // in the waterfall: with three entries where the second has no adapter, the waterfall
        // holds two adapters with grid indexes 0 and 2.
        for (int i = 0; gridList != null && i < gridList.size(); i++) {
            AdProviderGridPayload payload = AdProviderGridPayload.getAdProviderGridPayload(gridList.get(i));
            if (payload == null) {
                Logger.warning(TAG, "%s: invalid grid provider entry %s", mAdType, gridList.get(i));
                continue;
            }
            AdProviderGridDetails.IntegrationData data = payload.details.integrationData;
            // An entry with sdkId uses the adapter this build registered under that id; an entry
            // without one gets a new S2S adapter built from providerId and templateName.
            BaseAdapter adapter = data.sdkId != null ? registered.get(data.sdkId)
                    : AdapterList.createS2SAdapter(mActivity, mUiHandler, mManagerConfig,
                    mDeviceSizeProvider, data.providerId, data.templateName, mAdType);
            if (adapter == null) {
                Logger.debug(TAG, "%s: provider %s is not in this build", mAdType, payload.providerBackendId);
                continue;
            }
            // contains uses equals, so when two entries resolve to the same registered adapter,
            // the first keeps its place and grid index and the later one is dropped.
            if (providers.contains(adapter)) {
                Logger.warning(TAG, "%s: provider %s is already in the waterfall", mAdType, payload.providerBackendId);
                continue;
            }
            configure(adapter, payload, i);
            providers.add(adapter);
        }
        // Published only after the local list is fully built, so a background fetch iterates
        // either the old waterfall or the complete new one.
        mProviders = providers;
        Logger.debug(TAG, "%s waterfall: %s", mAdType, providers);
        setupProviders();
    }

    /**
     * Copies grid data and shared services into the adapter; the six override setters run only
     * when the entry carries an override block.
     */
    private void configure(BaseAdapter adapter, AdProviderGridPayload payload, int gridIndex) {
        adapter.setGridIndex(gridIndex);
        adapter.setAdProviderBEIdentifier(payload.providerBackendId);
        adapter.setGridParams(payload.placement);
        AdProviderGridPayload.AdRequestTimeout overrides = payload.adRequestTimeoutOverride;
        if (overrides != null) {
            adapter.setTimeoutOverride(overrides.adRequestTimeoutSeconds);
            adapter.setAdProviderAgeLimit(overrides.adProviderAgeLimit);
            adapter.setCoppaDynamic(overrides.adCoppaDynamic);
            adapter.setHBFloorPrice(overrides.hBFloorPrice);
            adapter.setHBExtension(overrides.extension);
            adapter.setContentRatingInterval(overrides.contentRating);
        }
        adapter.setEventHandler(mEventHandler);
        adapter.setAdSummaryEventHandler(mAdSummaryEventHandler);
        adapter.setUiHandler(mUiHandler);
        adapter.setAgeGateInfo(mAdSelector.getAgeGateInfo());
        // The current test and debug modes are applied here because setTestMode and setDebugMode
        // reach only adapters already in the waterfall.
        adapter.setTestMode(mIsTestMode);
        adapter.setDebugMode(mIsDebugMode);
    }

    public List<BaseAdapter> getGridAndRegisteredProviders() {
        return mProviders;
    }

    /**
     * Runs the waterfall on the background handler, unless an ad is already loaded.
     */
    @Override
    public void fetch(final Activity activity) {
        // The loaded check runs inside the posted task, on the background thread. Because that
        // handler runs its tasks one after another, several fetch calls queued together start one
        // waterfall, and the later tasks find the slot filled. When the selector returns null the
        // slot stays empty, so the next fetch runs a full waterfall again.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadedAdapter == null) {
                    mLoadedAdapter = mAdSelector.selectAd(activity, getManagerConfig(), getGridAndRegisteredProviders());
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return mLoadedAdapter != null;
    }

    protected BaseAdapter getLoadedAdapter() {
        return mLoadedAdapter;
    }

    /**
     * Shows the loaded ad, which is then used up; null when none is loaded.
     */
    protected BaseAdapter showLoadedAd(Activity activity) {
        // The slot is emptied before show, so this method cannot show the same ad twice and a
        // fetch can load the next ad while this one is on screen.
        BaseAdapter adapter = mLoadedAdapter;
        mLoadedAdapter = null;
        if (adapter == null) {
            Logger.warning(TAG, "No %s loaded to show", mAdType);
        } else {
            // Passing this makes the adapter's show, close and click reports come back through the
            // methods below to mInternalCallback.
            adapter.show(activity, this);
        }
        return adapter;
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public T getManagerConfig() {
        // Read lazily on first use; after that, only setupAdProviders reads the config again.
        if (mManagerConfig == null) {
            mManagerConfig = mConfigurationParser.getConfig(getManagerConfigClass());
        }
        return mManagerConfig;
    }

    public ConfigurationParser getConfigurationParser() {
        return mConfigurationParser;
    }

    public void setInternalCallback(AdOpenCloseCallback internalCallback) {
        mInternalCallback = internalCallback;
    }

    public void onResume(Activity activity) {
        // Later setup posts and S2S adapter creation use this activity.
        mActivity = activity;
    }

    public void onPause(Activity activity) {
    }

    public void setDebugMode(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
        mAdSelector.setDebugMode(isDebugMode);
        for (BaseAdapter adapter : mProviders) {
            adapter.setDebugMode(isDebugMode);
        }
    }

    public void setTestMode(boolean isTestMode) {
        mIsTestMode = isTestMode;
        for (BaseAdapter adapter : mProviders) {
            adapter.setTestMode(isTestMode);
        }
    }

    @Override
    public void onAdShown(O7AdapterInfo adapterInfo) {
        // All six callbacks follow this pattern: pass the event on when an internal callback is
        // set, otherwise drop it.
        if (mInternalCallback != null) {
            mInternalCallback.onAdShown(adapterInfo);
        }
    }

    @Override
    public void onAdShownFail(O7AdType adType) {
        if (mInternalCallback != null) {
            mInternalCallback.onAdShownFail(adType);
        }
    }

    @Override
    public void onAdClosed(O7AdapterInfo adapterInfo, boolean isReward) {
        if (mInternalCallback != null) {
            mInternalCallback.onAdClosed(adapterInfo, isReward);
        }
    }

    @Override
    public void onAdClicked(O7AdapterInfo adapterInfo) {
        if (mInternalCallback != null) {
            mInternalCallback.onAdClicked(adapterInfo);
        }
    }

    @Override
    public void softPause(O7AdInfo o7AdInfo) {
        if (mInternalCallback != null) {
            mInternalCallback.softPause(o7AdInfo);
        }
    }

    @Override
    public void softResume(O7AdInfo o7AdInfo) {
        if (mInternalCallback != null) {
            mInternalCallback.softResume(o7AdInfo);
        }
    }
}
