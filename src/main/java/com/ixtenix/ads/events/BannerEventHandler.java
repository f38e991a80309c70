/*
 * Turns banner ad lifecycle callbacks from an adapter into analytics events. Each event is built
 * as an O7EventParams chain and handed, with the logger from getEventLogger, to the inherited
 * logEvent. Most events share a core set of parameters: carrier from the adapter's application
 * context as P1, the provider identifier as P2 and the grid index as P4. P3 holds a timing value
 * and P5 a reason where one applies. Load failures and timeouts both end in
 * BANNER_LOAD_FAILED_ADS, with the status first narrowed to a banner value by getBannerFailReason.
 * Several inherited callbacks are left empty, and two banner-only methods report display and hide
 * events with fewer parameters.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

/**
 * Holds no state of its own: every method reads what it needs from the adapter at call time, so
 * timing values reflect the adapter's state when the callback fires.
 */
public class BannerEventHandler extends BaseEventHandler {

    public BannerEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    public void fetchCalled(BaseAdapter adapter) {
        // A request event carries no timing value, so P3 is left out. P4 comes through
        // getGridIndexString and is null for a negative index.
        logEvent(
                O7EventType.BANNER_REQUESTED_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex())),
                getEventLogger()
        );
    }

    @Override
    public void showCalled(BaseAdapter adapter) {

        // Read once so that both show events below get the same string rather than two separate
        // reads.
        String showTimeString = String.valueOf(adapter.getTimeSinceLoadedMs());
        logEvent(
                O7EventType.BANNER_SHOWN_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P3, showTimeString),
                getEventLogger()
        );

        // The second show event repeats the first one's parameters under another type. It is the
        // only call in this class that passes true as the boolean argument of logEvent.
        logEvent(
                O7EventType.BANNER_SHOWN_ADS_SHOW,
                true,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P3, showTimeString),
                getEventLogger()
        );
    }

    @Override
    public void onVpaidFailedCalled(BaseAdapter adapter) {
        //not existing event
    }

    @Override
    public void timeoutCalled(BaseAdapter adapter) {

        // Logs the same event type and parameters that onAdLoadFailCalled would log for a TIMEOUT
        // status, so a timeout arrives as BANNER_TIMEOUT in P5.
        logEvent(
                O7EventType.BANNER_LOAD_FAILED_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getLoadTimeMs()))
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, getBannerFailReason(O7LoadStatus.TIMEOUT)),
                getEventLogger()
        );
    }

    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {

        // P3 here is the load time, read from the same getter that the failure events use.
        logEvent(
                O7EventType.BANNER_LOADED_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getLoadTimeMs()))
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex())),
                getEventLogger()
        );
    }

    /**
     * failReason must not be null: getBannerFailReason switches on it, and a switch on a null enum
     * throws NullPointerException.
     */
    @Override
    public void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus failReason) {
        // Banner failures carry their own "fail-" values.
        logEvent(
                O7EventType.BANNER_LOAD_FAILED_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getLoadTimeMs()))
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, getBannerFailReason(failReason)),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        //not existing event
    }

    @Override
    public void onAdShowFailCalled(BaseAdapter adapter) {
        //not existing event
    }

    @Override
    public void onAdClickCalled(BaseAdapter adapter) {

        // Clicks report the load time in P3, not a show time.
        logEvent(
                O7EventType.BANNER_CLICKED_ADS,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getLoadTimeMs()))
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex())),
                getEventLogger()
        );
    }

    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isReward) {
        //not existing event
    }

    @Override
    public void onWaterfallStarted() {
        // Carries no parameters and needs no adapter.
        logEvent(O7EventType.BANNER_WATERFALL_STARTED, false, new O7EventParams(), getEventLogger());
    }

    @Override
    public void onSkipped(BaseAdapter adapter, AdapterSkipReason reason) {

        // P5 is reason.toString(), so reason must not be null. No timing value is sent.
        logEvent(
                O7EventType.BANNER_REQUEST_SKIPPED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, getGridIndexString(adapter.getGridIndex()))
                        .addParam(O7EventParamType.P5, reason.toString()),
                getEventLogger()
        );
    }

    /**
     * Unlike the lifecycle events, this one omits carrier and grid index. It sends the adapter's
     * shown time in P3 and passes jsonArray through unchanged as the DATA parameter.
     */
    public void onBannerHidden(BannerAdapter adapter, String jsonArray) {
        logEvent(
                O7EventType.BANNER_ADS_HIDDEN,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getShownTime()))
                        .addParam(O7EventParamType.DATA, jsonArray),
                getEventLogger()
        );
    }

    /**
     * Same shape as onBannerHidden, minus the DATA parameter.
     */
    public void onBannerDisplayed(BannerAdapter adapter) {
        logEvent(
                O7EventType.BANNER_ADS_DISPLAYED,
                false,
                new O7EventParams()
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, String.valueOf(adapter.getShownTime())),
                getEventLogger()
        );
    }

    /**
     * Negative indexes map to null instead of a string: 3 becomes "3" while -1 becomes null, so
     * whatever addParam does with null decides what P4 carries in that case.
     */
    private String getGridIndexString(int gridIndex) {
        return gridIndex >= 0 ? String.valueOf(gridIndex) : null;
    }

    /**
     * Narrows a load status to one of three banner values: NO_FILL becomes BANNER_NO_FILL, TIMEOUT
     * becomes BANNER_TIMEOUT, and any other status becomes BANNER_OTHER. That includes a value
     * that is already banner-specific, such as BANNER_NO_FILL.
     */
    private O7LoadStatus getBannerFailReason(O7LoadStatus failReason) {
        O7LoadStatus reason;
        switch (failReason) {
            case NO_FILL:
                reason = O7LoadStatus.BANNER_NO_FILL;
                break;
            case TIMEOUT:
                reason = O7LoadStatus.BANNER_TIMEOUT;
                break;
            default:
                reason = O7LoadStatus.BANNER_OTHER;
                break;
        }
        return reason;
    }
}
