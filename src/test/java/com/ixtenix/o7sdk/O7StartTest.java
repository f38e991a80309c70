/*
 * Runs the O7 SDK's start through AppStartTest and checks the grid download against StandInServer.
 * The first start downloads and applies the grid, and a second activity reuses the stored grid. An
 * unreachable server ends in event -1101. A second fetch after a network change keeps the
 * configured server. setUp registers one listener for EventBus ids -1100 and -1101 that appends
 * each id to events, and tests read that list. waitFor and gridRequests are shared with other
 * tests in the package.
 */
package com.ixtenix.o7sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.ULConfig;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import host.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Job: O7 start. At game start ULOSeven starts the O7 SDK, which downloads the grid from the
 * stand-in server, applies it and reports it ready; a later start within the grid's time uses the
 * stored grid; a failed download takes the error path and the game goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class O7StartTest {
    static final String GRID_PATH = "/rest/talkingFriends/v4/Android/";

    /**
     * Ids received by the listener, in arrival order; cleared before a phase so later checks see
     * only that phase's events.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.clear();
        EventListener recorder = new EventListener() {
            @Override
            public void onEvent(int eventId, Object data) {
                events.add(eventId);
            }
        };
        // The same recorder is registered for both ids, so events holds whichever arrives.
        EventBus.getInstance().addListener(-1100, recorder);
        EventBus.getInstance().addListener(-1101, recorder);
    }

    /** Runs the main looper until the condition holds (background work runs meanwhile). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 rounds, idling the main looper and sleeping 20 ms each time, about 10
        // seconds in all. The final check makes a still-false condition fail with the message.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    static int gridRequests() {
        int n = 0;
        for (StandInServer.Request r : StandInServer.requests()) {
            n += "POST".equals(r.method) && GRID_PATH.equals(r.path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gridIsDownloadedAtStartAndReusedAtTheNextStart() throws Exception {
        final Activity game = AppStartTest.start().get();

        // Waits for both -1100 and stored grid contents; exactly one POST to GRID_PATH then shows
        // a single download.
        waitFor(() -> events.contains(-1100) && GridHelper.getInstance().getGridFileContents() != null);
        assertEquals(1, gridRequests());
        // applied: a key of the reply is stored
        assertEquals("standin-udid-hash", O7SDK.getUDIDHash(game));
        assertEquals("http://127.0.0.1:18080/privacy-policy", O7SDK.getPrivacyURL(true));

        // the game is started again: the stored grid is still valid and is not downloaded again
        events.clear();
        // The main looper is idled before and after a short sleep so any fetch the second activity
        // starts would be recorded. A count still at 1 shows there was no second download.
        Activity again = Robolectric.buildActivity(GameActivity.class, new android.content.Intent(game, GameActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gridRequests());
        assertEquals("standin-udid-hash", O7SDK.getUDIDHash(again));
    }

    @Test
    public void failedGridDownloadFiresTheErrorAndTheGameGoesOn() throws Exception {
        // nothing listens there
        ULConfig.getConfigJsonObject().set(O7SDK.SERVER_SETTING, "http://127.0.0.1:9");

        Activity game = AppStartTest.start().get();

        waitFor(() -> events.contains(-1101));
        assertTrue(!events.contains(-1100));
        // With the download failed, no UDID hash is stored, yet a country code is still available.
        assertEquals(null, GridManager.getUdidHash(game));
        assertNotEquals(null, O7SDK.getCountryCode());
    }

    @Test
    public void aSecondGridFetchInTheSessionKeepsTheConfiguredServer() throws Exception {
        ActivityController<? extends Activity> controller = AppStartTest.start();
        waitFor(() -> events.contains(-1100));

        // pause, a better network (wifi), resume: the grid is fetched again
        controller.pause();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected wifi is set while paused, before resume. gridRequests reaching 2 confirms the
        // second fetch.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        events.clear();
        controller.resume();
        waitFor(() -> events.contains(-1100));
        assertEquals(2, gridRequests());

        // events still go to the configured server
        O7SDK.addAndSendEvent("after-second-grid", "app-features", null, null, null, null, null, null, null, true);
        // eventsPosted filters by this app's uid, so the wait passes only once the event is
        // recorded by StandInServer after the second grid fetch.
        waitFor(() -> O7GameJobsTest.eventsPosted().contains("after-second-grid"));
    }
}
