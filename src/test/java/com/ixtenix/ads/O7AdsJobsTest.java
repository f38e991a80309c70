package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ixtenix.ads.AdsTestKit.RecordingTracker;
import com.ixtenix.ads.AdsTestKit.ScriptedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The ad layer's jobs from its start (providers registered, O7Ads.init with the event tracker and
 * the grid manager): the grid's ad configuration reaches each manager, each ad type's fetch runs
 * its waterfall to the result of this build's empty adapter list, and the ad summary is sent once
 * a session and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class O7AdsJobsTest {

    private static String entry(String id) {
        return "\"" + id + ":{\\\"d\\\":{\\\"iT\\\":\\\"sdk\\\",\\\"iD\\\":{\\\"sI\\\":\\\"" + id + "\\\"}}}\"";
    }

    private static final String GRID = "{\"adProviderPriority\":[" + entry("BannerNet") + "],"
            + "\"fullPageAdProviders\":[" + entry("One") + "],\"videoAdProviders\":[" + entry("VideoNet") + "],"
            + "\"nativeAdProviders\":[" + entry("NativeNet") + "],\"inlineBannerAdProviderList\":[" + entry("InlineNet") + "]}";

    private Activity activity;
    private RecordingTracker tracker;
    private GridManager gridManager;

    @Before
    public void setUp() throws Exception {
        AdsTestKit.resetO7Ads();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.storeData(activity, "jsonResponse", GRID);
        tracker = new RecordingTracker(activity);
        gridManager = new GridManager(activity, 0, 0);
    }

    private void start(BaseAdapter... adapters) throws Exception {
        O7Ads.registerProviders(adapters.length == 0 ? O7Ads.getAdapters(activity)
                : new HashSet<BaseAdapter>(Arrays.asList(adapters)));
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

    @Test
    public void theGridsAdConfigurationReachesEveryManager() throws Exception {
        start();

        InlineBannerConfig inline = ((CommonAdManager<InlineBannerConfig>) O7Ads.getInlineBanner()).getManagerConfig();
        assertEquals(Collections.singletonList("InlineNet:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"sI\":\"InlineNet\"}}}"),
                inline.inlineBannerAdProviderList);
        assertEquals(1, ((CommonAdManager) O7Ads.getBanners()).getGridProviderList().size());
        assertEquals(1, ((CommonAdManager) O7Ads.getInterstitials()).getGridProviderList().size());
        assertEquals(1, ((CommonAdManager) O7Ads.getRewardedVideos()).getGridProviderList().size());
        assertEquals(1, ((CommonAdManager) O7Ads.getNativeAds()).getGridProviderList().size());
        // This build registers no adapter, so no grid entry has one to run.
        assertEquals(0, ((CommonAdManager) O7Ads.getInterstitials()).getGridAndRegisteredProviders().size());
    }

    @Test
    public void eachAdTypesFetchRunsItsWaterfallToTheEmptyAdapterListsResult() throws Exception {
        start();

        O7Ads.getInterstitials().fetch(activity);
        O7Ads.getRewardedVideos().fetch(activity);
        O7Ads.getBanners().show(activity, new FrameLayout(activity));
        O7Ads.getNativeAds().fetch(activity);
        O7Ads.getInlineBanner().fetch(activity);
        awaitEvents(5);

        List<String> names = tracker.names();
        assertEquals(5, names.size());
        assertTrue(names.containsAll(Arrays.asList("ad-interstitial/waterfall-started",
                "ad-video/waterfall-started", "ad-banner/waterfall-started", "ad-native/waterfall-started",
                "ad-inline-banner/waterfall-started")));
        assertFalse(O7Ads.getInterstitials().isLoaded());
        assertFalse(O7Ads.getRewardedVideos().isLoaded());
        assertFalse(O7Ads.getBanners().isLoaded());
        assertFalse(O7Ads.getNativeAds().isLoaded());
        assertFalse(O7Ads.getInlineBanner().isLoaded());
    }

    @Test
    public void theAdSummaryIsSentOnceASessionAndSavedOnPause() throws Exception {
        File summary = new File(activity.getFilesDir(), "adSummary.json");
        String lastSession = "{\"banner\":{},\"interstitial\":{\"One\":[3,1,1,0,0]},\"video\":{},\"nativeAd\":{}}";
        Files.write(summary.toPath(), lastSession.getBytes(StandardCharsets.UTF_8));
        start(new ScriptedAdapter(activity, "One", O7AdType.INTERSTITIAL, "load"));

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
