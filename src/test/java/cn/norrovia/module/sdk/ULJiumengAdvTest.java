/*
 * Drives the ad jobs of ULJiumengAdv under Robolectric. Tests start the program through the logo
 * and splash activities or through AppStartTest.start, send game commands, and advance the main
 * looper's clock. They then read what the game received, the texts of dialogs and views, and the
 * rows posted to StandInServer. Fill is controlled through the FILLED sets of two SDK classes and,
 * for the third platform, by rewriting the configuration handed to ADShow's selector. tearDown
 * puts the removed positions back, and the protected fields let a subclass rerun every test with
 * other values.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.ULLogoActivity;
import cn.norrovia.core.ULSplashActivity;
import cn.norrovia.utils.ULNotchPhone;

import com.calvoria.ij.h.AdEvents;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import host.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.ADShow;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The ad jobs of ULJiumengAdv from the program's start, on the platform the shipped ad configuration
 * picks (GDT). TtJiumengAdvTest runs the same jobs with the configuration picking TT.
 */
@RunWith(RobolectricTestRunner.class)
public class ULJiumengAdvTest {
    /** Name of the platform in the stand-ins' creatives. */
    protected String platform = "GDT";
    /** The ad configuration the test runs with: the shipped one. */
    protected String config;

    @Before
    public void setUp() throws Exception {
        // Read fresh before each test, relative to the working directory. noAdAnywhere rewrites
        // only a copy passed to the selector, so this field keeps the shipped text.
        config = new String(Files.readAllBytes(Paths.get("src/main/assets/ad_config.json")), "UTF-8");
    }

    /** No platform has an ad: GDT's and TT's stand-ins have none, FAD's server answers "no ad". */
    protected void noAdAnywhere(String gdt, String tt) throws Exception {
        // Removing the two positions takes them out of both SDKs' FILLED sets; tearDown adds the
        // four known positions back, so the removal lasts one test.
        com.qq.e.comm.StandIn.FILLED.remove(gdt);
        com.bytedance.sdk.openadsdk.StandIn.FILLED.remove(tt);
        // selector is a static field, set with a null target. The new PlatformSelector replaces
        // the order built at start, with every match of fad-[a-z]+ in the config renamed, so a
        // name like "fad-inter" becomes "fad-none".
        Field selector = ADShow.class.getDeclaredField("selector");
        selector.setAccessible(true);
        selector.set(null, new PlatformSelector(new JSONArray(config.replaceAll("fad-[a-z]+", "fad-none"))));
    }

