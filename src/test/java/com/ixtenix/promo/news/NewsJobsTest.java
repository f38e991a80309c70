package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The news jobs: auto news (with a video creative), manual news, interstitial news, and the
 * impression and click events, each from the grid the game stored to the closed news.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    static final String PROMO = "http://127.0.0.1:" + StandInServer.PORT + "/promo/";

    private Activity activity;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static String creative(String id, String image, String extra) {
        return "{\"id\":\"" + id + "\",\"bIU\":\"" + PROMO + image + "\",\"btnTxt\":\"Play\",\"btnTyp\":\"blue\","
                + "\"iU\":\"" + PROMO + "imp?c=" + id + "\",\"cU\":\"" + PROMO + "click?c=" + id + "\"" + extra + "}";
    }

    static String grid(String pc) {
        return "{\"gts\":1000,\"activeEventGroups\":[\"promo-main\",\"promo-video\",\"promo-parse\"],\"pc\":{" + pc + "}}";
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    private NewsPlugin startPlugin(String grid) throws Exception {
        Util.storeData(activity, "jsonResponse", grid);
        // the player comes back 10 minutes after the last session: a new session, where auto news may show
        long now = System.currentTimeMillis();
        activity.getSharedPreferences("NewsHelper.Session", 0).edit()
                .putLong("NewsHelper.Session.Start", now - 1200000).putLong("NewsHelper.Session.End", now - 600000).apply();
        NewsPlugin plugin = new NewsPlugin(activity);
        plugin.initNews(new OnNewsPluginController() {
            public void onAutoNewsReady(boolean ready) { calls.add("autoReady:" + ready); }
            public void onAutoNewsPending(boolean pending) { }
            public void onManualNewsBtnUpdate(String path, String effect) { calls.add("button:" + path); }
            public void onNewsClosed(NewsManager manager) { calls.add("closed:" + manager.getClass().getSimpleName()); }
            public void onNewsCanceled() { calls.add("canceled"); }
            public void onManualNewsReady(String json) { calls.add("manualReady:" + json); }
            public boolean onAutoNewsResetOnStart() { return false; }
        }, new BigQueryTracker(activity) {
            @Override
            public void addEvent(BigQueryEvent event, boolean enabled) {
                events.add(event.toString());
                super.addEvent(event, enabled);
            }
        });
        plugin.onAppResume();
        plugin.onGridReady();
        return plugin;
    }

    private static NewsViewPager shownPager(Dialog dialog) throws Exception {
        assertTrue(dialog.isShowing());
        final NewsViewPager pager = dialog.findViewById(R.id.view_pager_news);
        waitFor(() -> pager.getChildCount() > 0 && pager.getCurrentItem() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return pager;
    }

    private boolean eventSent(String id) {
        synchronized (events) {
            for (String e : events) {
                if (e.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean requested(String path, String query) {
        for (StandInServer.Request r : StandInServer.requests()) {
            if (r.path.equals(path) && r.query != null && r.query.contains(query)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void autoNewsWithVideoIsCachedShownSwipedPlayedAndClosed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        NewsPlugin plugin = startPlugin(grid("\"nC\":{\"pS\":\"all\",\"cs\":["
                + creative("a1", "creative1.png", ",\"vU\":\"" + PROMO + "video1.mp4\"") + ","
                + creative("a2", "creative2.png", "") + "]}"));
        waitFor(() -> calls.contains("autoReady:true"));
        // images and video are cached
        assertEquals(3, new File(activity.getFilesDir(), "promocreatives").list().length);

        plugin.openAutoNews();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NewsViewPager pager = shownPager(dialog);
        // the first page plays its video to its end, then shows its image again
        View video = pager.getChildAt(0).findViewById(R.id.player_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(eventSent("video-started"));
        assertTrue(eventSent("video-completed"));
        assertEquals(View.INVISIBLE, video.getVisibility());

        int first = pager.getCurrentItem();
        dialog.findViewById(R.id.image_arrow_right).performClick();
        assertEquals(first + 1, pager.getCurrentItem());

        View close = dialog.findViewById(R.id.image_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(calls.toString(), calls.contains("closed:AutoNewsManager"));
        assertTrue(calls.contains("autoReady:false"));
    }

    @Test
    public void manualNewsButtonIsReadyAndNewsShownOnRequest() throws Exception {
        NewsPlugin plugin = startPlugin(grid("\"gC\":{\"cs\":[" + creative("m1", "creative1.png",
                ",\"btnImgUrl\":\"" + PROMO + "button1.png\",\"gBCU\":\"" + PROMO + "click?b=m1\"") + "]}"));
        final String button = new File(new File(activity.getFilesDir(), "promocreatives"), Util.SHA1(PROMO + "button1.png")).getPath();
        waitFor(() -> calls.contains("button:" + button));
        assertTrue(calls.toString(), calls.contains("manualReady:{\"ready\":true,\"placements\":[\"default\"]}"));

        plugin.openManualNews();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shownPager(dialog);
        waitFor(() -> requested("/promo/click", "b=m1"));
        dialog.findViewById(R.id.image_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("closed:ManualNewsManager"));
    }

    @Test
    public void interstitialNewsIsFetchedFromThePromoAddressAndShown() throws Exception {
        startPlugin(grid("\"pIU\":\"" + PROMO + "interstitial?s=1\""));
        NewsProvider.init(activity, new OnNewsProvider() {
            public void onReadyToShow(boolean ready) { calls.add("interstitialReady:" + ready); }
            public void onShowFailed() { calls.add("showFailed"); }
            public void onLoadFailed() { calls.add("loadFailed"); }
            public void onWillClose() { calls.add("willClose"); }
            public void onAdShowSuccess() { calls.add("shown"); }
            public void onNewsClick() { }
        }, null);

        NewsProvider.fetch();
        waitFor(() -> calls.contains("interstitialReady:true"));
        assertTrue(requested("/promo/interstitial", "f=iC"));

        NewsProvider.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shownPager(dialog);
        assertTrue(calls.contains("shown"));
        dialog.findViewById(R.id.image_close).performClick();
        assertTrue(calls.toString(), calls.contains("willClose"));
        assertTrue(calls.contains("closed:InterstitialNewsManager"));
    }

    @Test
    public void impressionAndClickReachAnalyticsAndNewsWithoutCreativesIsNotShown() throws Exception {
        NewsPlugin plugin = startPlugin(grid("\"nC\":{\"cs\":[" + creative("a1", "creative1.png",
                ",\"aU\":\"" + PROMO + "store\"") + "]}"));
        waitFor(() -> calls.contains("autoReady:true"));
        plugin.openAutoNews();
        NewsViewPager pager = shownPager(ShadowDialog.getLatestDialog());
        waitFor(() -> requested("/promo/imp", "c=a1&cT=static"));
        assertTrue(eventSent("creative-show"));

        View page = pager.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> requested("/promo/click", "c=a1&cT=static"));
        assertTrue(eventSent("creative-click"));
        assertEquals(PROMO + "store", shadowOf(activity).getNextStartedActivity().getDataString());

        // the next grid's news has only a creative without its image: it is not shown
        calls.clear();
        Util.storeData(activity, "jsonResponse", grid("\"nC\":{\"cs\":[{\"id\":\"b1\",\"btnTxt\":\"Play\"}]}").replace("1000", "2000"));
        plugin.onGridReady();
        waitFor(() -> eventSent("parse-error-creative"));
        ShadowDialog.reset();
        plugin.openAutoNews();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(calls.toString(), calls.contains("canceled"));
    }
}
