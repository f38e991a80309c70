/*
 * Abstract base for ad-format handlers built on BaseEventHandler. It re-declares the lifecycle
 * callbacks as abstract so each subclass must implement them, and adds discard, fetch-stopped and
 * string-reasoned show-fail callbacks. The legacy entry points are handled here: showCalled and
 * onVpaidFailedCalled throw UnsupportedOperationException, while timeoutCalled and the
 * one-argument onAdShowFailCalled forward to their newer counterparts.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;

public abstract class GameAdsBaseEventHandler extends BaseEventHandler {

    public GameAdsBaseEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    @Deprecated
    public void showCalled(BaseAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void onVpaidFailedCalled(BaseAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void timeoutCalled(BaseAdapter adapter) {
        // A timeout reaches the subclass as an ordinary load failure with status TIMEOUT.
        onAdLoadFailCalled(adapter, O7LoadStatus.TIMEOUT);
    }

    @Deprecated
    @Override
    public void onAdShowFailCalled(BaseAdapter adapter) {
        // The variant without a reason supplies the literal "unknown" as the error string.
        onAdShowFailCalled(adapter, "unknown");
    }

    public abstract void onAdDiscardedCalled(BaseAdapter adapter, String discardReason);

    public abstract void onAdFetchStoppedCalled(BaseAdapter adapter, String stopedReason);

    @Override
    public abstract void fetchCalled(BaseAdapter adapter);

    @Override
    public abstract void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason);

    @Override
    public abstract void onAdLoadSuccessCalled(BaseAdapter adapter);

    @Override
    public abstract void onAdClickCalled(BaseAdapter adapter);

    @Override
    public abstract void onAdClosedCalled(BaseAdapter adapter, boolean isReward);

    public abstract void onAdShowFailCalled(BaseAdapter adapter, String s);

    @Override
    public abstract void onAdShowSuccessCalled(BaseAdapter adapter);

    @Override
    public abstract void onSkipped(BaseAdapter adapter, AdapterSkipReason reason);

    @Override
    public abstract void onWaterfallStarted();
}
