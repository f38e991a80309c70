/*
 * Runs a waterfall synchronously on the caller's thread. selectAd walks the adapter list and asks
 * getSkipReason whether each adapter may request. For each one that passes, fetch posts the
 * adapter's fetch to the UI handler and blocks on a latch. adLoadSuccess, adLoadFailed and
 * forceStopSelector all count that latch down. mLoaded and mResult hold the current adapter's
 * outcome and latch, so only one waterfall per selector may run at a time.
 */
package com.ixtenix.ads.selectors;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.BannerRequestingABTest;
import com.ixtenix.funnetworks.util.Logger;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tries the adapters in grid order, one at a time, and returns the first that loads. An adapter
 * that the age gate, consent, its age limit, its grid params or itself refuses is skipped. Runs on
 * a background thread; fetch and the load callbacks run on the UI handler.
 */
public abstract class WaterfallAdSelector<T extends BaseConfig> implements AdSelector<T>, AdSelectorCallback {

    private static final String TAG = Logger.createTag(WaterfallAdSelector.class);

    private final O7AdType mAdType;
    private final Handler mUiHandler;
    private final AgeGateInfo mAgeGateInfo;
    private final BaseEventHandler mEventHandler;
    private BannerRequestingABTest mTestGroup;
    private boolean mDebugMode;

    /**
     * Set by forceStopSelector from any thread; checked before each adapter and after each wait.
     */
    private volatile boolean mStopped;
    private volatile boolean mLoaded;
    private volatile CountDownLatch mResult;

    public WaterfallAdSelector(O7AdType adType, Handler uiHandler, Context context,
                               AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        mAdType = adType;
        mUiHandler = uiHandler;
        mAgeGateInfo = ageGateInfo;
        mEventHandler = eventHandler;
    }

    /**
     * Seconds to wait for one adapter's load.
     */
    protected abstract long getTimeout(T configuration);

    @Override
    public BaseAdapter selectAd(Activity activity, T configuration, List<BaseAdapter> enabledAdapterList) {
        // A stop requested before this call is cleared here, so forceStopSelector affects only a
        // waterfall that is already running.
        mStopped = false;
        mEventHandler.onWaterfallStarted();
        for (BaseAdapter adapter : enabledAdapterList) {
            if (mStopped) {
                break;
            }
            AdapterSkipReason reason = getSkipReason(adapter);
            if (reason != AdapterSkipReason.PASSED) {
                // A skipped adapter is told why through skipFetch and costs no wait.
                adapter.skipFetch(reason);
                continue;
            }
            Integer timeout = adapter.getTimeoutOverride();
            // A positive override wins; null or 0 falls back to the subclass timeout, for example
            // 15 seconds for interstitials.
            if (fetch(activity, adapter, timeout != null && timeout > 0 ? timeout : getTimeout(configuration))) {
                return adapter;
            }
        }
        Logger.debug(TAG, "%s waterfall ended with no ad", mAdType);
        return null;
    }

    /**
     * Checks run in order and the first failure is returned. The IBA check runs only for IBA-mode
     * or forced-filter adapters, and it records its result on the adapter whether it passed or
     * not.
     */
    private AdapterSkipReason getSkipReason(BaseAdapter adapter) {
        if (adapter.isIBAMode() || adapter.isForceIBAFilters()) {
            AdapterSkipReason reason = mAgeGateInfo.canTrackAndShowAgeGatePassedAds(adapter.getNetworkName().toString());
            adapter.setIBAFiltersPassed(reason == AdapterSkipReason.PASSED);
            if (reason != AdapterSkipReason.PASSED) {
                return reason;
            }
        }
        if (!mAgeGateInfo.isProviderAgeGatePassed(adapter.getAdProviderAgeLimit())) {
            return AdapterSkipReason.AGE_GATE_FAILED;
        }
        if (!adapter.checkGridParams()) {
            return AdapterSkipReason.GRID_PARAMS_MISSING;
        }
        if (adapter.skipRequest()) {
            return AdapterSkipReason.ADAPTER_REFUSED;
        }
        return AdapterSkipReason.PASSED;
    }

    /**
     * Starts the adapter's fetch and waits for its load, failure or timeout.
     */
    private boolean fetch(final Activity activity, final BaseAdapter adapter, long timeoutSeconds) {
        final CountDownLatch result = new CountDownLatch(1);
        // Cleared for each adapter so that a success recorded for an earlier adapter does not
        // carry over.
        mLoaded = false;
        mResult = result;
        adapter.resetOperationCount();
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.fetch(activity, WaterfallAdSelector.this);
            }
        });
        try {
            // On timeout the adapter is told on the UI thread. If it reports that it took the
            // timeout, the latch is released; otherwise the untimed await below waits until a load
            // callback or forceStopSelector releases it.
            if (!result.await(timeoutSeconds, TimeUnit.SECONDS)) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after any load callback posted before it; only the first of them counts.
                        adapter.timeout();
                        if (adapter.isTimeoutCalled()) {
                            result.countDown();
                        }
                    }
                });
                result.await();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it; this adapter counts
            // as not loaded.
            Thread.currentThread().interrupt();
            return false;
        }
        // A load that arrives together with a stop still counts as failed; selectAd then breaks on
        // mStopped and returns null.
        return mLoaded && !mStopped;
    }

    @Override
    public void adLoadSuccess(String adapterName) {
        // mLoaded is set before the count-down so the waiting thread reads true once its await
        // returns.
        mLoaded = true;
        mResult.countDown();
    }

    @Override
    public void adLoadFailed(String adapterName) {
        mResult.countDown();
    }

    @Override
    public void forceStopSelector() {
        mStopped = true;
        // Read once into a local because fetch swaps mResult for each adapter; it is null before
        // the first fetch.
        CountDownLatch result = mResult;
        if (result != null) {
            result.countDown();
        }
    }

    @Override
    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    @Override
    public void setTestGroup(BannerRequestingABTest bannerTestABGroup) {
        mTestGroup = bannerTestABGroup;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
