/*
 * Maps BaseAdapter lifecycle callbacks to interstitial events, logging each through the inherited
 * logEvent with the logger from getEventLogger. Every adapter-bound event builds a fresh
 * O7EventParams with P1 from CarrierUtil.getCarrier, P2 from getAdProviderBEIdentifier and P4 from
 * the grid index. Load events add the load time as P3, and click and close events add the show
 * time as P3. A successful show and a failed show each log two events in a row. showCalled and
 * onVpaidFailedCalled log nothing.
 */
package com.ixtenix.ads.events;

import static com.ixtenix.ads.events.enums.O7EventParamType.P1;
import static com.ixtenix.ads.events.enums.O7EventParamType.P2;
import static com.ixtenix.ads.events.enums.O7EventParamType.P3;
import static com.ixtenix.ads.events.enums.O7EventParamType.P4;
import static com.ixtenix.ads.events.enums.O7EventParamType.P5;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_CLICKED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_CLOSED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_LOADED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_LOAD_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_REQUESTED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_REQUEST_SKIPPED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_SHOWN;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_SHOWN_ADS_SHOW;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_SHOW_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.INTERSTITIAL_WATERFALL_STARTED;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

/**
 * Deals with all non rewarded events logging assuming certain calls are received from BaseAdapter.
 */
public class NonRewardedEventHandler extends BaseEventHandler {
    /**
     * The logger is handed to BaseEventHandler, and each method reads it back through
     * getEventLogger.
     */
    public NonRewardedEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    /**
     * The request event has no P3; load time appears only in the later load success or failure
     * events.
     */
    @Override
    public void fetchCalled(BaseAdapter adapter) {
        logEvent(
                INTERSTITIAL_REQUESTED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, "" + adapter.getGridIndex()),
                getEventLogger());
    }

    /**
     * Starting a show logs nothing here; only its outcome is logged, in the show success and show
     * failure callbacks.
     */
    @Override
    public void showCalled(BaseAdapter adapter) {
    }

    /**
     * Timeouts reuse INTERSTITIAL_LOAD_FAILED and are recognised by P5. Here TIMEOUT is converted
     * to text before the call and goes through the String overload, which gives the same stored
     * value as the O7LoadStatus overload used in onAdLoadFailCalled.
     */
    @Override
    public void timeoutCalled(BaseAdapter adapter) {
        logEvent(
                INTERSTITIAL_LOAD_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getLoadTimeMs())
                        .addParam(P4, "" + adapter.getGridIndex())
                        .addParam(P5, O7LoadStatus.TIMEOUT.toString()),
                getEventLogger());
    }

    /**
     * P3 holds getLoadTimeMs as text, and P4 holds the grid index, using the same conversion as
     * the request event.
     */
    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {
        logEvent(
                INTERSTITIAL_LOADED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getLoadTimeMs())
                        .addParam(P4, "" + adapter.getGridIndex()),
                getEventLogger());
    }

    /**
     * failReason goes through the O7LoadStatus overload, which calls toString, so a null reason
     * throws NullPointerException and nothing is logged.
     */
    @Override
    public void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason) {
        logEvent(
                INTERSTITIAL_LOAD_FAILED,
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
     * Two events are logged per successful show. Both receive an identical set of params, built
     * separately for each call.
     */
    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        logEvent(
                INTERSTITIAL_SHOWN,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, adapter.getPlacementId()),
                getEventLogger());
        // This is the one call in the class that passes true to logEvent. An empty or null
        // placement id is dropped by addParam in both events.
        logEvent(
                INTERSTITIAL_SHOWN_ADS_SHOW,
                true,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, adapter.getPlacementId()),
                getEventLogger());
    }

    /**
     * A show failure is logged twice with the same three params, first as INTERSTITIAL_SHOW_FAILED
     * and then as INTERSTITIAL_FAILED. Unlike the native handler, no provider-specific data is
     * added.
     */
    @Override
    public void onAdShowFailCalled(BaseAdapter adapter) {
        logEvent(
                INTERSTITIAL_SHOW_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
        // Reordering these two calls would change the order in which the logger receives the pair
        // of failure events.
        logEvent(
                INTERSTITIAL_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * P3 carries getShowTimeMs, the same value the close event uses, so click and close differ
     * only in event type.
     */
    @Override
    public void onAdClickCalled(BaseAdapter adapter) {
        logEvent(
                INTERSTITIAL_CLICKED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * The close event is built exactly like the click event above, with P3 from getShowTimeMs and
     * P4 from the grid index.
     */
    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isReward) {
        logEvent(
                INTERSTITIAL_CLOSED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * VPAID failures produce no interstitial event; they are logged only by RewardedEventHandler.
     */
    @Override
    public void onVpaidFailedCalled(BaseAdapter adapter) {

    }

    /**
     * The waterfall start event is not tied to an adapter and is logged with no params.
     */
    @Override
    public void onWaterfallStarted() {
        logEvent(
                INTERSTITIAL_WATERFALL_STARTED,
                false,
                new O7EventParams(),
                getEventLogger());
    }

    /**
     * The skip reason is converted with toString before being added, so a null reason throws and
     * an empty one leaves P5 out.
     */
    @Override
    public void onSkipped(BaseAdapter adapter, AdapterSkipReason reason) {
        logEvent(
                INTERSTITIAL_REQUEST_SKIPPED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, reason.toString()),
                getEventLogger());
    }
}
