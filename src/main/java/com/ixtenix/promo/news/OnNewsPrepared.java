/*
 * Takes no arguments, so each listener must already know which preparer it is watching.
 */
package com.ixtenix.promo.news;

/**
 * The {@link NewsPreparer} has prepared what its precache strategy asks for.
 */
public interface OnNewsPrepared {

    void onPreparerDone();
}
