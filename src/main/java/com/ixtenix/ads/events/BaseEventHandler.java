/*
 * Subclasses turn the ad life-cycle callbacks of one ad type into events. Each callback builds its
 * params and sends them through logEvent, usually to the logger given at construction.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;

/**
 * Turns the adapter and waterfall callbacks of one ad type into analytics events.
 */
public abstract class BaseEventHandler {

    private final O7EventLogger mEventLogger;

    public BaseEventHandler(O7EventLogger eventLogger) {
        mEventLogger = eventLogger;
    }

    protected O7EventLogger getEventLogger() {
        return mEventLogger;
    }

    protected void logEvent(O7EventType eventType, boolean forceSend, O7EventParams params,
                            O7EventLogger eventLogger) {
        // The logger is passed in rather than taken from the field, so a subclass can send to
        // another logger. The params are flattened into an array first.
        eventLogger.logEvent(eventType, forceSend, params.getParamsArray());
    }

    public abstract void fetchCalled(BaseAdapter adapter);

    public abstract void showCalled(BaseAdapter adapter);

    public abstract void onVpaidFailedCalled(BaseAdapter adapter);

    public abstract void timeoutCalled(BaseAdapter adapter);

    public abstract void onAdLoadSuccessCalled(BaseAdapter adapter);

    /**
     * failReason carries the load status that ended the fetch.
     */
    public abstract void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason);

    public abstract void onAdShowSuccessCalled(BaseAdapter adapter);

    public abstract void onAdShowFailCalled(BaseAdapter adapter);

    public abstract void onAdClickCalled(BaseAdapter adapter);

    public abstract void onAdClosedCalled(BaseAdapter adapter, boolean isReward);

    public abstract void onWaterfallStarted();

    /**
     * Called when the waterfall passes over an adapter without fetching it, with the reason.
     */
    public abstract void onSkipped(BaseAdapter adapter, AdapterSkipReason reason);
}
