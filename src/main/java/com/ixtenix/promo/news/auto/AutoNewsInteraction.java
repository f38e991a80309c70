/*
 * Extends the base news interaction so that opening and closing auto news update AutoNewsManager.
 * Opening records the current session and the creative's timestamp as the last show, and closing
 * resets the ready state. Both return the base class result unchanged. dumpAllStatus logs the
 * manager's pending, ready and last-shown values before running the base dump.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsInteraction;

import java.util.Date;

public class AutoNewsInteraction extends NewsInteraction {

    @Override
    public boolean opened(NewsContext context) {
        final boolean success = super.opened(context);

        // The time comes from the upcoming creative's data, and setLastNewsShownTime stores it
        // only if it is later than the time already stored.
        final Date newsLastShownTime = getUpcomingCreativeHandler(context).getCreativeData().getTimestamp();

        final AutoNewsManager autoNewsManager = (AutoNewsManager) getNewsManager();
        autoNewsManager.setNewsShown(context, true);
        autoNewsManager.setLastNewsShownTime(newsLastShownTime);

        return success;
    }

    @Override
    public boolean closed(NewsContext context) {
        final boolean success = super.closed(context);

        final AutoNewsManager autoNewsManager = (AutoNewsManager) getNewsManager();
        // Uses the same arguments as initNewsData, so a closed news item is no longer ready until
        // onNewsReady sets it again.
        autoNewsManager.setNewsReady(context, false, true);

        return success;
    }

    @Override
    public void dumpAllStatus() {
        final AutoNewsManager autoNewsManager = (AutoNewsManager) getNewsManager();
        final StringBuilder sb = new StringBuilder();

        sb.append("Auto news");
        sb.append(" pending=");
        sb.append(autoNewsManager.isNewsPending());
        sb.append(", ready=");
        sb.append(autoNewsManager.isNewsReady());

        sb.append(", lastShownSessionId=");
        sb.append(autoNewsManager.getLastNewsShownSessionId());
        sb.append(", lastShownTime=");
        sb.append(autoNewsManager.getLastNewsShownTime());

        Logger.info(TAG, sb.toString());

        super.dumpAllStatus();
    }

}
