/*
 * Adapts the base news interaction to interstitials. Opening returns the base result, the upcoming
 * creative is the preparer's first creative handler, and closing flags the context through the
 * interstitial manager and then clears that manager.
 */
package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

public class InterstitialNewsInteraction extends NewsInteraction {

    @Override
    public boolean opened(NewsContext newsContext) {
        boolean result = super.opened(newsContext);
        if (result) {
            InterstitialNewsManager newsManager = (InterstitialNewsManager) getNewsManager();
            InterstitialNewsContext interstitialNewsContext = (InterstitialNewsContext) newsContext;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext newsContext) {
        InterstitialNewsData newsData = (InterstitialNewsData) newsContext.getData();

        // Only index 0 is used, so the context's preparer must hold at least one creative handler;
        // an empty list makes get(0) throw IndexOutOfBoundsException.
        return newsContext.getPreparer().getCreativeHandlers().get(0);

    }

    @Override
    public boolean closed(NewsContext newsContext) {
        // The base close runs first and its result is returned unchanged after the manager work
        // below.
        boolean isClosed =super.closed(newsContext);
        // getNewsManager must return an InterstitialNewsManager here, or the cast throws
        // ClassCastException before clear is reached.
        InterstitialNewsManager manager = (InterstitialNewsManager) getNewsManager();
        manager.setNewsReady(newsContext,false,true);

        getNewsManager().clear(false);
        return isClosed;
    }

}
