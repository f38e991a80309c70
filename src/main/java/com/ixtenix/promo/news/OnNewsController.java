/*
 * Two UI events, closing a news and clicking a creative; a click passes along its context and
 * handler.
 */
package com.ixtenix.promo.news;

/**
 * News UI callbacks handled by the {@link NewsPlugin}.
 */
public interface OnNewsController {

    void onNewsClosed(NewsManager newsManager);

    void onNewsCreativeClicked(NewsInteraction interaction, NewsContext newsContext, NewsCreativeHandler handler);
}
