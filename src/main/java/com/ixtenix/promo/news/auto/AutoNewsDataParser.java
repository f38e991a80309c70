/*
 * Supplies a plain NewsData to the inherited parsing and adds no fields or rules of its own.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;

/**
 * Parses the auto news ("pc.nC").
 */
public class AutoNewsDataParser extends NewsDataParser {

    @Override
    protected NewsData createNewsData() {
        return new NewsData();
    }
}
