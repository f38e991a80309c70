/*
 * Checks the path from adapter callbacks through the event handlers and DefaultEventLogger into a
 * RecordingTracker. The tracker's queued list holds each event as a JSONObject with gid, eid and
 * p1 to p5. The first test calls three handlers directly and reads the queued rows by index. The
 * second builds an inline banner whose fetch completes inside fetch itself, and checks that the
 * requested event is still queued before loaded.
 */
package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixtenix.ads.AdsTestKit.RecordingTracker;
import com.ixtenix.ads.AdsTestKit.ScriptedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.InlineBannerAdapter;
import com.ixtenix.ads.events.BannerEventHandler;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.nativeads.GameAdFetchResult;
import com.ixtenix.ads.nativeads.GameAdsInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Ad events reach the analytics queue under their group and id, with p1..p5 as EventTracker reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {

    @Test
    public void adEventsReachTheTrackerWithTheirNamesAndParameters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        RecordingTracker tracker = new RecordingTracker(activity);
        DefaultEventLogger logger = new DefaultEventLogger(activity, tracker);
        ScriptedAdapter adapter = new ScriptedAdapter(activity, "One", O7AdType.INTERSTITIAL, "load");
        adapter.setAdProviderBEIdentifier("be-one");
        adapter.setGridIndex(2);

        // The asserts read indices 0, 2 and 3, so these three calls queue at least four rows;
        // index 1 is not checked.
        new NonRewardedEventHandler(logger).fetchCalled(adapter);
        new NonRewardedEventHandler(logger).onAdShowSuccessCalled(adapter);
        new BannerEventHandler(logger).onAdLoadFailCalled(adapter, O7LoadStatus.NO_FILL);

        JSONObject requested = tracker.queued.get(0);
        assertEquals("ad-interstitial", requested.getString("gid"));
        assertEquals("requested", requested.getString("eid"));
        // p2 carries the adapter's BE identifier and p4 its grid index, 2 here.
        assertEquals("be-one", requested.getString("p2"));
        assertEquals(2, requested.getLong("p4"));
        assertEquals("ad-interstitial-show", tracker.queued.get(2).getString("gid"));
        assertEquals("shown", tracker.queued.get(2).getString("eid"));
        // p5 holds "default" for the show and "fail-nofill" for a NO_FILL load failure.
        assertEquals("default", tracker.queued.get(2).getString("p5"));
        assertEquals("load-failed", tracker.queued.get(3).getString("eid"));
        assertEquals("fail-nofill", tracker.queued.get(3).getString("p5"));
    }

    @Test
    public void anInlineBannerThatAnswersAtOnceIsRequestedBeforeItLoads() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        RecordingTracker tracker = new RecordingTracker(activity);
        // doFetch calls onFetchComplete with LOADED before returning, so the load finishes
        // synchronously inside fetch with no looper step.
        InlineBannerAdapter<BaseAdapter.GridParams> adapter = new InlineBannerAdapter<BaseAdapter.GridParams>(activity, "Sync",
                O7AdType.GAME_AD_INLINE_BANNER) {
            @Override
            protected void doFetch(Activity context, String id) {
                GameAdsInfo info = new GameAdsInfo();
                info.id = id;
                onFetchComplete(context, GameAdFetchResult.LOADED, info);
            }

            @Override
            protected void doShow(Activity context, String id) {
            }

            @Override
            protected void doClick(Activity context, String id) {
            }

            @Override
            protected BaseAdapter.GridParams newGridParams() {
                return null;
            }

            @Override
            public String getPlacementId() {
                return "sync";
            }
        };
        // The callback ignores the forwarded info; the event handler is set after setup, before
        // the fetch.
        adapter.setup(activity, new GameAdCallback() {
            @Override
            public void forwardAdsInfo(GameAdsInfo adsInfo) {
            }
        });
        adapter.setEventHandler(new InlineBannerEventHandler(new DefaultEventLogger(activity, tracker)));

        // Since loading completes within this call, requested can land at index 0 only if it is
        // logged before doFetch runs.
        adapter.fetch(activity, "pod-1");

        assertEquals("requested", tracker.queued.get(0).getString("eid"));
        assertEquals("loaded", tracker.queued.get(1).getString("eid"));
    }
}
