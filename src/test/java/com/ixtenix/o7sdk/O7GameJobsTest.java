/*
 * Exercises jobs that run once the game has started: the age and gender gate fed by game commands,
 * the country, privacy URL and UDID hash taken from the grid, and the posting of analytics events.
 * startWithGrid and eventsPosted are static so O7PushTest and O7StartTest can reuse them. Tests
 * poll with O7StartTest.waitFor because downloads and posts finish on other threads. Event checks
 * read StandInServer's recorded POST bodies, filtered to this app's uid.
 */
package com.ixtenix.o7sdk;

import static com.ixtenix.o7sdk.O7StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import cn.norrovia.account.ULAccountService;
import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.NorroViaManager;

import com.eclipsesource.json.JsonArray;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

import host.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Jobs run from the game's start: the age and gender gate from the game's commands; country,
 * privacy link and UDID hash; analytics events posted to the events server, waiting while offline.
 */
@RunWith(RobolectricTestRunner.class)
public class O7GameJobsTest {
    /**
     * Path of the analytics POSTs; eventsPosted matches it exactly, query excluded.
     */
    static final String EVENTS_PATH = "/rest/data/1/events";

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.clear();
    }

    /**
     * Returns only once jsonResponse has a modification time and GridHelper holds grid contents,
     * so grid-dependent checks don't race the download.
     */
    static GameActivity startWithGrid() throws Exception {
        final GameActivity game = (GameActivity) AppStartTest.start().get();
        waitFor(() -> Util.lastModifiedData(game, "jsonResponse") > 0 && GridHelper.getInstance().getGridFileContents() != null);
        return game;
    }

    /** The events this app posted (earlier tests' apps may still be posting theirs). */
    static String eventsPosted() {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            // The uid is matched with its trailing &, so uid=12 does not match a query carrying
            // uid=123&.
            if ("POST".equals(r.method) && EVENTS_PATH.equals(r.path) && r.query.contains("uid=" + Util.getUID() + "&")) {
                sb.append(r.bodyText());
            }
        }
        return sb.toString();
    }

    private static JsonArray gateCommand(String tag) {
        // Builds the five-element command the game sends for the gate. The last element is the
        // tag, which the tests build from a fixed prefix followed by a birth year or a gender
        // choice.
        return new JsonArray().add("commonEventMultiField").add("").add("uiInfo").add("弹窗_年龄性别").add(tag);
    }

    @Test
    public void ageAndGenderFromTheGameFollowTheGridsAgeLimit() throws Exception {
        GameActivity game = startWithGrid();
        // Birth years are derived from the current year Y, so Y - 20 always gives an age of 20.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // the grid's age limit is 13: a 20-year-old passes, and the gender gate follows
        game.sendCommand("/c/megadataServer", gateCommand("选择年龄" + (year - 20)));
        assertTrue(O7SDK.isAgeGatePassed());
        assertTrue(O7SDK.mustShowGenderGate());
        game.sendCommand("/c/megadataServer", gateCommand("选择性别女"));
        // The gender is stored as an int in the com.ixtenix.agegate preferences. The default of -1
        // makes a missing value fail the check.
        assertEquals(2, game.getSharedPreferences("com.ixtenix.agegate", 0).getInt("ageGateGender", -1));

        // the gate was answered: a later answer is not asked for
        assertEquals(0, O7SDK.mustShowAgeGate(game));
    }

    @Test
    public void aUserAtTheAgeLimitFailsAndIsForgotten() throws Exception {
        GameActivity game = startWithGrid();
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Y - 13 puts the user exactly at the grid's limit, and the test expects that age to fail.
        game.sendCommand("/c/megadataServer", gateCommand("选择年龄" + (year - 13)));

        assertEquals(AgeGateState.AGE_GATE_FAILED, AgeGateInfo.getAgeGateState(game));
        assertFalse(O7SDK.isAgeGatePassed());
        // The result is 0, not the default -1, so the key is present with 0 rather than removed.
        assertEquals(0, game.getSharedPreferences("com.ixtenix.agegate", 0).getInt("ageGateYearOfBirth", -1));
        assertFalse(O7SDK.mustShowGenderGate());
    }

    @Test
    public void afterARelaunchACommandReachesO7OnceAndO7HasTheNewActivity() throws Exception {
        // the user leaves the game with back (the process stays) and opens it from the launcher again
        ActivityController<? extends Activity> first = AppStartTest.start();
        // a moment in the game: the start's first statistics row is written (its upload timer runs)
        CountDownLatch written = new CountDownLatch(1);
        // A Handler runs posted messages in order, so the latch opening means work posted to
        // writeHandler before it has run.
        ULAccountService.writeHandler.post(written::countDown);
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // Taking the first activity through destroy makes the relaunch below create a new activity
        // in the same process.
        first.pause().stop().destroy();
        GameActivity game = startWithGrid();
        // O7SDK's static activity field is read by reflection to check that it now refers to the
        // second activity.
        java.lang.reflect.Field activity = O7SDK.class.getDeclaredField("activity");
        activity.setAccessible(true);
        assertSame(game, activity.get(null));

        game.sendCommand("/c/megadataServer", new JsonArray().add("commonEventMultiField").add("").add("startedUI").add("年龄选择界面"));
        // the events go out in order: once a later one is out, every sharing-question is out too
        O7SDK.addAndSendEvent("after-question", "app-features", null, null, null, null, null, null, null, false);
        waitFor(() -> eventsPosted().contains("after-question"));
        // split with limit -1 keeps trailing empty parts, so parts minus one counts occurrences:
        // "x sharing-question y" gives 2 parts, one occurrence.
        assertEquals(1, eventsPosted().split("sharing-question", -1).length - 1);
    }

    @Test
    public void countryPrivacyLinkAndUdidHashComeFromTheGridAndTheUser() throws Exception {
        GameActivity game = startWithGrid();

        // the start saved the country it read and sent it as an event
        waitFor(() -> eventsPosted().contains("country-selected"));
        // the grid's settings are stored a moment after its file
        waitFor(() -> "http://127.0.0.1:18080/privacy-policy".equals(O7SDK.getPrivacyURL(true)));
        // the game's channel info carries the privacy link
        assertEquals("http://127.0.0.1:18080/privacy-policy", NorroViaManager.getChannelInfo().getString("privacyUrl", null));
        assertEquals("standin-udid-hash", O7SDK.getUDIDHash(game));
        assertTrue(O7SDK.isCountryCodeOverrideEnabled());

        // The call is expected both to change getCountryCode and to post an event whose p1 is DE.
        O7SDK.saveCountryAndSendEvent("DE", game);
        assertEquals("DE", O7SDK.getCountryCode());
        waitFor(() -> eventsPosted().contains("\"p1\":\"DE\""));
    }

    @Test
    public void eventsWaitWhileOfflineAndGoOutWithTheSession() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the app starts. The
        // half-second sleep gives any send a chance to run, and the empty result shows nothing was
        // posted.
        shadowOf(cm).setActiveNetworkInfo(null);

        GameActivity game = (GameActivity) AppStartTest.start().get();
        Thread.sleep(500);
        assertEquals("", eventsPosted());

        // back online: the next send takes the stored events, the session's among them
        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        O7SDK.addAndSendEvent("sharing-question", "app-features", null, null, null, null, null, null, null, false);
        waitFor(() -> eventsPosted().contains("sharing-question"));
        assertTrue(eventsPosted().contains("country-selected"));
        // The session event is recognised by its gid field in the posted JSON.
        assertTrue(eventsPosted().contains("\"gid\":\"session\""));
    }

    @Test
    public void onDemandEventsGoOutOnlyForGroupsTheGridTurnsOn() throws Exception {
        startWithGrid();

        // With the last argument true, the test expects only the group the grid turns on,
        // app-features, to be posted.
        O7SDK.addAndSendEvent("off-event", "group-not-in-grid", null, null, null, null, null, null, null, true);
        O7SDK.addAndSendEvent("on-event", "app-features", null, null, null, null, null, null, null, true);

        waitFor(() -> eventsPosted().contains("on-event"));
        // off-event is checked only after on-event has arrived.
        assertFalse(eventsPosted().contains("off-event"));
    }

    @Test
    public void aNormalSendWaitsForEnoughEventsAndTheInterval() throws Exception {
        startWithGrid();
        waitFor(() -> eventsPosted().contains("country-selected"));
        // This is GridManager's tracker, the one whose country-selected post was just awaited.
        // Only the call with both flags true returns true here.
        BigQueryTracker tracker = GridManager.getBigQueryTracker();

        assertFalse(tracker.sendEventsToBackend(false, false));
        // enough or not, the last send was just now
        assertFalse(tracker.sendEventsToBackend(true, false));
        assertTrue(tracker.sendEventsToBackend(true, true));
    }
}
