package cn.norrovia.module.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.ULSplashActivity;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.AdEvents;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.ij.f.d.download.service.FADDLService;
import com.ij.f.d.download.util.FileUtils;
import com.ij.fad.data.FADSplashProxy;

import host.GameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The FAD jobs from the program's start, with the ad configuration picking FAD (platform 4): ads
 * from the FAD server, shown, clicked, downloaded and reported to its report server.
 */
@RunWith(RobolectricTestRunner.class)
public class FadJiumengAdvTest {
    @Before
    public void fadPicked() throws Exception {
        StandInServer.start();
        // Cleared before each test, because reports() reads every request the server has recorded.
        StandInServer.clear();
        // Each pattern matches an entry of the given AdPlatform up to its Proportion with no
        // closing brace in between, so the change stays inside one object. There is only one
        // group, so $10 means group 1 followed by 0, turning a weight of 1 into 0; $11 likewise
        // turns platform 4's 0 into 1.
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/ad_config.json")), "UTF-8")
                .replaceAll("(\"AdPlatform\": [12],[^}]*\"Proportion\": )1", "$10")
                .replaceAll("(\"AdPlatform\": 4,[^}]*\"Proportion\": )0", "$11");
        // ADShow keeps its selector in a private static field, so the new selector applies to
        // every ad shown after this point.
        Field selector = ADShow.class.getDeclaredField("selector");
        selector.setAccessible(true);
        selector.set(null, new PlatformSelector(new JSONArray(config)));
    }

    /** TotalType of each report of the position that the FAD report server got, sorted (each is sent on its own thread). */
    public static String reports(String posId) throws Exception {
        StringBuilder types = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests()) {
            // A report belongs to a position when its body names the position id in quotes, and
            // every such report must carry the fad-medium code.
            if (r.path.equals("/api/Total") && r.bodyText().contains("\"" + posId + "\"")) {
                JSONObject report = new JSONObject(r.bodyText());
                assertEquals("fad-medium", report.getString("MediumCode"));
                types.append(report.getInt("TotalType"));
            }
        }
        // Sorting the digits removes arrival order from the result; for example, types 4, 0, 3 and
        // 1 in any order give 0134.
        char[] sorted = types.toString().toCharArray();
        java.util.Arrays.sort(sorted);
        return new String(sorted);
    }

    @Test
    public void splashShowsTheFadAdCountsDownIsClickedAndGoesOnToTheGame() throws Exception {
        final ULSplashActivity splash = ULJiumengAdvTest.startSplash();
        // Waits until the countdown shows 5; one more second must then bring it to 4.
        ULJiumengAdvTest.idleUntil(() -> AdEvents.find(splash.getWindow().getDecorView(), "点击跳过 5") != null);
        View content = splash.getWindow().getDecorView();
        ULJiumengAdvTest.idle(1);
        assertEquals("点击跳过 4", AdEvents.find(content, "点击跳过").getText().toString());
        final FADSplashProxy.SplashView ad = findSplash(content);
        ULJiumengAdvTest.idleUntil(() -> ad.imageView.getDrawable() != null);
        assertTrue(ad.imageView.getDrawable() != null);
        // Clicking the image opens the ad's landing page, which shows up as the data of the next
        // started activity.
        ad.imageView.performClick();
        assertEquals("http://127.0.0.1:18080/fad/page", shadowOf(splash).getNextStartedActivity().getDataString());
        ULJiumengAdvTest.assertGameStarted();
        // The four reports are awaited before the comparison because each one arrives on its own
        // thread.
        ULJiumengAdvTest.idleUntil(() -> reports("fad-splash").length() == 4);
        assertEquals("0134", reports("fad-splash"));
    }

    private static FADSplashProxy.SplashView findSplash(View view) {
        if (view instanceof FADSplashProxy.SplashView) {
            return (FADSplashProxy.SplashView) view;
        }
        // The loop condition also ends the search at once for a view that is not a group.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            FADSplashProxy.SplashView found = findSplash(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void interstitialShowsAndItsDownloadAdFetchesTheApk() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        game.received.clear();
        // received is cleared first so the results hold only this show and its close.
        game.sendCommand("eventShowJiumengInterAdv", ULJiumengAdvTest.request("1002"));
        ULJiumengAdvTest.idleUntil(() -> ULJiumengAdvTest.dialogTexts().contains("FAD game"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View card = AdEvents.find(dialog.getWindow().getDecorView(), "FAD game");
        // Climbs the parents from the title text up to the AdNative2Image2Text card, which is the
        // view that handles the click.
        while (!(card instanceof AdNative2Image2Text)) {
            card = (View) card.getParent();
        }
        card.performClick();
        // Robolectric only records the started service's intent, so the test builds FADDLService
        // itself and starts it with flags 0 and start id 1.
        Intent download = shadowOf(game).getNextStartedService();
        assertEquals(FADDLService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(FADDLService.class, download).create().startCommand(0, 1);
        final File apk = new File(FileUtils.getDownloadDir(game), "game.apk");
        final byte[] served = Files.readAllBytes(Paths.get("stubs/standin/data/fad/game.apk"));
        // The download runs off the main thread, so the file length is polled until it matches the
        // served file, and only then are the bytes compared.
        ULJiumengAdvTest.idleUntil(() -> apk.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The close mark dismisses the dialog, and its close result follows the show result.
        AdEvents.find(card, "╳").performClick();
        assertTrue(!dialog.isShowing());
        assertEquals("[interstitial show 1002 u-1002, interstitial close 1002 u-1002]", ULJiumengAdvTest.results(game).toString());
        ULJiumengAdvTest.idleUntil(() -> reports("fad-inter").length() == 4);
        assertEquals("0134", reports("fad-inter"));
    }
}
