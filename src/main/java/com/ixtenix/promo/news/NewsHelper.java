/*
 * Tracks app sessions in a dedicated preferences file using a stored start time, end time and
 * session counter. startSession decides from the saved times whether a new session begins, and
 * endSession only records the end time that the next startSession checks.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;

public class NewsHelper {
    public static final String NEWS_SESSION_PREF_KEY = "NewsHelper.Session";
    public static final String NEWS_SESSION_START_KEY = "NewsHelper.Session.Start";
    public static final String NEWS_SESSION_END_KEY = "NewsHelper.Session.End";
    public static final String NEWS_SESSION_ID_KEY = "NewsHelper.Session.Id";

    private Context context;

    public NewsHelper(Context context) {
        this.context = context;
    }

    public boolean startSession() {

        boolean sessionValid = false;
        SharedPreferences prefs = context.getSharedPreferences(NEWS_SESSION_PREF_KEY, Context.MODE_PRIVATE);

        // Drop values that were stored with a type other than long
        try {
            prefs.getLong(NEWS_SESSION_START_KEY, -1L);
        } catch (ClassCastException nfe) {
            prefs.edit().remove(NEWS_SESSION_START_KEY).apply();
        }

        try {
            prefs.getLong(NEWS_SESSION_END_KEY, -1L);
        } catch (ClassCastException nfe) {
            prefs.edit().remove(NEWS_SESSION_END_KEY).apply();
        }

        long start = prefs.getLong(NEWS_SESSION_START_KEY, -1L);
        long end = prefs.getLong(NEWS_SESSION_END_KEY, -1L);
        long cur = System.currentTimeMillis();

        // A new session starts only when an end was recorded after the start and more than 180000
        // ms have passed since it. Example: end at 10:00:00 and now 10:02:00 is 120000 ms, so the
        // session continues; at 10:04:00 the counter goes up and the start becomes now. Since the
        // new start is later than the old end, another endSession is needed before the next new
        // session.
        if (start != -1L && end != -1L && cur > end + 180000 && end > start) { // 3 min grace for continue session
            int sessionId = prefs.getInt(NEWS_SESSION_ID_KEY, 0);
            SharedPreferences.Editor e = prefs.edit();
            e.putLong(NEWS_SESSION_START_KEY, cur);
            e.putInt(NEWS_SESSION_ID_KEY, sessionId + 1);
            e.apply();

            Logger.debug("NewsHelper", "New session");

            sessionValid = true;
        }

        // On first use only the start is recorded, and the result stays false with the counter
        // unchanged.
        if (start == -1L) {
            SharedPreferences.Editor e = prefs.edit();
            e.putLong(NEWS_SESSION_START_KEY, cur);
            e.apply();
        }

        return sessionValid;
    }

    public void endSession() {
        SharedPreferences prefs = context.getSharedPreferences(NEWS_SESSION_PREF_KEY, Context.MODE_PRIVATE);
        // Overwrites the previous end on every call, so only the latest end counts for the grace
        // check.
        prefs.edit().putLong(NEWS_SESSION_END_KEY, System.currentTimeMillis()).apply();
    }
}
