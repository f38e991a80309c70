/*
 * Reruns the ULJiumengAdvTest flows with TT picked instead of GDT. setUp lets the parent prepare
 * its config, then swaps the Proportion weights of platforms 1 and 2 and installs a new selector
 * in ADShow. The splash test is replaced because TT's splash view draws its own skip control. A
 * reward video test is added that expects a fresh video after the first one was closed.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.ULSplashActivity;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.AdEvents;

import host.GameActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The ad jobs of ULJiumengAdv from the program's start with the ad configuration picking TT: the
 * shipped configuration with the weights of GDT and TT swapped.
 */
@RunWith(RobolectricTestRunner.class)
public class TtJiumengAdvTest extends ULJiumengAdvTest {

    @Override
    public void setUp() throws Exception {
        // The parent's setUp runs first so that config holds its text before being rewritten here.
        super.setUp();
        platform = "TT";
        // Platform 1's weight 1 becomes 0 and platform 2's 0 becomes 1; as there is one group, $10
        // and $11 read as group 1 followed by a digit.
        config = config.replaceAll("(\"AdPlatform\": 1,[^}]*\"Proportion\": )1", "$10")
                .replaceAll("(\"AdPlatform\": 2,[^}]*\"Proportion\": )0", "$11");
        Field selector = ADShow.class.getDeclaredField("selector");
        selector.setAccessible(true);
        selector.set(null, new PlatformSelector(new JSONArray(config)));
    }

    /** TT's splash view draws its own skip control and counts down itself. */
    @Test
    @Override
    public void splashShowsTheAdCountsDownAndGoesOnToTheGame() throws Exception {
        ULSplashActivity splash = startSplash();
        shadowOf(Looper.getMainLooper()).idle();
        View content = splash.getWindow().getDecorView();
        assertTrue(AdEvents.texts(content), AdEvents.texts(content).contains("TT splash tt-splash"));
        // The app's own countdown label stays hidden, so the skip control clicked next belongs to
        // the TT view.
        assertEquals(View.GONE, AdEvents.find(content, "点击跳过").getVisibility());
        AdEvents.find(content, "skip").performClick();
        idle(1);
        assertGameStarted();
    }

    /** A shown TT reward video is spent: after it closed, the next show loads and plays a new one. */
    @Test
    public void rewardVideoPlaysAgainAfterItClosed() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        idle(1);
        game.sendCommand("eventShowJiumengVideoAdv", request("1003"));
        // Runs six seconds of the main looper, then looks for the close mark in the latest dialog.
        idle(6);
        AdEvents.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "×").performClick();
        idle(1);
        // Only the second show's results are kept: a single show result for 1003 plus a dialog
        // with the video show that a new video was loaded.
        game.received.clear();
        game.sendCommand("eventShowJiumengVideoAdv", request("1003"));
        idle(1);
        assertEquals("[video show 1003 u-1003]", results(game).toString());
        assertTrue(dialogTexts(), dialogTexts().contains("TT reward video"));
    }
}
