/*
 * Tags news analytics events with the news type "auto", and queues a BigQuery "already-shown"
 * event when AutoNewsManager skips cached news that was already marked as shown.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsEventReporter;

public class AutoNewsEventReporter extends NewsEventReporter {

    @Override
    protected String getNewsType() {
        return "auto";
    }

    public void onNewsAlreadyShown() {
        Logger.debug(TAG, "onNewsAlreadyShown()");

        // The event is built and queued only when news events are active for "promo-main".
        if (areNewsEventsActive("promo-main")) {
            final BigQueryEvent e = createPromoBuilder("already-shown", "promo-main")
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(e);
        }
    }

}
