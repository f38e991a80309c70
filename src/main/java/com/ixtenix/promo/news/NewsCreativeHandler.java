/*
 * Specialises the generic creative handler for news creatives; the cast in getNewsCreativeData
 * matches the NewsCreativeData type the constructor requires.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

/**
 * Creative handler of one news creative.
 */
public class NewsCreativeHandler extends PromoCreativeHandler {

    public NewsCreativeHandler(NewsCreativeData creativeData, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
        super(creativeData, imageHandlerPool, cacheDirPath);
    }

    public NewsCreativeData getNewsCreativeData() {
        return (NewsCreativeData) getCreativeData();
    }
}
