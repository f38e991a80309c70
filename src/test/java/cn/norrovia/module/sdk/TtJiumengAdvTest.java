package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import cn.norrovia.core.ULSplashActivity;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.AdEvents;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The ad jobs of ULJiumengAdv from the program's start with the ad configuration picking TT: the
 * shipped configuration with the weights of GDT and TT swapped.
 */
@RunWith(RobolectricTestRunner.class)
public class TtJiumengAdvTest extends ULJiumengAdvTest {

    @Override
    public void setUp() throws Exception {
        super.setUp();
        platform = "TT";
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
        assertEquals(View.GONE, AdEvents.find(content, "点击跳过").getVisibility());
        AdEvents.find(content, "skip").performClick();
        idle(1);
        assertGameStarted();
    }
}
