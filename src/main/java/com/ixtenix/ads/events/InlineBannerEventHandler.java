/*
 * Reports inline ad lifecycle callbacks as INLINE_* analytics events. Each parameter set is built
 * from the adapter at call time and passed, with getEventLogger, to the inherited logEvent. P1
 * carrier, P2 provider identifier and P4 grid index form the usual core, with P3 a timing value
 * and P5 a reason or placement id depending on the event. Timeouts and show failures without a
 * reason arrive through the forwarding methods of GameAdsBaseEventHandler, so they land in
 * onAdLoadFailCalled and the two-argument onAdShowFailCalled. Unlike the banner handler, the grid
 * index is always converted directly to a string and load statuses are passed through without
 * remapping.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

public class InlineBannerEventHandler extends GameAdsBaseEventHandler {

    public InlineBannerEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    public void fetchCalled(BaseAdapter adapter) {
        // The grid index goes through String.valueOf, so a negative index is sent as text (-1 as
        // "-1") rather than becoming null.
        logEvent(
                O7EventType.INLINE_REQUESTED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex())),
                getEventLogger()
        );
    }

    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {
        logEvent(
                O7EventType.INLINE_LOADED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getLoadTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex())),
                getEventLogger()
        );
    }

    @Override
    public void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason) {
        // failReason is added as the status itself, with no banner-style mapping. A TIMEOUT
        // forwarded from timeoutCalled arrives here unchanged.
        logEvent(
                O7EventType.INLINE_LOAD_FAIL,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getLoadTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, failReason),
                getEventLogger()
        );
    }

    @Override
    public void onAdClickCalled(BaseAdapter adapter) {
        // Clicks report the show time in P3 and the placement id, converted with String.valueOf,
        // in P5.
        logEvent(
                O7EventType.INLINE_CLICKED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getShowTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                		.addParam(O7EventParamType.P5, String.valueOf(adapter.getPlacementId())),
                getEventLogger()
        );
    }

    @Override
    public void onSkipped(BaseAdapter adapter, AdapterSkipReason reason) {
        // String.valueOf keeps a null reason from throwing; it is sent as "null".
        logEvent(
                O7EventType.INLINE_REQUEST_SKIPPED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, String.valueOf(reason)),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowFailCalled(BaseAdapter adapter, String error) {

        // No timing value is sent. A null error becomes the text "null", while the inherited
        // one-argument variant supplies "unknown".
        logEvent(
                O7EventType.INLINE_SHOW_FAIL,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, String.valueOf(error)),
                getEventLogger()
        );

    }

    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        // Both show events carry identical parameters: the stored time in P3 and the placement id
        // as returned, without String.valueOf. Both pass false as the boolean argument.
        logEvent(
                O7EventType.INLINE_SHOW_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getStoredTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                		.addParam(O7EventParamType.P5, adapter.getPlacementId()),

                getEventLogger()
        );

        logEvent(
                O7EventType.INLINE_SHOW_ADS_SHOW,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getStoredTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                		.addParam(O7EventParamType.P5, adapter.getPlacementId()),
                getEventLogger()
        );
    }

    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isReward) {
        // isReward is not reported. P3 carries the show time, as in the click event.
        logEvent(
                O7EventType.INLINE_CLOSED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getShowTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex())),
                getEventLogger()
        );
    }

    @Override
    public void onWaterfallStarted() {
        // No parameters and no adapter are needed to mark the start of a waterfall.
        logEvent(O7EventType.INLINE_WATERFALL_STARTED, false, new O7EventParams(), getEventLogger());
    }

    @Override
    public void onAdDiscardedCalled(BaseAdapter adapter, String discardReason) {
        // P3 carries the stored time, matching the show events, and the discard reason is passed
        // as given.
        logEvent(
                O7EventType.INLINE_DISCARD,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getStoredTimeMs()))
                        .addParam(O7EventParamType.P4, String.valueOf(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, discardReason),
                getEventLogger()
        );
    }

    @Override
    public void onAdFetchStoppedCalled(BaseAdapter adapter, String stopedReason) {

        // Only carrier and reason are sent, with no provider identifier, timing or grid index. A
        // null reason is sent as "null".
        logEvent(
                O7EventType.INLINE_FETCH_STOPPED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P5, String.valueOf(stopedReason)),
                getEventLogger()
        );

    }
}
