/*
 * Manages automatically shown news. It parses news data from the "pc" JSON object, validates it,
 * starts preparing its creatives, and tracks pending, ready and shown state. The shown flag, the
 * session ID and the time of the last show persist in the "prefs" SharedPreferences, so news
 * already shown is not offered again from cached data. News that becomes ready in the session it
 * was last shown in is held until onNewSession retries it. init must run first because it assigns
 * prefs, which the persisting methods read and write.
 */
package com.ixtenix.promo.news.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Date;

import org.json.JSONObject;

public class AutoNewsManager extends NewsManager {

    /**
     * When set to true before init, resetNewsShown erases all three stored keys, so earlier shows
     * are forgotten.
     */
    private boolean clearNewsShown;

    /**
     * Changed only through setNewsPending, which also fires the pending-change event on the
     * EventBus.
     */
    private boolean isNewsPending;
    /**
     * The defaults are 0 and time 0 when nothing is stored or after a forced clear.
     */
    private int lastNewsShownSessionId;
    private Date lastNewsShownTime;

    private SharedPreferences prefs;
    private final String NEWS_SHOWN_PREF_KEY = "AutoNewsManager.News.Shown";
    private final String NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY = "AutoNewsManager.News.LastShownSessionId";
    private final String NEWS_LAST_SHOWN_TIME_PREF_KEY = "AutoNewsManager.News.LastShownTime";

    /**
     * Holds news that became ready in the session it was last shown in, so onNewSession can hand
     * it back to onNewsReady. clear and a successful ready both reset it to null.
     */
    private NewsContext sessionNewsReadyContext;

    public AutoNewsManager() {
    }

