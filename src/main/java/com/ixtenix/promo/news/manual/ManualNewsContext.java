/*
 * Adds a fixed button preparer and two int counters with plain getters and setters to NewsContext.
 * Nothing here changes the counters by itself, so each holds whatever the caller last set,
 * starting from 0. The fields are not synchronized.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsPreparer;

/**
 * Manual news context: adds the button preparer, the open count and the position of the last
 * creative shown as the next one (the manager stores both).
 */
public class ManualNewsContext extends NewsContext {

    private final ManualNewsButtonsPreparer buttonsPreparer;
    private int openCount;
    /**
     * Not range-checked here, so the caller has to keep it within the news's creative count.
     */
    private int lastNextShownCreativePosition;

    public ManualNewsContext(NewsData data, NewsPreparer preparer, ManualNewsButtonsPreparer buttonsPreparer) {
        super(data, preparer);
        this.buttonsPreparer = buttonsPreparer;
    }

    public ManualNewsButtonsPreparer getButtonsPreparer() {
        return buttonsPreparer;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getLastNextShownCreativePosition() {
        return lastNextShownCreativePosition;
    }

    public void setLastNextShownCreativePosition(int lastNextShownCreativePosition) {
        this.lastNextShownCreativePosition = lastNextShownCreativePosition;
    }
}
