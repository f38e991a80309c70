/*
 * Mostly notifications, but onAutoNewsResetOnStart returns a value, so implementers answer a
 * question; manual readiness comes with a selector string.
 */
package com.ixtenix.promo.news;

/**
 * State of the news plugin, reported to its owner.
 */
public interface OnNewsPluginController {

    void onAutoNewsReady(boolean autoNewsReady);

    void onAutoNewsPending(boolean autoNewsPending);

    void onManualNewsBtnUpdate(String btnImagePath, String effect);

    void onNewsClosed(NewsManager newsManager);

    void onNewsCanceled();

    void onManualNewsReady(String newsSelector);

    boolean onAutoNewsResetOnStart();
}
