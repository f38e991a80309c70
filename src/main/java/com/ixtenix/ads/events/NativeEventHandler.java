/*
 * Turns lifecycle callbacks from a BaseAdapter into native ad events. Each callback builds an
 * O7EventParams from the adapter's values and hands it, with an event type and a flag, to the
 * inherited logEvent, along with the logger returned by getEventLogger. Every adapter-bound event
 * fills P1 from CarrierUtil.getCarrier on the adapter's application context, P2 from
 * getAdProviderBEIdentifier and P4 from the grid index, while P3 and P5 differ per event. A
 * successful show logs two events, and a failed show runs its params through
 * NativeAdapterShowFailDataWorkaround before logging. The class has no fields of its own.
 */
package com.ixtenix.ads.events;

import static com.ixtenix.ads.events.enums.O7EventParamType.P1;
import static com.ixtenix.ads.events.enums.O7EventParamType.P2;
import static com.ixtenix.ads.events.enums.O7EventParamType.P3;
import static com.ixtenix.ads.events.enums.O7EventParamType.P4;
import static com.ixtenix.ads.events.enums.O7EventParamType.P5;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_ADS_SHOWN;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_CLICKED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_CLOSED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_LOADED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_LOAD_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_REQUESTED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_REQUEST_SKIPPED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_SHOWN;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_SHOW_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.NATIVE_WATERFALL_STARTED;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;
import com.ixtenix.ads.workarounds.NativeAdapterShowFailDataWorkaround;

/**
 * Deals with all native event logging assuming certain calls are received from BaseAdapter.
 */
public class NativeEventHandler extends BaseEventHandler {
    /**
     * The logger goes only to the BaseEventHandler constructor, and every method here reads it
     * back through getEventLogger.
     */
    public NativeEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    /**
     * The request event carries no P3, unlike the load outcome events that follow it.
     */
    @Override
    public void fetchCalled(BaseAdapter adapter) {
        logEvent(
                NATIVE_REQUESTED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, "" + adapter.getGridIndex()),
                getEventLogger());
    }

    /**
     * Nothing is logged when a show starts; the outcome is logged later by onAdShowSuccessCalled
     * or onAdShowFailCalled.
     */
    @Override
    public void showCalled(BaseAdapter adapter) {
    }

    /**
     * Timeouts share the NATIVE_LOAD_FAILED type with onAdLoadFailCalled and differ only in P5,
     * which here is always O7LoadStatus.TIMEOUT passed through the O7LoadStatus overload of
     * addParam.
     */
    @Override
    public void timeoutCalled(BaseAdapter adapter) {
        logEvent(
                NATIVE_LOAD_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getLoadTimeMs())
                        .addParam(P4, "" + adapter.getGridIndex())
                        .addParam(P5, O7LoadStatus.TIMEOUT),
                getEventLogger());
    }

    /**
     * Concatenating with "" turns getLoadTimeMs and getGridIndex into text, so both go through the
     * String overload of addParam.
     */
    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {
        logEvent(
                NATIVE_LOADED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getLoadTimeMs())
                        .addParam(P4, "" + adapter.getGridIndex()),
                getEventLogger());

    }

    /**
     * The O7LoadStatus overload calls toString on failReason, so a null reason throws before any
     * event is logged.
     */
    @Override
    public void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason) {
        logEvent(
                NATIVE_LOAD_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getLoadTimeMs())
                        .addParam(P4, "" + adapter.getGridIndex())
                        .addParam(P5, failReason),
                getEventLogger());
    }

    /**
     * A single successful show produces two events, and both are built from the same four adapter
     * values.
     */
    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        logEvent(
                NATIVE_SHOWN,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, adapter.getPlacementId()),
                getEventLogger());
        // This is the only logEvent call in the class that passes true as the second argument. If
        // getPlacementId returns null or empty, addParam drops P5 and both events carry only three
        // params.
        logEvent(
                NATIVE_ADS_SHOWN,
                true,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, adapter.getPlacementId()),
                getEventLogger());
    }

    /**
     * The workaround receives the three base params and returns the object to log. The
     * reassignment matters because logEvent receives whatever the workaround returned, not
     * necessarily the instance built above.
     */
    @Override
    public void onAdShowFailCalled(BaseAdapter adapter) {
        // Params which every showFail requires
        O7EventParams eventParams = new O7EventParams()
                .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                .addParam(P2, adapter.getAdProviderBEIdentifier())
                .addParam(P4, adapter.getGridIndex() + "");

        // try to get extra params and add them to original
        eventParams = NativeAdapterShowFailDataWorkaround.checkIfSpecificProviderAndReturnParamsWithData(adapter, eventParams);

        logEvent(
                NATIVE_SHOW_FAILED,
                false,
                eventParams,
                getEventLogger());
    }

    /**
     * Click and close events take P3 from getShowTimeMs, not from the load time used by the load
     * events.
     */
    @Override
    public void onAdClickCalled(BaseAdapter adapter) {
        logEvent(
                NATIVE_CLICKED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * The close event carries exactly the same params as the click event, so only the event type
     * tells them apart.
     */
    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isReward) {
        logEvent(
                NATIVE_CLOSED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * VPAID failures produce no native event; RewardedEventHandler is the handler that logs them.
     */
    @Override
    public void onVpaidFailedCalled(BaseAdapter adapter) {

    }

    /**
     * Waterfall start has no adapter, so the params stay empty and getParamsArray yields a
     * zero-length array.
     */
    @Override
    public void onWaterfallStarted() {
        logEvent(
                NATIVE_WATERFALL_STARTED,
                false,
                new O7EventParams(),
                getEventLogger());
    }

    /**
     * The skip reason is passed as text through the String overload, so an empty reason string
     * leaves P5 out; a null reason throws NullPointerException.
     */
    @Override
    public void onSkipped(BaseAdapter adapter, AdapterSkipReason reason) {
        logEvent(
                NATIVE_REQUEST_SKIPPED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, reason.toString()),
                getEventLogger());
    }
}
