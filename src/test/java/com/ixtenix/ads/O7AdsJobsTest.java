package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norrovia.core.AppStartTest;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.interfaces.O7AdapterInfo;
import com.ixtenix.ads.interfaces.O7VideoCompleteCallback;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.ads.managers.InterstitialFetchManager;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import standin.ads.StandInAdNetwork;

/**
 * The ad layer's jobs from the game's start (O7SDK registers the providers and starts O7Ads with
 * the event tracker and the grid manager; the grid comes from the stand-in server): the grid's ad
 * configuration reaches each manager, and each ad type loads and shows through the grid's stand-in
 * network, and the ad summary counts it.
 */
@RunWith(RobolectricTestRunner.class)
public class O7AdsJobsTest {

    /**
     * Runs both before and after each test, so O7Ads state tied to one test's activity never
     * reaches another test.
     */
    @Before
    @After
    public void forgetO7Ads() throws Exception {
        AdsTestKit.resetO7Ads();
    }

    /** The game started as the program starts it, with the grid downloaded from the stand-in server. */
    private ActivityController<? extends Activity> startGame() throws Exception {
        StandInServer.start();
        // Clears the server before the game starts, so earlier traffic does not show up in
        // eventsPosted.
        StandInServer.clear();
        final List<Integer> gridDownloaded = new ArrayList<Integer>();
        // The listener is added before the game starts, so a grid event fired during start-up is
        // not missed.
        EventBus.getInstance().addListener(-1100, new EventListener() {
            @Override
            public void onEvent(int eventId, Object data) {
                gridDownloaded.add(eventId);
            }
        });
        ActivityController<? extends Activity> game = AppStartTest.start();
        waitFor(() -> !gridDownloaded.isEmpty());
        // The waterfalls fill after the grid event, so each manager is awaited until it holds
        // exactly one adapter.
        for (final CommonAdManager manager : managers()) {
            waitFor(() -> manager.getGridAndRegisteredProviders().size() == 1);
        }
        return game;
    }

