/*
 * Per-handler stages fired by PromoCreativeImageHandler: prepare start, then either a cache hit
 * leading to finish, or a download start followed by finish or a download error. Failures to read
 * the cache, an empty cache file and failures to write it are reported, but none of them stops
 * preparation.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

/**
 * Events of one image (or video) handler while it prepares.
 */
public interface OnNewsPreparer {

    void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e);

    void onZeroCacheReadError(PromoCreativeImageHandler imageHandler);

    /**
     * cacheSize is the length of the downloaded data that could not be written.
     */
    void onCacheWriteError(PromoCreativeImageHandler imageHandler, int cacheSize, Exception e);

    void onDownloadStart(PromoCreativeImageHandler imageHandler);

    void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e);

    void onPrepareStart(PromoCreativeImageHandler imageHandler);

    void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean fromCache);
}
