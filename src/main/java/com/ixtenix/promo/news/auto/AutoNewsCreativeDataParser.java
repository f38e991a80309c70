/*
 * Uses the base parsing unchanged and creates a plain NewsCreativeData for every element it tries
 * to parse.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsCreativeDataParser;

public class AutoNewsCreativeDataParser extends NewsCreativeDataParser {

    @Override
    protected NewsCreativeData createCreativeData() {
        return new NewsCreativeData();
    }
}
