/*
 * Immutable holder: both references are final and set once in the constructor, so changing the
 * data means building a new context.
 */
package com.ixtenix.promo.news;

/**
 * One parsed news data set with its preparer. A new context replaces the old one when the data
 * changes; contexts are compared by identity.
 */
public class NewsContext {

    private final NewsData data;
    private final NewsPreparer preparer;

    public NewsContext(NewsData data, NewsPreparer preparer) {
        this.data = data;
        this.preparer = preparer;
    }

    public NewsData getData() {
        return data;
    }

    public NewsPreparer getPreparer() {
        return preparer;
    }

    @Override
    public String toString() {
        // Only the data appears in the string; the preparer is left out.
        return String.format("[%s: Data=%s]", getClass().getSimpleName(), data);
    }
}
