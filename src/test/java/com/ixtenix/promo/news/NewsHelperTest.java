/*
 * Checks the session rule of NewsHelper against its stored preferences. The helper first refuses a
 * session at once, and again right after endSession. Then start and end times written straight
 * into the session preferences move the time away across the three-minute line.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Auto news shows once per session: a new session starts only after more than 3 minutes away.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsHelperTest {

    @Test
    public void aNewSessionStartsOnlyAfterMoreThanThreeMinutesAway() {
        NewsHelper helper = new NewsHelper(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(NewsHelper.NEWS_SESSION_PREF_KEY, 0);
        assertFalse(helper.startSession());
        helper.endSession();
        // Ending and starting again at once leaves a gap of about zero, so this start is not a new
        // session either.
        assertFalse(helper.startSession());

        long now = System.currentTimeMillis();
        // The end is set 170000 ms ago, which is 170 s and under the 180 s of three minutes, so
        // the next start must still be refused.
        prefs.edit().putLong(NewsHelper.NEWS_SESSION_START_KEY, now - 400000)
                .putLong(NewsHelper.NEWS_SESSION_END_KEY, now - 170000).apply();
        assertFalse(helper.startSession());
        // The end is moved to 190000 ms ago, which is 190 s and past 180 s. Only this start
        // counts, and the session id, read with a default of 0, must now be 1.
        prefs.edit().putLong(NewsHelper.NEWS_SESSION_END_KEY, now - 190000).apply();
        assertTrue(helper.startSession());
        assertEquals(1, prefs.getInt(NewsHelper.NEWS_SESSION_ID_KEY, 0));
    }
}
