package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import cn.norrovia.core.AppStartTest;

import com.ixtenix.ads.AdsTestKit.ScriptedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.managers.CommonAdManager;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The ad layer's jobs from the game's start (O7SDK registers the providers and starts O7Ads with
 * the event tracker and the grid manager; the grid comes from the stand-in server): the grid's ad
 * configuration reaches each manager, each ad type's fetch runs its waterfall to the result of this
 * build's empty adapter list, and the ad summary is sent once a session and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class O7AdsJobsTest {

    @Before
    @After
    public void forgetO7Ads() throws Exception {
        AdsTestKit.resetO7Ads();
    }

    /** The game started as the program starts it, with the grid downloaded from the stand-in server. */
    private ActivityController<? extends Activity> startGame() throws Exception {
        StandInServer.start();
        StandInServer.clear();
        final List<Integer> gridDownloaded = new ArrayList<Integer>();
        EventBus.getInstance().addListener(-1100, new EventListener() {
            @Override
            public void onEvent(int eventId, Object data) {
                gridDownloaded.add(eventId);
            }
        });
        ActivityController<? extends Activity> game = AppStartTest.start();
        waitFor(() -> !gridDownloaded.isEmpty());
        for (final CommonAdManager manager : managers()) {
            waitFor(() -> manager.getGridProviderList().size() == 1);
        }
        return game;
    }

    private static List<CommonAdManager> managers() {
        return Arrays.asList((CommonAdManager) O7Ads.getBanners(), (CommonAdManager) O7Ads.getInterstitials(),
                (CommonAdManager) O7Ads.getRewardedVideos(), (CommonAdManager) O7Ads.getNativeAds(),
                (CommonAdManager) O7Ads.getInlineBanner());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    private static String eventsPosted() {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            if ("POST".equals(r.method) && "/rest/data/1/events".equals(r.path)) {
                sb.append(r.bodyText());
            }
        }
        return sb.toString();
    }

    @Test
    public void theGridsAdConfigurationReachesEveryManagerAtStart() throws Exception {
        startGame();

        InlineBannerConfig inline = ((CommonAdManager<InlineBannerConfig>) O7Ads.getInlineBanner()).getManagerConfig();
        assertEquals(Collections.singletonList("standin-inline:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"sI\":\"StandInInline\"}}}"),
                inline.inlineBannerAdProviderList);
        assertEquals(1, ((CommonAdManager) O7Ads.getBanners()).getGridProviderList().size());
        assertEquals(1, ((CommonAdManager) O7Ads.getRewardedVideos()).getGridProviderList().size());
        assertEquals(1, ((CommonAdManager) O7Ads.getNativeAds()).getGridProviderList().size());
        // This build registers no adapter, so no grid entry has one to run.
        assertEquals(0, ((CommonAdManager) O7Ads.getInterstitials()).getGridAndRegisteredProviders().size());
    }

    @Test
    public void eachAdTypesFetchRunsItsWaterfallToTheEmptyAdapterListsResult() throws Exception {
        ActivityController<? extends Activity> game = startGame();
        Activity activity = game.get();

        O7Ads.getInterstitials().fetch(activity);
        O7Ads.getRewardedVideos().fetch(activity);
        O7Ads.getBanners().show(activity, new FrameLayout(activity));
        O7Ads.getNativeAds().fetch(activity);
        O7Ads.getInlineBanner().fetch(activity);
        Thread.sleep(300);
        // a game event that is sent at once takes the queued events along
        O7SDK.addAndSendEvent("sharing-question", "app-features", null, null, null, null, null, null, null, false);

        for (String group : Arrays.asList("ad-interstitial", "ad-video", "ad-banner", "ad-native", "ad-inline-banner")) {
            waitFor(() -> eventsPosted().contains("\"gid\":\"" + group + "\",\"eid\":\"waterfall-started\""));
        }
        assertFalse(O7Ads.getInterstitials().isLoaded());
        assertFalse(O7Ads.getRewardedVideos().isLoaded());
        assertFalse(O7Ads.getBanners().isLoaded());
        assertFalse(O7Ads.getNativeAds().isLoaded());
        assertFalse(O7Ads.getInlineBanner().isLoaded());
    }

    @Test
    public void theAdSummaryIsSentOnceASessionAndSavedOnPause() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File summary = new File(context.getFilesDir(), "adSummary.json");
        Files.write(summary.toPath(), ("{\"banner\":{},\"interstitial\":{\"StandInInterstitial\":[3,1,1,0,0]},"
                + "\"video\":{},\"nativeAd\":{}}").getBytes(StandardCharsets.UTF_8));
        // an adapter of the test's for the grid's interstitial entry (this build has none)
        O7Ads.registerProviders(Collections.<BaseAdapter>singleton(
                new ScriptedAdapter(context, "StandInInterstitial", O7AdType.INTERSTITIAL, "load")));
        ActivityController<? extends Activity> game = startGame();
        Activity activity = game.get();

        O7Ads.getInterstitials().fetch(activity);
        waitFor(() -> O7Ads.getInterstitials().isLoaded());
        O7Ads.getInterstitials().show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        game.pause();
        O7SDK.addAndSendEvent("sharing-question", "app-features", null, null, null, null, null, null, null, false);

        waitFor(() -> eventsPosted().contains("sharing-question"));
        String posted = eventsPosted();
        assertEquals(posted.indexOf("\"eid\":\"ad-summary\""), posted.lastIndexOf("\"eid\":\"ad-summary\""));
        assertTrue(posted.contains("[3,1,1,0,0]"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8));
        assertEquals("[1,1,1,0,0]", saved.getJSONObject("interstitial").getJSONArray("StandInInterstitial").toString());
    }
}
