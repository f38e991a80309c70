/*
 * Checks PlatformSelector against small JSON configurations written inline: entries grouped by
 * PositionType, each with a Data object keyed by group name that lists platforms with their
 * weights and order. It covers the weighted picks for a seed, separation by group key, the
 * fallback to platform 1 when nothing is configured, and the next-platform rotation used after a
 * failure, including -1 when there is nothing to rotate to.
 */
package com.calvoria.ij.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformSelectorTest {
    private static PlatformSelector selector(String entries) throws Exception {
        return new PlatformSelector(new JSONArray(entries));
    }

    @Test
    public void weightedPickGivesEachPlatformItsShareInOrderIndexOrder() throws Exception {
        // The array lists platform 2 first, but OrderIndex puts platform 1 first, so its share of
        // 3 comes before platform 2's share of 2.
        PlatformSelector s = selector("[{PositionType:0,Data:{GroupIndex:["
                + "{AdPlatform:2,PositionCode:'t',Proportion:2,OrderIndex:2},"
                + "{AdPlatform:1,PositionCode:'g',Proportion:3,OrderIndex:1}]}}]");
        int[] picks = new int[6];
        for (int seed = 1; seed <= 6; seed++) {
            picks[seed - 1] = s.pickBannerPlatform(seed, "GroupIndex");
        }
        // With a total weight of 5, seeds 1 to 3 fall in platform 1's share and seeds 4 and 5 in
        // platform 2's. Seed 6 wraps back to the start.
        assertEquals("[1, 1, 1, 2, 2, 1]", java.util.Arrays.toString(picks));
    }

    @Test
    public void eachPositionPicksFromItsOwnWeights() throws Exception {
        PlatformSelector s = selector("[{PositionType:0,Data:{"
                + "A:[{AdPlatform:1,PositionCode:'g',Proportion:1}],"
                + "B:[{AdPlatform:2,PositionCode:'t',Proportion:1}]}},"
                + "{PositionType:8,Data:{"
                + "A:[{AdPlatform:1,PositionCode:'g',Proportion:1}],"
                + "B:[{AdPlatform:2,PositionCode:'t',Proportion:1}]}}]");
        assertEquals(1, s.pickBannerPlatform(1, "A"));
        assertEquals(2, s.pickBannerPlatform(1, "B"));
        assertEquals(1, s.pickRewardPlatform(1, "A"));
        assertEquals(2, s.pickRewardPlatform(1, "B"));
    }

    @Test
    public void pickWithoutConfigurationFallsBackToGdtAndLookupsAnswerNothing() throws Exception {
        PlatformSelector s = selector("[]");
        // An empty configuration still gives platform 1 for any seed, the GDT fallback in the test
        // name. A direct entry lookup gives null.
        assertEquals(1, s.pickInterstitialPlatform(7, "GroupIndex"));
        assertEquals(1, s.pickSplashPlatform(7, "GroupIndex"));
        assertNull(s.getPlatformEntry(2, "GroupIndex", 1));
    }

    @Test
    public void rotationFollowsArrayOrderAndWraps() throws Exception {
        PlatformSelector s = selector("[{PositionType:2,Data:{GroupIndex:["
                + "{AdPlatform:2,PositionCode:'t',Proportion:1},"
                + "{AdPlatform:1,PositionCode:'g',Proportion:1}]}},"
                + "{PositionType:8,Data:{GroupIndex:[{AdPlatform:1,PositionCode:'g',Proportion:0}]}}]");
        // Rotation follows array order, not platform number. After 2 comes 1, and after 1 it wraps
        // to 2; a platform that is absent from the list gives -1.
        assertEquals(1, s.getNextSplashPlatform("GroupIndex", 2));
        assertEquals(2, s.getNextSplashPlatform("GroupIndex", 1));
        assertEquals(-1, s.getNextSplashPlatform("GroupIndex", 4));
        // A single entry with Proportion 0 still takes part in rotation, so the next platform
        // after 1 is 1 again.
        assertEquals(1, s.getNextRewardPlatform("GroupIndex", 1));
        // A group key that exists in no entry gives -1.
        assertEquals(-1, s.getNextInterstitialPlatform("other", 1));
    }
}
