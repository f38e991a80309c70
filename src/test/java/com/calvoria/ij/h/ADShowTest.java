package com.calvoria.ij.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.interstitial.InterstitialAdManager;
import com.calvoria.ij.interstitial.TTInterstitialAd;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ADShowTest {
    private Activity activity;
    private final AdEvents events = new AdEvents();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts from a fresh activity passed to ADShow.init.
        ADShow.init(activity);
    }

    @After
    public void tearDown() {
        com.bytedance.sdk.openadsdk.StandIn.FILLED.add("tt-inter");
        // tt-native is added by one test only, and removing it here keeps it from leaking into the
        // native-first path of other tests.
        com.bytedance.sdk.openadsdk.StandIn.FILLED.remove("tt-native");
        com.qq.e.comm.StandIn.FILLED.add("gdt-inter");
    }

    private static void configure(String interstitialEntries) throws Exception {
        ADShow.selector = new PlatformSelector(new JSONArray("[" + interstitialEntries + "]"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AdEvents.texts(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void neverReturnsNullWhenThePlatformClassFails() {
        // The activity is finished before any ad object is requested. Both factory methods must
        // still hand back objects, and the first event reported is the not-running error.
        activity.finish();
        FrameLayout container = new FrameLayout(activity);
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        ADShow.ADBanner banner = ADShow.getInstance().addBanner(activity, container, true, events);
        ADShow.ADReward reward = ADShow.getInstance().addRewardVideo(activity, false, events);
        assertNotNull(banner);
        assertNotNull(reward);
        banner.setRefresh(30);
        assertFalse(reward.showAd());
        assertEquals("error Activity is not running", events.events.get(0));
    }

    @Test
    public void interstitialMovesToTheNextPlatformWhenThePickedOneHasNoAd() throws Exception {
        configure("{PositionType:7,Data:{GroupIndex:["
                + "{AdPlatform:2,AppID:'tt-app',PositionCode:'tt-inter',Proportion:1,OrderIndex:1},"
                + "{AdPlatform:1,AppID:'gdt-app',PositionCode:'gdt-inter',Proportion:0,OrderIndex:2}]}}");
        // The weighted pick lands on TT, the only entry with weight, and TT has no fill. Success
        // therefore comes from the GDT entry even though its Proportion is 0.
        com.bytedance.sdk.openadsdk.StandIn.FILLED.remove("tt-inter");
        ADShow.getInstance().addInterstitial(activity, true, events);
        idle();
        assertEquals(Arrays.asList("success"), events.events);
        assertTrue(shownDialog(), shownDialog().contains("GDT interstitial gdt-inter"));

        com.qq.e.comm.StandIn.FILLED.remove("gdt-inter");
        events.events.clear();
        ADShow.getInstance().addInterstitial(activity, true, events);
        idle();
        // With both positions empty, a single error is reported, and it names gdt-inter, the last
        // position tried.
        assertEquals(Arrays.asList("error no ad for position gdt-inter"), events.events);
    }

    @Test
    public void ttInterstitialTriesItsNativeAdFirstThenTheInteractionAd() throws Exception {
        configure("{PositionType:12,Data:{GroupIndex:[{AdPlatform:2,AppID:'tt-app',PositionCode:'tt-native',Proportion:1}]}},"
                + "{PositionType:7,Data:{GroupIndex:[{AdPlatform:2,AppID:'tt-app',PositionCode:'tt-inter',Proportion:1}]}}");
        ADShow.getInstance().addInterstitial(activity, true, events);
        idle();
        assertEquals(Arrays.asList("success"), events.events);
        // The dialog shows tt-inter, so the native position gave no ad here and the interaction
        // position under PositionType 7 was used.
        assertTrue(shownDialog(), shownDialog().contains("TT interstitial tt-inter"));
    }

    @Test
    public void nativeInterstitialsShowAgainAfterTheirDialogIsClosed() throws Exception {
        configure("{PositionType:12,Data:{GroupIndex:["
                + "{AdPlatform:1,AppID:'gdt-app',PositionCode:'gdt-native',Proportion:1},"
                + "{AdPlatform:2,AppID:'tt-app',PositionCode:'tt-native',Proportion:1}]}}");
        com.bytedance.sdk.openadsdk.StandIn.FILLED.add("tt-native");
        // Both managers are constructed before the idle, so their native ads can load. Each one
        // then has to show again after its first dialog has been dismissed.
        AInterstitial[] ads = {new InterstitialAdManager(activity, false, "GroupIndex", events),
                new TTInterstitialAd(activity, false, "GroupIndex", events)};
        idle();
        for (AInterstitial ad : ads) {
            ad.show();
            ShadowDialog.getLatestDialog().dismiss();
            ad.show();
            assertFalse(shownDialog().isEmpty());
        }
    }

    @Test
    public void ttWithoutAppIdFailsAtOnce() throws Exception {
        configure("{PositionType:7,Data:{GroupIndex:[{AdPlatform:2,AppID:'',PositionCode:'tt-inter',Proportion:1}]}}");
        // The AppID is blank both in the configuration entry and in the stored APPID2 preference.
        // The TT path then reports its AppId error without a load attempt.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("APPID2", "").commit();
        ADShow.getInstance().addInterstitial(activity, true, events);
        idle();
        assertEquals(Arrays.asList("error 网盟AppId空"), events.events);
    }
}
