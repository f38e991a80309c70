package com.calvoria.ij.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.norrovia.module.sdk.FadJiumengAdvTest;

import com.calvoria.ij.ads.PlatformSelector;
import com.ij.f.d.download.service.FADDLService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The FAD platform's branches: a server answer with no ad, a download that fails. */
@RunWith(RobolectricTestRunner.class)
public class FadAdsTest {
    /**
     * Filled from the listener callbacks on the main looper and read by the await conditions.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void server() {
        StandInServer.start();
        StandInServer.clear();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds,
        // because work on other threads may post its results back; the final call asserts, so a
        // timeout fails the test instead of passing quietly.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void noAdAnswerIsReportedAsNoAd() throws Exception {
        ADShow.selector = new PlatformSelector(new JSONArray("[{PositionType: 12, Data: {GroupIndex: [{AdPlatform: 4, AppID: 'fad-app',"
                + " PositionCode: 'fad-none', Proportion: 1, OrderIndex: 1}]}}]"));
        ADShow.getInstance().addInterstitial(Robolectric.buildActivity(Activity.class).setup().get(), true, new ADListener() {
            public void onSuccess() { events.add("shown"); }
            public void onError(ADError error) { events.add(error.getErrorCode() + " " + error.getErrorMsg()); }
            public void onClose() { events.add("closed"); }
        });
        // Advances the looper clock 100 ms so that delayed posts made while requesting the
        // interstitial run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> !events.isEmpty());
        // Only the error arrives: neither onSuccess nor onClose follows a no-ad answer.
        assertEquals("[5004 no fad]", events.toString());
        // Reports can land after the listener fires, so the test waits for two report characters
        // before it compares the exact string.
        await(() -> FadJiumengAdvTest.reports("fad-none").length() == 2);
        assertEquals("02", FadJiumengAdvTest.reports("fad-none"));
    }

    @Test
    public void failedDownloadStopsTheService() throws Exception {
        Intent download = new Intent().putExtra("apk_url", "http://127.0.0.1:18080/fad/missing.apk");
        // startCommand(0, 1) passes no flags and start id 1, running the download as a started
        // service would.
        FADDLService service = Robolectric.buildService(FADDLService.class, download).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