    /** Runs the main looper until the condition holds (FAD's requests answer on their own threads). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 150 rounds, each advancing the looper's clock 200 ms and then sleeping 100 ms of
        // real time for background threads. That is about 30 s of looper time and 15 s of wall
        // time. If the condition never holds the method returns without failing, and the caller's
        // next assert reports it.
        for (int tries = 0; tries < 150; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The condition is checked only after idling, so even one that is already true costs a
            // 200 ms step.
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        // Restores the positions tests may remove, so each test starts with interstitial and
        // splash fill on both platforms.
        com.qq.e.comm.StandIn.FILLED.addAll(Arrays.asList("gdt-inter", "gdt-splash"));
        com.bytedance.sdk.openadsdk.StandIn.FILLED.addAll(Arrays.asList("tt-inter", "tt-splash"));
    }

    static void idle(int seconds) {
        // idleFor moves the paused looper's clock forward and runs every task due by then, so
        // countdowns and refresh timers fire with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static JsonObject request(String advId) {
        // userData is the advId prefixed with "u-", so "1002" gives "u-1002"; results then shows
        // whether both came back unchanged.
        return new JsonObject().add("advId", advId).add("userData", "u-" + advId);
    }

    /** The ad results the game got: "advType result advId userData". */
    static List<String> results(GameActivity game) {
        List<String> out = new ArrayList<>();
        // Each received entry is an Object[] whose [0] is the command path and [1] a JSON object;
        // other paths are skipped. A show result becomes, for example, "interstitial show 1002
        // u-1002", a close result "closeAdvResult 1 1004", and missing fields read as "" or 0.
        for (Object[] call : game.received) {
            JsonObject data = ((JsonValue) call[1]).asObject();
            if ("/c/showAdvResult".equals(call[0])) {
                out.add(data.getString("advType", "") + " " + data.getString("result", "") + " "
                        + data.getString("advId", "") + " " + data.getString("userData", ""));
            } else if ("/c/closeAdvResult".equals(call[0])) {
                out.add("closeAdvResult " + data.getInt("code", 0) + " " + data.getString("advId", ""));
            }
        }
        return out;
    }

    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog was ever shown or the latest one is dismissed, so a contains check
        // fails with an empty message.
        return dialog != null && dialog.isShowing() ? AdEvents.texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Starts the program up to its splash screen (launcher logo first). */
    static ULSplashActivity startSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume; the logo then starts the next activity through the
        // application, which the shadow records instead of launching.
        Robolectric.buildActivity(ULLogoActivity.class, launch).setup();
        idle(10);
        // getNextStartedActivity pops the oldest recorded intent, so this checks that the logo's
        // first launch was the splash.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(ULSplashActivity.class.getName(), splash.getComponent().getClassName());
        return Robolectric.buildActivity(ULSplashActivity.class, splash).setup().get();
    }

    static void assertGameStarted() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The one-element array lets the anonymous Callable keep the intent it polled, because
        // getNextStartedActivity consumes it and a second call would return the next one.
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = app.getNextStartedActivity()) != null;
            }
        });
        assertGameStarted(next[0]);
    }

    static void assertGameStarted(Intent next) {
        // next is null when idleUntil ran out of rounds without any activity being started.
        assertNotNull("the game activity was not started", next);
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashShowsTheAdCountsDownAndGoesOnToTheGame() throws Exception {
        ULSplashActivity splash = startSplash();
        // idle() runs only tasks already due without moving the clock, so the countdown still
        // shows its starting value.
        shadowOf(Looper.getMainLooper()).idle();
        View content = splash.getWindow().getDecorView();
        assertTrue(AdEvents.texts(content), AdEvents.texts(content).contains("GDT splash gdt-splash"));
        View skip = AdEvents.find(content, "点击跳过");
        // The skip view's text is its label plus the seconds left: 5 at first, 4 after one idled
        // second.
        assertEquals("点击跳过 5", AdEvents.find(content, "点击跳过").getText().toString());
        idle(1);
        assertEquals("点击跳过 4", AdEvents.find(content, "点击跳过").getText().toString());
        // Clicking skip ends the splash at once; the following second lets the start of the game
        // activity be recorded.
        skip.performClick();
        idle(1);
        assertGameStarted();
    }

    @Test
    public void splashAdOutlastsTheWaitAndEndsTheSplashItself() throws Exception {
        startSplash();
        // After 4 s nothing has started, because the ad's five-second countdown is still running;
        // 2 s more, 6 s in all, and the ad has started the game.
        idle(4);
        assertNull("the wait cut the ad short", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle(2);
        assertGameStarted();
    }

    /** GDT has no splash: the order moves on to TT, whose splash shows and is reported as shown. */
    @Test
    public void splashFallsBackToTtWhichShowsAndIsCounted() throws Exception {
        // The recorded requests are cleared so reports reads only rows sent during this test.
        StandInServer.start();
        StandInServer.clear();
        com.qq.e.comm.StandIn.FILLED.remove("gdt-splash");
        ULSplashActivity splash = startSplash();
        shadowOf(Looper.getMainLooper()).idle();
        View ad = AdEvents.find(splash.getWindow().getDecorView(), "TT splash tt-splash");
        assertTrue("the TT splash is not seen", ad != null && ad.isShown());
        AppStartTest.waitFor("exposure report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until a row with TotalType 3 for tt-splash has been posted.
                return reports("tt-splash").contains("3");
            }
        });
    }

    @Test
    public void splashWithNoAdGoesOnToTheGameAtOnce() throws Exception {
        noAdAnywhere("gdt-splash", "tt-splash");
        startSplash();
        // Under Robolectric uptimeMillis is the looper's clock, moved by idleUntil's idleFor
        // steps, so the 5000 ms bound is looper time, not wall time.
        long start = SystemClock.uptimeMillis();
        assertGameStarted();
        assertTrue("went on only at the splash timeout", SystemClock.uptimeMillis() - start < 5000);
    }

    /** The ad report server's rows for a position: their TotalType values in order. */
    static String reports(String positionCode) {
        StringBuilder out = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            // Each matching body adds only its TotalType digits. The greedy regex replaces the
            // whole body with group 1, the last TotalType in it, so three rows with 0, 1 and 3
            // give "013".
            if ("/api/Total".equals(r.path) && r.bodyText().contains("\"PositionCode\":\"" + positionCode + "\"")) {
                out.append(r.bodyText().replaceAll(".*\"TotalType\":(\\d+).*", "$1"));
            }
        }
        return out.toString();
    }

    @Test
    public void interstitialIsShownAndClosedAndNoAdFails() throws Exception {
        StandInServer.start();
        StandInServer.clear();
        GameActivity game = (GameActivity) AppStartTest.start().get();
        // Clears what the start delivered so the expected list holds only this request's results.
        game.received.clear();
        assertTrue(game.sendCommand("eventShowJiumengInterAdv", request("1002")));
        idle(1);
        assertTrue(dialogTexts(), dialogTexts().contains(platform + " interstitial"));
        // Clicking the close view and idling a second produces the close result after the show
        // result.
        AdEvents.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "×").performClick();
        idle(1);
        assertEquals("[interstitial show 1002 u-1002, interstitial close 1002 u-1002]", results(game).toString());
        // With platform "GDT" this is "gdt-inter", the position code the reports are filed under.
        final String position = platform.toLowerCase() + "-inter";
        // each report is sent from a thread of its own, so they may arrive in either order
        AppStartTest.waitFor("request and success reports", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports(position).contains("0") && reports(position).contains("1");
            }
        });

        game.received.clear();
        // A second request with no fill anywhere must end in a single failed result. idleUntil
        // waits because the last platform answers off the main thread.
        noAdAnywhere("gdt-inter", "tt-inter");
        final GameActivity host = game;
        game.sendCommand("eventShowJiumengInterAdv", request("1002"));
        idle(1);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.received.isEmpty();
            }
        });
        assertEquals("[interstitial failed 1002 u-1002]", results(game).toString());
    }

    @Test
    public void rewardVideoIsPreloadedThenShownRewardedAndClosed() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        // One idled second after the start, before the request, gives the video time to preload.
        idle(1);
        game.received.clear();
        game.sendCommand("eventShowJiumengVideoAdv", request("1003"));
        idle(1);
        assertTrue(dialogTexts(), dialogTexts().contains(platform + " reward video"));
        assertEquals("[video show 1003 u-1003]", results(game).toString());
        // Five more seconds send the close result while the dialog still shows; only the close
        // click dismisses it.
        idle(5);
        assertEquals("[video show 1003 u-1003, video close 1003 u-1003]", results(game).toString());
        AdEvents.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "×").performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannerShowsAtItsGravityRefreshesAndCloses() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        game.received.clear();
        game.sendCommand("eventShowJiumengBannerAdv", request("1004"));
        idle(1);
        View content = game.getWindow().getDecorView();
        android.widget.TextView banner = AdEvents.find(content, platform + " banner");
        assertNotNull(AdEvents.texts(content), banner);
        // The banner text ends with its load count: "#1" at first, "#2" after one refresh.
        assertTrue(banner.getText().toString().endsWith("#1"));
        FrameLayout container = bannerContainer(banner);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The container's margins must equal the notch sizes in the order top, left, bottom,
        // right, matching indices 0 to 3 of getNotchSize's array.
        int[] notch = ULNotchPhone.getNotchSize(game);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(notch[0] + "," + notch[1] + "," + notch[2] + "," + notch[3],
                params.topMargin + "," + params.leftMargin + "," + params.bottomMargin + "," + params.rightMargin);
        assertEquals("[banner show 1004 u-1004]", results(game).toString());

        // 31 seconds of looper time bring exactly one refresh under the default interval.
        idle(31);
        assertTrue(AdEvents.find(content, platform + " banner").getText().toString().endsWith("#2"));

        // Closing answers with code 1 and hides the container as INVISIBLE, not GONE.
        game.sendCommand("/c/closeAdv", request("1004"));
        idle(1);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertTrue(results(game).toString(), results(game).contains("closeAdvResult 1 1004"));
    }

    @Test
    public void bannerRefreshesAtItsConfiguredTime() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        // Set after the start but before the banner request: at 31 s the banner is still "#1", and
        // at 61 s it has become "#2".
        cn.norrovia.core.ULConfig.getConfigJsonObject().set("i_sdk_adb_jiumeng_banner_refresh_time", "60");
        game.sendCommand("eventShowJiumengBannerAdv", request("1004"));
        idle(31);
        View content = game.getWindow().getDecorView();
        assertTrue(AdEvents.texts(content), AdEvents.find(content, platform + " banner").getText().toString().endsWith("#1"));
        idle(30);
        assertTrue(AdEvents.texts(content), AdEvents.find(content, platform + " banner").getText().toString().endsWith("#2"));
    }

    @Test
    public void bannerClosedWhileItLoadsStaysHidden() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        game.received.clear();
        game.sendCommand("eventShowJiumengBannerAdv", request("1004"));
        // runOneTask runs only the first queued main-looper task, so the close arrives while the
        // banner is still loading. The banner that loads later must stay in the hidden container,
        // and no show result may be sent.
        shadowOf(Looper.getMainLooper()).runOneTask();
        game.sendCommand("/c/closeAdv", request("1004"));
        idle(1);
        View content = game.getWindow().getDecorView();
        assertEquals(View.INVISIBLE, bannerContainer(AdEvents.find(content, platform + " banner")).getVisibility());
        assertEquals("[closeAdvResult 1 1004]", results(game).toString());
    }

    /** The module's banner container: the FrameLayout that was added to the activity's content. */
    private static FrameLayout bannerContainer(View view) {
        View current = view;
        // Climbs parents until the next one has the id android.R.id.content, so the view returned
        // is the direct child of the content view.
        while (current.getParent() instanceof View && ((View) current.getParent()).getId() != android.R.id.content) {
            current = (View) current.getParent();
        }
        return (FrameLayout) current;
    }
}
