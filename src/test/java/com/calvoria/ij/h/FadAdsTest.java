package com.calvoria.ij.h;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.ij.f.d.download.service.FADDLService;
import com.ij.f.d.download.util.FileUtils;
import com.ij.fad.data.FADSplashProxy;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The FAD platform (4): ads from the FAD server, shown, clicked and reported. */
@RunWith(RobolectricTestRunner.class)
public class FadAdsTest {
    private final List<String> events = new ArrayList<>();

    @Before
    public void fadOnly() throws Exception {
        StandInServer.start();
        StandInServer.clear();
        ADShow.init(org.robolectric.RuntimeEnvironment.getApplication());
        ADShow.selector = new PlatformSelector(new JSONArray("[{PositionType: 2, Data: {GroupIndex: [{AdPlatform: 4, AppID: 'fad-app',"
                + " PositionCode: 'fad-splash', Proportion: 1, OrderIndex: 1}]}}]"));
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /** TotalType of each report of the position that the FAD report server got, in order. */
    static String reports(String posId) throws Exception {
        StringBuilder types = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            if (r.path.equals("/api/Total") && r.bodyText().contains(posId)) {
                JSONObject report = new JSONObject(r.bodyText());
                assertEquals("fad-medium", report.getString("MediumCode"));
                types.append(report.getInt("TotalType"));
            }
        }
        return types.toString();
    }

    @Test
    public void splashShowsCountsDownAndIsClicked() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        TextView skip = new TextView(activity);
        skip.setText("skip");
        ADShow.getInstance().addSplash(activity, container, skip, 3000, false, new ADSplashListener() {
            public void onSuccess() { events.add("shown"); }
            public void onError(ADError error) { events.add("error " + error.getErrorMsg()); }
            public void onDismissed() { events.add("dismissed"); }
            public void onTick(long ms) { }
            public void onClicked() { events.add("clicked"); }
        });
        await(() -> events.contains("shown"));
        FADSplashProxy.SplashView splash = (FADSplashProxy.SplashView) container.getChildAt(0);
        assertEquals("skip 5", skip.getText().toString());
        await(() -> splash.imageView.getDrawable() != null);
        splash.imageView.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/fad/page", browser.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("skip 2", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("[shown, clicked, dismissed]", events.toString());
        await(() -> reports("fad-splash").length() == 4);
        assertEquals("0134", reports("fad-splash"));
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void interstitialShowsAndItsDownloadAdFetchesTheApk() throws Exception {
        ADShow.selector = new PlatformSelector(new JSONArray("[{PositionType: 12, Data: {GroupIndex: [{AdPlatform: 4, AppID: 'fad-app',"
                + " PositionCode: 'fad-inter', Proportion: 1, OrderIndex: 1}]}}]"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADShow.getInstance().addInterstitial(activity, true, new ADListener() {
            public void onSuccess() { events.add("shown"); }
            public void onError(ADError error) { events.add("error " + error.getErrorMsg()); }
            public void onClose() { events.add("closed"); }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> events.contains("shown"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AdNative2Image2Text card = find(dialog.getWindow().getDecorView(), AdNative2Image2Text.class);
        assertNotNull(find(card, TextView.class));
        card.performClick();
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(FADDLService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(FADDLService.class, download).create().startCommand(0, 1);
        File apk = new File(FileUtils.getDownloadDir(activity), "game.apk");
        byte[] served = Files.readAllBytes(new File("stubs/standin/data/fad/game.apk").toPath());
        await(() -> apk.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        card.getChildAt(card.getChildCount() - 1).performClick();
        assertEquals("[shown, closed]", events.toString());
        assertTrue(!dialog.isShowing());
        await(() -> reports("fad-inter").length() == 4);
        assertEquals("0134", reports("fad-inter"));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> !events.isEmpty());
        assertEquals("[5004 no fad]", events.toString());
        await(() -> reports("fad-none").length() == 2);
        assertEquals("02", reports("fad-none"));
    }

    @Test
    public void failedDownloadStopsTheService() throws Exception {
        Intent download = new Intent().putExtra("apk_url", "http://127.0.0.1:18080/fad/missing.apk");
        FADDLService service = Robolectric.buildService(FADDLService.class, download).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
