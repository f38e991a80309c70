/*
 * Maps BaseAdapter lifecycle callbacks to rewarded video events, passing freshly built
 * O7EventParams and the logger from getEventLogger to the inherited logEvent. Every adapter-bound
 * event carries P1 from CarrierUtil.getCarrier, P2 from getAdProviderBEIdentifier and P4 from the
 * grid index. Load events add the load time as P3, and close and VPAID events add the show time as
 * P3. A successful show and a close each log a pair of events, and a show failure reports the
 * adapter's show status in P5. showCalled and onAdClickCalled log nothing.
 */
package com.ixtenix.ads.events;

import static com.ixtenix.ads.events.enums.O7EventParamType.P1;
import static com.ixtenix.ads.events.enums.O7EventParamType.P2;
import static com.ixtenix.ads.events.enums.O7EventParamType.P3;
import static com.ixtenix.ads.events.enums.O7EventParamType.P4;
import static com.ixtenix.ads.events.enums.O7EventParamType.P5;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_COMPLETED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_COMPLETED_GID_SHOW;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_LOADED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_LOAD_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_REQUESTED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_REQUEST_SKIPPED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_SHOWN;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_SHOWN_GID_SHOW;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_VPAID_FAILED;
import static com.ixtenix.ads.events.enums.O7EventType.VIDEO_WATERFALL_STARTED;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

/**
 * Deals with all rewarded events logging assuming certain calls are received from BaseAdapter.
 */
public class RewardedEventHandler extends BaseEventHandler {

    /**
     * The logger is passed to BaseEventHandler, and each method reads it back through
     * getEventLogger.
     */
    public RewardedEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    /**
     * The request event holds only P1, P2 and P4, and any of them is dropped if its value is null
     * or empty.
     */
    @Override
    public void fetchCalled(BaseAdapter adapter) {
        logEvent(
                VIDEO_REQUESTED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, "" + adapter.getGridIndex()),
                getEventLogger());
    }

    /**
     * Starting a show logs nothing; the show outcome is reported later by the success and failure
     * callbacks.
     */
    @Override
    public void showCalled(BaseAdapter adapter) {
    }

    /**
     * Timeouts share VIDEO_LOAD_FAILED with onAdLoadFailCalled. They are told apart by P5, which
     * here is always O7LoadStatus.TIMEOUT passed through the O7LoadStatus overload.
     */
    @Override
    public void timeoutCalled(BaseAdapter adapter) {
        logEvent(
                VIDEO_LOAD_FAILED,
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
     * P3 is getLoadTimeMs turned into text by concatenation, so it goes through the String
     * overload of addParam.
     */
    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {
        logEvent(
                VIDEO_LOADED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getLoadTimeMs())
                        .addParam(P4, "" + adapter.getGridIndex()),
                getEventLogger());
    }

    /**
     * The O7LoadStatus overload calls toString on failReason, so a null reason throws before
     * logging.
     */
    @Override
    public void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason) {
        logEvent(
                VIDEO_LOAD_FAILED,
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
     * Unlike the native and interstitial handlers, the rewarded show events carry no placement id,
     * only P1, P2 and P4.
     */
    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        logEvent(
                VIDEO_SHOWN,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
        // The second event of the pair, and the first of two calls in this class that pass true to
        // logEvent.
        logEvent(
                VIDEO_SHOWN_GID_SHOW,
                true,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * P5 comes from getShowStatus().toString(). A null status throws NullPointerException, and an
     * empty string leaves P5 out.
     */
    @Override
    public void onAdShowFailCalled(BaseAdapter adapter) {
        logEvent(
                VIDEO_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, adapter.getShowStatus().toString()),
                getEventLogger());
    }

    /**
     * Clicks produce no rewarded event, unlike the native and interstitial handlers.
     */
    @Override
    public void onAdClickCalled(BaseAdapter adapter) {
    }

    /**
     * Closing logs a pair, VIDEO_COMPLETED and then VIDEO_COMPLETED_GID_SHOW, both with P3 from
     * getShowTimeMs.
     */
    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isReward) {
        logEvent(
                VIDEO_COMPLETED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
        // The second call in this class to pass true to logEvent. Its params are identical to the
        // VIDEO_COMPLETED event above.
        logEvent(
                VIDEO_COMPLETED_GID_SHOW,
                true,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * VPAID failures are logged only by this handler. The params match the close events, including
     * the show time in P3.
     */
    @Override
    public void onVpaidFailedCalled(BaseAdapter adapter) {
        logEvent(
                VIDEO_VPAID_FAILED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P3, "" + adapter.getShowTimeMs())
                        .addParam(P4, adapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * Not tied to an adapter, so the event is logged with an empty param set.
     */
    @Override
    public void onWaterfallStarted() {
        logEvent(
                VIDEO_WATERFALL_STARTED,
                false,
                new O7EventParams(),
                getEventLogger());
    }

    /**
     * reason.toString() goes through the String overload, so an empty result leaves P5 out and a
     * null reason throws NullPointerException.
     */
    @Override
    public void onSkipped(BaseAdapter adapter, AdapterSkipReason reason) {
        logEvent(
                VIDEO_REQUEST_SKIPPED,
                false,
                new O7EventParams()
                        .addParam(P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(P2, adapter.getAdProviderBEIdentifier())
                        .addParam(P4, adapter.getGridIndex() + "")
                        .addParam(P5, reason.toString()),
                getEventLogger());
    }
}
