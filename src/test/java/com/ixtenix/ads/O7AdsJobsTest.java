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

import com.ixtenix.ads.AdsTestKit.RecordingTracker;
import com.ixtenix.ads.AdsTestKit.ScriptedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The ad layer's jobs from its start (providers registered, O7Ads.init with the event tracker and
 * the grid manager): the grid's ad configuration reaches each manager, each ad type's fetch runs
 * its waterfall to the result of this build's empty adapter list, and the ad summary is sent once
 * a session and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class O7AdsJobsTest {

    private static final String GRID = "{\"fullPageAdProviders\":[\"be-one:{\\\"d\\\":{\\\"iT\\\":"
            + "\\\"sdk\\\",\\\"iD\\\":{\\\"sI\\\":\\\"One\\\"}}}\"]}";

    private Activity activity;
    private RecordingTracker tracker;
    private GridManager gridManager;

    @Before
    public void setUp() throws Exception {
        AdsTestKit.resetO7Ads();
    }

    /** O7Ads started as O7SDK starts it, with one adapter of the test's registered. */
    private void start(BaseAdapter adapter) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.storeData(activity, "jsonResponse", GRID);
        tracker = new RecordingTracker(activity);
        gridManager = new GridManager(activity, 0, 0);
        O7Ads.registerProviders(new HashSet<BaseAdapter>(Arrays.asList(adapter)));
        O7Ads.init(activity, new DefaultEventLogger(activity, tracker), gridManager);
        O7Ads.onResume(activity);
        // What the grid manager does with the stored grid and after each download.
        Field callback = GridManager.class.getDeclaredField("adProvidersCallback");
        callback.setAccessible(true);
        GridManager.setupAdProviders((GridManager.AdProvidersCallback) callback.get(gridManager), activity, true);
    }

    private void awaitEvents(int count) throws Exception {
        for (int i = 0; i < 500 && tracker.queued.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The game started as the program starts it, with the grid downloaded from the stand-in server. */
    private ActivityController<? extends Activity> startGame() throws Exception {
        StandInServer.start();
        StandInServer.clear();
        ActivityController<? extends Activity> game = AppStartTest.start();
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
        String lastSession = "{\"banner\":{},\"interstitial\":{\"One\":[3,1,1,0,0]},\"video\":{},\"nativeAd\":{}}";
        Context context = RuntimeEnvironment.getApplication();
        File summary = new File(context.getFilesDir(), "adSummary.json");
        Files.write(summary.toPath(), lastSession.getBytes(StandardCharsets.UTF_8));
        start(new ScriptedAdapter(context, "One", O7AdType.INTERSTITIAL, "load"));

        O7Ads.getInterstitials().fetch(activity);
        awaitEvents(4);
        O7Ads.getInterstitials().show(activity);
        awaitEvents(6);
        O7Ads.onPause(activity);

        List<String> names = tracker.names();
        assertEquals(1, Collections.frequency(names, "ad-summary/ad-summary"));
        JSONObject sent = tracker.queued.get(names.indexOf("ad-summary/ad-summary"));
        assertEquals(new JSONObject(lastSession).toString(), new JSONObject(sent.getString("data")).toString());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8));
        assertEquals("[1,1,1,0,0]", saved.getJSONObject("interstitial").getJSONArray("One").toString());
    }
}