    @Override
    public void init() {
        Logger.debug(TAG, "Initing...");

        prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Needs prefs to be assigned already, and runs before the stored values are loaded, so a
        // reset shows up as the defaults.
        resetNewsShown();

        lastNewsShownSessionId = prefs.getInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, 0);
        // A missing time defaults to the epoch, so any later creative timestamp passes the check
        // in setLastNewsShownTime.
        lastNewsShownTime = new Date(prefs.getLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, new Date(0).getTime()));

        // setNewsPending accepts this call because the context passed is the current one. Pending
        // therefore turns true and the event fires, unless pending is already true.
        setNewsPending(getCurrentNewsContext(), true, true);

        super.init();

        Logger.debug(TAG, String.format("Done, cache=%s, lastShownSessionId=%d, lastShownTime=%s", getCacheDirPath(), lastNewsShownSessionId, lastNewsShownTime));
    }

    @Override
    protected void initNewsData(final JSONObject dataJ, final Date dataTimestamp, boolean freshData) {
        Logger.debug(TAG, String.format("Initing news data (timestamp=%s, fresh=%b)...", dataTimestamp, freshData));

        // Cached (non-fresh) data is ignored once a context exists, while fresh data always
        // rebuilds it.
        if (!freshData && getCurrentNewsContext() != null) {
            Logger.debug(TAG, "News data already inited (no fresh data)");
            return;
        }

        boolean success = false;

        // This check runs before parsing, so cached data for news already shown clears state
        // without building a context.
        boolean newsAlreadyShown = checkAndHandleNewsAlreadyShown(freshData);
        if (newsAlreadyShown) {
            // clear(false) leaves the stored shown, session and time keys in place.
            clear(false);
            return;
        }

        NewsData newsData = null;

        // A missing "pc" object leaves newsData null, which takes the same clear path as invalid
        // data.
        JSONObject pcJ = dataJ.optJSONObject("pc");
        if (pcJ != null) {
            JSONObject newsDataJ = pcJ.optJSONObject("nC");
            newsData = parseNewsData(newsDataJ);
        }

        if (newsData == null) {
            clear(false);
            return;
        }

        success = validateNewsData(newsData);

        if (!success) {
            clear(false);
            return;
        } else {
            // The preparer gets the reporter, the shared image handler pool and the cache
            // directory before init.
            final NewsPreparer newsPreparer = new NewsPreparer();
            newsPreparer.setNewsData(newsData);
            newsPreparer.setEventReporter(getNewsEventReporter());
            newsPreparer.setImageHandlerPool(getImageHandlerPool());
            newsPreparer.setCacheDirPath(getCacheDirPath());
            newsPreparer.init();

            // The context must become current first, because setNewsPending ignores any other
            // context. The new news starts out not ready and pending.
            setCurrentNewsContext(new NewsContext(newsData, newsPreparer));
            setNewsReady(getCurrentNewsContext(), false, true);
            setNewsPending(getCurrentNewsContext(), true, true);

            Logger.debug(TAG, "News data valid: " + newsData);

            prepareNewsCreatives(getCurrentNewsContext());
        }
    }

    @Override
    public void clear(boolean forced) {
        // A forced clear also forgets the last shown session and time, both in memory and in
        // prefs, so the same-session and already-shown checks start over.
        if (forced) {
            lastNewsShownSessionId = 0;
            lastNewsShownTime = new Date(0);
            final Editor e = prefs.edit();
            e.remove(NEWS_SHOWN_PREF_KEY);
            e.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
            e.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);
            e.apply();
        }

        super.clear(forced);
        // These run after super.clear, so pending is cleared for whatever context is current
        // afterwards.
        sessionNewsReadyContext = null;
        setNewsPending(getCurrentNewsContext(), false, true);
    }

    @Override
    public void clearPrefs() {
        super.clearPrefs();

        final Editor e = prefs.edit();
        e.remove(NEWS_SHOWN_PREF_KEY);
        e.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
        e.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);
        e.apply();
    }

    /**
     * Retries held-back news with a null app state. onNewsReady then compares the current session
     * ID again.
     */
    public void onNewSession() {
        if (sessionNewsReadyContext != null) {
            onNewsReady(sessionNewsReadyContext, null);
        }
    }

    private boolean checkAndHandleNewsAlreadyShown(boolean freshData) {
        // Returns true only when the shown flag is stored, the data is cached rather than fresh,
        // and AppConfig.DEBUG is off; it then also reports the already-shown event. With fresh
        // data or in debug, the stored flag is removed instead, so the new news can be shown.
        boolean newsAlreadyShown = false;
        boolean newsShown = prefs.getBoolean(NEWS_SHOWN_PREF_KEY, false);

        if (newsShown) {
            if (!freshData && !AppConfig.DEBUG) {
                Logger.debug(TAG, "This news has already been shown");
                newsAlreadyShown = true;

                final AutoNewsEventReporter eventReporter = (AutoNewsEventReporter) getNewsEventReporter();
                eventReporter.onNewsAlreadyShown();
            } else {
                final Editor e = prefs.edit();
                e.remove(NEWS_SHOWN_PREF_KEY);
                e.apply();
            }
        }

        return newsAlreadyShown;
    }

    /**
     * Writes to prefs only when the ID actually changes, and returns whether it did.
     */
    private boolean setNewsLastShownSessionId(int lastNewsShownSessionId) {
        boolean success = false;

        if (lastNewsShownSessionId != this.lastNewsShownSessionId) {
            this.lastNewsShownSessionId = lastNewsShownSessionId;
            prefs.edit().putInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, this.lastNewsShownSessionId).apply();
            success = true;

            Logger.verbose(TAG, "Last news shown session ID set to: " + lastNewsShownSessionId);
        }

        return success;
    }


    @Override
    protected void onNewsDone(NewsContext newsContext) {
        // Pending is cleared before the base class handles the finished news.
        setNewsPending(newsContext, false, true);

        super.onNewsDone(newsContext);
    }

    @Override
    protected void onNewsReady(NewsContext newsContext, String currentAppState) {
        getNewsEventReporter().onNewsReady(newsContext.getData(), currentAppState);

        // news is not set ready in the same session it was last shown in; it is retried on the next session
        final SharedPreferences prefs = getContext().getSharedPreferences("NewsHelper.Session", Context.MODE_PRIVATE);
        final int sessionId = prefs.getInt("NewsHelper.Session.Id", 0);

        // Example: news last shown in session 5 is held with reason "same-session" while the
        // current ID is 5, and becomes ready at ID 6. When nothing has been shown yet, the stored
        // ID is 0, so a current ID of 0 is skipped as "first-session".
        if (sessionId == lastNewsShownSessionId) {
            sessionNewsReadyContext = newsContext;
            final boolean firstSession = lastNewsShownSessionId == 0;
            final String newsSkipReason = firstSession ? "first-session" : "same-session";
            Logger.info(TAG, String.format("Cannot set news to ready on %s session (ID=%d)", (firstSession ? "first" : "same"), lastNewsShownSessionId));

            getNewsEventReporter().onShowSkip(newsContext, newsSkipReason, false);
        } else {
            sessionNewsReadyContext = null;
            setNewsReady(newsContext, true, true);
        }
    }

    private boolean setNewsPending(NewsContext newsContext, boolean pending, boolean fireEvents) {
        boolean success = false;

        // Two null contexts also match. Because the value must actually change, repeated calls
        // with the same value fire no duplicate event.
        if (newsContext == getCurrentNewsContext() && pending != isNewsPending) {
            isNewsPending = pending;
            success = true;

            Logger.verbose(TAG, "News set to pending: " + pending);

            if (fireEvents) {
                EventBus.getInstance().fireEvent(-24, Boolean.valueOf(pending));
            }
        }

        return success;
    }


    public boolean setNewsShown(NewsContext newsContext, boolean shown) {
        boolean success = false;

        // The session ID is recorded on every show, even for a context that is not current; only
        // the shown flag depends on the context check.
        if (shown) {
            final SharedPreferences prefs = getContext().getSharedPreferences("NewsHelper.Session", Context.MODE_PRIVATE);
            final int sessionId = prefs.getInt("NewsHelper.Session.Id", 0);
            setNewsLastShownSessionId(sessionId);
        }

        if (newsContext == getCurrentNewsContext()) {
            prefs.edit().putBoolean(NEWS_SHOWN_PREF_KEY, shown).apply();
            success = true;

            Logger.verbose(TAG, "News set as shown: " + shown);
        }

        return success;
    }

    public boolean setLastNewsShownTime(Date timestamp) {
        boolean success = false;

        // The grid proxy receives every timestamp, including ones that are not stored below.
        getNewsGridDataProxy().updateNewsTimestamp(timestamp);

        // Only a strictly later time is stored and returns true. Example: with 1000 ms stored,
        // 1000 returns false and 2000 is saved.
        if (timestamp.before(lastNewsShownTime) || timestamp.equals(lastNewsShownTime)) {
            return success;
        }

        lastNewsShownTime = timestamp;
        prefs.edit().putLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, lastNewsShownTime.getTime()).apply();
        success = true;

        Logger.verbose(TAG, "Last news shown time set to: " + timestamp);

        return success;
    }

    public boolean isNewsPending() {
        return isNewsPending;
    }

    public int getLastNewsShownSessionId() {
        return lastNewsShownSessionId;
    }

    public Date getLastNewsShownTime() {
        return lastNewsShownTime;
    }

    public void setClearNewsShown(boolean clearNewsShown) {
        this.clearNewsShown = clearNewsShown;
    }

    /**
     * Removes the keys only after setClearNewsShown(true). init calls this before reading the
     * stored values.
     */
    protected void resetNewsShown() {
        if (clearNewsShown) {
            final Editor e = prefs.edit();
            e.remove(NEWS_SHOWN_PREF_KEY);
            e.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
            e.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);
            e.apply();
        }
    }
}
