/*
 * Checks RewardVideoNativeAd's fall-back: the selector gives position type 8 a reward slot that is
 * never filled and position type 4 a native video slot with Direction 2. Loading must stay silent
 * through 39 seconds of looper time and report loaded by 41, and showing the ad must start the
 * landscape video activity from the game's activity.
 */
package com.calvoria.ij.h;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.view.AdVideoLandscapeActivity;
import com.calvoria.ij.interstitial.RewardVideoNativeAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RewardVideoNativeAd's branches: the fall-back after three failed reward loads, the slot's screen. */
@RunWith(RobolectricTestRunner.class)
public class NativeRewardTest {
    @Test
    public void threeFailedRewardLoadsFallBackToANativeVideoOnTheSlotsScreen() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Both entries use AdPlatform 1 with Proportion 1, so each position type has exactly one
        // candidate to pick.
        ADShow.selector = new PlatformSelector(new JSONArray("[{PositionType: 8, Data: {Video: [{AdPlatform: 1, AppID: 'gdt-app',"
                + " PositionCode: 'gdt-unfilled', Proportion: 1}]}}, {PositionType: 4, Data: {Video: [{AdPlatform: 1, AppID: 'gdt-app',"
                + " PositionCode: 'gdt-reward-native', Proportion: 1, Direction: 2}]}}]"));
        final List<String> events = new ArrayList<>();
        RewardVideoNativeAd ad = new RewardVideoNativeAd(game, "Video", new ADRewardListener() {
            public void onSuccess() { events.add("loaded"); }
            public void onError(ADError error) { events.add("error"); }
            public void onClose() { events.add("closed"); }
            public void onReward() { events.add("rewarded"); }
        });
        ad.loadAd();
        // Idles on the looper's virtual clock; the failed reward loads and the switch to the
        // native video take longer than 39 seconds, so no callback may have fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals("[]", events.toString());
        // Two more seconds, 41 in total, are enough for the native video to load; error never
        // appears, so the failed reward loads are not reported to the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[loaded]", events.toString());
        ad.showAd();
        // The native entry carries Direction 2, and the intent recorded on the game activity must
        // name the landscape activity.
        assertEquals(AdVideoLandscapeActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