    private static List<CommonAdManager> managers() {
        // A fixed order: banners, interstitials, rewarded, native and inline banner; the raw casts
        // let one loop treat all five alike.
        return Arrays.asList((CommonAdManager) O7Ads.getBanners(), (CommonAdManager) O7Ads.getInterstitials(),
                (CommonAdManager) O7Ads.getRewardedVideos(), (CommonAdManager) O7Ads.getNativeAds(),
                (CommonAdManager) O7Ads.getInlineBanner());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with 10 ms sleeps, about five seconds plus looper work, before the
        // final assertion fails.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    private static String eventsPosted() {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            // Only POSTs to the events endpoint count, and their bodies are joined so callers can
            // search across all batches at once.
            if ("POST".equals(r.method) && "/rest/data/1/events".equals(r.path)) {
                sb.append(r.bodyText());
            }
        }
        return sb.toString();
    }

    /** Sends the queued analytics events along with a game event sent at once, and waits for them. */
    private static String flushEvents() throws Exception {
        O7SDK.addAndSendEvent("sharing-question", "app-features", null, null, null, null, null, null, null, false);
        // Returns only once the marker event's name has been posted, so the ad events queued
        // before it are in the result.
        waitFor(() -> eventsPosted().contains("sharing-question"));
        return eventsPosted();
    }

    private static void waitForLoaded(final O7Ad ad) throws Exception {
        waitFor(() -> ad.isLoaded());
    }

    /** The texts of the showing dialog (a full-screen ad), or null when none shows. */
    private static List<TextView> shownDialogTexts() {
        // Only the most recent dialog is looked at; one that exists but was dismissed gives null,
        // which the tests use to assert that an ad closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> texts = new ArrayList<TextView>();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
            return texts;
        }
        return null;
    }

    private static void collectTexts(View view, List<TextView> texts) {
        // Collected depth-first in child order, so click hits the first matching text in layout
        // order.
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void click(List<TextView> texts, String startOfText) {
        for (TextView text : texts) {
            if (text.getText().toString().startsWith(startOfText)) {
                // Idling after the click lets the handlers it posts run before the next check; the
                // first match wins, and a missing text fails with the texts that were found.
                text.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + startOfText + " in " + texts);
    }

    @Test
    public void theGridsAdConfigurationReachesEveryManagerAtStart() throws Exception {
        startGame();

        // The cast exposes the inline banner manager's parsed config.
        InlineBannerConfig inline = ((CommonAdManager<InlineBannerConfig>) O7Ads.getInlineBanner()).getManagerConfig();
        assertEquals(Collections.singletonList("standin-inline:{\"p\":{\"placementId\":\"standin-inline\"},"
                + "\"d\":{\"iT\":\"sdk\",\"iD\":{\"sI\":\"StandInInline\"}}}"), inline.inlineBannerAdProviderList);
        // each grid entry's adapter of this build runs in its manager's waterfall, with the entry's placement
        for (CommonAdManager manager : managers()) {
            BaseAdapter adapter = (BaseAdapter) manager.getGridAndRegisteredProviders().get(0);
            assertEquals("standin-" + adapter.getName().substring("StandIn".length()).toLowerCase(), adapter.getPlacementId());
        }
    }

    @Test
    public void anInterstitialFetchedAndShownAppearsClosesAndTheEventsAndSummaryCountIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File summary = new File(context.getFilesDir(), "adSummary.json");
        // Seeded before the game starts, so the summary handler finds it as the previous session's
        // counts.
        Files.write(summary.toPath(), ("{\"banner\":{},\"interstitial\":{\"StandInInterstitial\":[3,1,1,0,0]},"
                + "\"video\":{},\"nativeAd\":{}}").getBytes(StandardCharsets.UTF_8));
        ActivityController<? extends Activity> game = startGame();
        Activity activity = game.get();

        O7Ads.getInterstitials().fetch(activity);
        waitForLoaded(O7Ads.getInterstitials());
        O7Ads.getInterstitials().show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> ad = shownDialogTexts();
        // Clicks the ad body and then the × control, both from the text list captured while the
        // dialog showed.
        click(ad, "StandIn interstitial standin-interstitial");
        click(ad, "×");
        assertNull(shownDialogTexts());
        game.pause();

        String posted = flushEvents();
        // Each step must appear as its own event under the interstitial group, matched with gid
        // directly before eid as the JSON is written.
        for (String event : Arrays.asList("requested", "loaded", "shown", "clicked", "closed")) {
            assertTrue(event, posted.contains("\"gid\":\"ad-interstitial\",\"eid\":\"" + event + "\""));
        }
        // the stored summary of the last session is sent once, this session's counts are saved
        assertEquals(posted.indexOf("\"eid\":\"ad-summary\""), posted.lastIndexOf("\"eid\":\"ad-summary\""));
        // The seeded counts appear unchanged in a posted body.
        assertTrue(posted.contains("[3,1,1,0,0]"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8));
        // The seeded [3,1,1,0,0] is replaced by this session's counts, not added to.
        assertEquals("[1,1,1,1,0]", saved.getJSONObject("interstitial").getJSONArray("StandInInterstitial").toString());
    }

    @Test
    public void theFetchManagerShowsTheInterstitialOnAListedTransitionOnly() throws Exception {
        startGame();
        InterstitialFetchManager fetchManager = O7Ads.getInterstitialFetchManager();
        Thread.sleep(1100); // the grid's first timeouts ("0") have passed

        // nothing loaded yet: the manager starts fetching
        assertFalse(fetchManager.showInterstitial("game", "menu"));
        waitForLoaded(O7Ads.getInterstitials());
        // menu to game is not a listed transition, so nothing shows although an ad is loaded.
        fetchManager.showInterstitial("menu", "game");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialogTexts());
        // game to menu is listed and an ad is loaded, so the call returns true and the dialog
        // opens.
        assertTrue(fetchManager.showInterstitial("game", "menu"));
        shadowOf(Looper.getMainLooper()).idle();
        click(shownDialogTexts(), "×");
        // Ends the fetching that the first showInterstitial call started.
        fetchManager.stopFetchingInterstitials();
    }

    @Test
    public void aRewardedVideoRewardsWhenPlayedToTheEndAndNotWhenClosedEarly() throws Exception {
        final List<String> rewarded = new ArrayList<String>();
        // The callback is static, so the finally block clears it to keep it from firing in a later
        // test.
        O7VideoCompleteCallback.setVideoCompleteCallback(new O7VideoCompleteCallback() {
            @Override
            public void onVideoCompleted(O7AdapterInfo adapterInfo) {
                rewarded.add(adapterInfo.getName());
            }
        });
        try {
            Activity activity = startGame().get();

            O7Ads.getRewardedVideos().fetch(activity);
            waitForLoaded(O7Ads.getRewardedVideos());
            O7Ads.getRewardedVideos().show(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertNull(shownDialogTexts());
            assertEquals(Collections.singletonList("StandInVideo"), rewarded);

            O7Ads.getRewardedVideos().fetch(activity);
            waitForLoaded(O7Ads.getRewardedVideos());
            O7Ads.getRewardedVideos().show(activity);
            // Closing after two seconds, before the video ends, must not reward, and the six
            // seconds that follow show that no late reward arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            click(shownDialogTexts(), "×");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(1, rewarded.size());
        } finally {
            O7VideoCompleteCallback.setVideoCompleteCallback(null);
        }
    }

    @Test
    public void aBannerShowsInTheGamesContainerAndHides() throws Exception {
        Activity activity = startGame().get();
        FrameLayout container = new FrameLayout(activity);

        O7Ads.getBanners().fetch(activity);
        waitForLoaded(O7Ads.getBanners());
        O7Ads.getBanners().show(activity, container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        // The banner is one TextView holding its network and placement, and hide removes it from
        // the container.
        assertEquals("StandIn banner standin-banner", ((TextView) container.getChildAt(0)).getText().toString());
        O7Ads.getBanners().hide();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aNativeAdLoadsAndShowsThroughItsManager() throws Exception {
        Activity activity = startGame().get();

        O7Ads.getNativeAds().fetch(activity);
        waitForLoaded(O7Ads.getNativeAds());
        O7Ads.getNativeAds().show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        click(shownDialogTexts(), "StandIn native ad standin-native");
        click(shownDialogTexts(), "×");
        // Once shown and closed, the native ad is no longer loaded, so another fetch is needed
        // before the next show.
        assertFalse(O7Ads.getNativeAds().isLoaded());
        assertTrue(flushEvents().contains("\"gid\":\"ad-native\",\"eid\":\"clicked\""));
    }

    @Test
    public void anInlineBannerAnswersThroughTheGamesCallback() throws Exception {
        startGame();
        final List<GameAdsInfo> forwarded = new ArrayList<GameAdsInfo>();
        // the game sets its callback after the grid set the adapter up
        O7Ads.getInlineBanner().setGameAdCallback(new GameAdCallback() {
            @Override
            public void forwardAdsInfo(GameAdsInfo adsInfo) {
                forwarded.add(adsInfo);
            }
        });

        // The id passed in comes back as GameAdsInfo.id, tying the answer to its pod.
        O7Ads.getInlineBanner().startFetchInlineBanner("pod-1");
        waitFor(() -> !forwarded.isEmpty());
        assertEquals("pod-1", forwarded.get(0).id);
        assertEquals("StandIn inline banner standin-inline", forwarded.get(0).title);
        O7Ads.getInlineBanner().inlineBannerShow("pod-1");
        assertTrue(flushEvents().contains("\"gid\":\"ad-inline-banner\",\"eid\":\"shown\""));
    }

    @Test
    public void aPlacementWithoutStockEndsItsWaterfallWithNoAdAndTheGameGoesOn() throws Exception {
        // STOCKED is static shared state, so the finally block puts the placement back for later
        // tests.
        StandInAdNetwork.STOCKED.remove("standin-interstitial");
        try {
            Activity activity = startGame().get();

            O7Ads.getInterstitials().fetch(activity);
            // flushEvents runs inside the wait and posts a marker event on each round until the
            // load failure has been posted.
            waitFor(() -> flushEvents().contains("\"gid\":\"ad-interstitial\",\"eid\":\"load-failed\""));
            assertFalse(O7Ads.getInterstitials().isLoaded());
            // Showing with no ad loaded must neither open a dialog nor finish the game's activity.
            O7Ads.getInterstitials().show(activity);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shownDialogTexts());
            assertFalse(activity.isFinishing());
        } finally {
            StandInAdNetwork.STOCKED.add("standin-interstitial");
        }
    }
}
