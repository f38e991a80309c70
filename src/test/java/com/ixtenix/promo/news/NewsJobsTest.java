/*
 * Runs the news features end to end in a started app. setUp starts StandInServer and gives every
 * media source a short duration. It seeds the session preferences so that auto news may show, and
 * only then starts the app. Each test polls with waitFor until the app has acted, then checks
 * three things: what the O7 controller logged (heard), which promo addresses were asked for
 * (requested), and which analytics bodies were uploaded (eventsPosted). The tests show news
 * through O7SDK or NewsProvider and look into the dialog's NewsViewPager.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.norrovia.core.AppStartTest;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The news jobs from the app's start: the grid served by the stand-in server holds auto news (a
 * video creative, an image creative and one without its image), manual news and the interstitial
 * promo address; the O7 module's controller hears the news ready and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * Cached creatives are named by the SHA1 of this base plus the file name, so the test can find
     * them only if this matches the addresses the app downloads from.
     */
    static final String PROMO = "http://127.0.0.1:" + StandInServer.PORT + "/promo/";

    private ActivityController<? extends Activity> game;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.clear();
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay. Every video
        // therefore lasts 1000 ms and is prepared at once, which is why three seconds of looper
        // time later is enough for it to play to its end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a returning player: the last session ended 10 minutes ago, so this one may show auto news
        long now = System.currentTimeMillis();
        // These values must be written before AppStartTest.start(), because the app decides on its
        // session while it starts. The gap is 1200000 − 600000 = 600000 ms between start and end,
        // and the end lies 600 s back, which is past 180 s.
        RuntimeEnvironment.getApplication().getSharedPreferences("NewsHelper.Session", 0).edit()
                .putLong("NewsHelper.Session.Start", now - 1200000).putLong("NewsHelper.Session.End", now - 600000).apply();
        game = AppStartTest.start();
        activity = game.get();
    }

    /**
     * Waits for at most 3000 rounds. Each round runs everything queued on the paused main looper
     * and then sleeps 10 ms so background downloads can move on, which is about 30 s in all. The
     * condition is checked once more for the assertion, so one that turns true in the last round
     * still passes.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** What the O7 module's controller heard. */
    static boolean heard(String what) {
        // Only an exact message counts. "onAutoNewsReady:true" is therefore never matched by a
        // later "onAutoNewsReady:false", and the reverse also holds.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ULOSeven")) {
            if (item.msg.equals("onInitModule----" + what)) {
                return true;
            }
        }
        return false;
    }

    static boolean requested(String path, String query) {
        for (StandInServer.Request r : StandInServer.requests()) {
            // Requests without a query are skipped. The match is a substring of the raw query, so
            // the parameters must appear in the same order and spelling, as in "c=a1&cT=video".
            if (r.path.equals(path) && r.query != null && r.query.contains(query)) {
                return true;
            }
        }
        return false;
    }

    static String eventsPosted() {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            // The bodies of all uploads to the events path are joined into one string, so a check
            // for an event name passes whichever upload carried it.
            if ("POST".equals(r.method) && "/rest/data/1/events".equals(r.path)) {
                sb.append(r.bodyText());
            }
        }
        return sb.toString();
    }

    private static NewsViewPager shownPager(Dialog dialog) throws Exception {
        assertTrue(dialog.isShowing());
        final NewsViewPager pager = dialog.findViewById(R.id.view_pager_news);
        // Pages are inspected only once the pager has built children and has moved off item 0.
        waitFor(() -> pager.getChildCount() > 0 && pager.getCurrentItem() > 0);
        return pager;
    }

    /** The page the pager opened with, which it builds first. */
    private static View primaryPage(NewsViewPager pager) {
        return pager.getChildAt(0);
    }

    @Test
    public void autoNewsWithVideoIsCachedShownSwipedPlayedAndClosed() throws Exception {
        waitFor(() -> heard("onAutoNewsReady:true"));
        // the images and the video are downloaded and cached
        for (String file : new String[]{"creative1.png", "creative2.png", "video1.mp4"}) {
            // The cache path is filesDir/promocreatives/SHA1(PROMO + name), one file per creative
            // image or video.
            final File cached = new File(new File(activity.getFilesDir(), "promocreatives"), Util.SHA1(PROMO + file));
            waitFor(cached::isFile);
        }

        assertTrue(O7SDK.showAutoNews());
        Dialog dialog = ShadowDialog.getLatestDialog();
        NewsViewPager pager = shownPager(dialog);
        // the video creative comes first: it plays to its end, then its image shows again
        View page = primaryPage(pager);
        assertEquals(View.VISIBLE, page.findViewById(R.id.player_view).getVisibility());
        // Three seconds of looper time is more than the 1000 ms video, so playback has ended and
        // the player view is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_creative).getVisibility());

        int first = pager.getCurrentItem();
        dialog.findViewById(R.id.image_arrow_right).performClick();
        // The right arrow moves exactly one item forward.
        assertEquals(first + 1, pager.getCurrentItem());
        // the page left behind is taken out of the pager: the current one and its two neighbours stay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the page change settles, only three pages stay as children.
        assertEquals(3, pager.getChildCount());

        View close = dialog.findViewById(R.id.image_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(heard("onAutoNewsClosed"));
        // shown once: not ready again
        assertTrue(heard("onAutoNewsReady:false"));
        // Auto news is shown once per session, so a second show is refused.
        assertFalse(O7SDK.showAutoNews());
    }

    @Test
    public void manualNewsIsReadyForItsButtonAndShownOnRequest() throws Exception {
        waitFor(() -> heard("onManualNewsReady:true"));
        // the button's impression is reported once its image is ready
        waitFor(() -> requested("/promo/imp", "b=m1"));

        assertTrue(O7SDK.showManualNews());
        Dialog dialog = ShadowDialog.getLatestDialog();
        shownPager(dialog);
        // After manual news is opened, a click for button m1 is expected on the promo click
        // address.
        waitFor(() -> requested("/promo/click", "b=m1"));
        // back closes it
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(heard("onManualNewsClosed"));
    }

    @Test
    public void interstitialNewsIsFetchedFromThePromoAddressAndShown() throws Exception {
        waitFor(() -> heard("onManualNewsReady:true"));
        // The list is synchronized because the callbacks may add to it from other threads while
        // the test thread reads it through waitFor.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        NewsProvider.init(activity, new OnNewsProvider() {
            public void onReadyToShow(boolean ready) { calls.add("ready:" + ready); }
            public void onShowFailed() { calls.add("showFailed"); }
            public void onLoadFailed() { calls.add("loadFailed"); }
            public void onWillClose() { calls.add("willClose"); }
            public void onAdShowSuccess() { calls.add("shown"); }
            public void onNewsClick() { }
        }, null);

        NewsProvider.fetch();
        waitFor(() -> calls.contains("ready:true"));
        // The fetch must have asked the interstitial address with a query containing "s=1&uid=".
        assertTrue(requested("/promo/interstitial", "s=1&uid="));

        NewsProvider.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shownPager(dialog);
        // The "shown" callback must already have come by the time the pager is up.
        assertTrue(calls.contains("shown"));
        dialog.findViewById(R.id.image_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(calls.toString(), calls.contains("willClose"));
    }

    @Test
    public void impressionAndClickReachAnalyticsAndACreativeWithoutItsImageIsNotShown() throws Exception {
        waitFor(() -> heard("onAutoNewsReady:true"));
        assertTrue(O7SDK.showAutoNews());
        NewsViewPager pager = shownPager(ShadowDialog.getLatestDialog());
        // a3 has no image: only a1 and a2 are pages
        assertEquals(2 * com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter.LOOPS_COUNT, pager.getAdapter().getCount());
        waitFor(() -> requested("/promo/imp", "c=a1&cT=video"));

        // a tap on the playing video creative
        View page = primaryPage(pager);
        // The tap lands at the middle of the width and one third down the page, on the playing
        // video.
        float x = page.getWidth() / 2f, y = page.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> requested("/promo/click", "c=a1&cT=video"));
        Application app = RuntimeEnvironment.getApplication();
        // The click opens an activity whose data is PROMO + "store". Robolectric records this
        // intent rather than launching it.
        assertEquals(PROMO + "store", shadowOf(app).getNextStartedActivity().getDataString());

        // the game goes to the background: the news closes (a click closes it); the next upload takes the events
        game.pause();
        GridManager.getBigQueryTracker().sendEventsToBackend(true, true);
        waitFor(() -> eventsPosted().contains("creative-click"));
        assertTrue(eventsPosted().contains("creative-show"));
        assertTrue(heard("onAutoNewsClosed"));
    }
}
