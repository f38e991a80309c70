/*
 * Lifecycle of an interstitial news: readiness, load and show failures, closing, a successful show
 * and clicks.
 */
package com.ixtenix.promo.news;

/**
 * Interstitial news callbacks of the {@link NewsProvider}.
 */
public interface OnNewsProvider {

    void onReadyToShow(boolean ready);

    void onShowFailed();

    void onLoadFailed();

    void onWillClose();

    void onAdShowSuccess();

    void onNewsClick();
}
