/*
 * Hands out one PromoCreativeImageCache per file path and creates it on the first request; the
 * lookup and insert are synchronized together, so two threads asking for the same path get the
 * same object.
 */
package com.ixtenix.promo.news.creative.image;

import java.util.HashMap;
import java.util.Map;

/**
 * One cache per file, so handlers of the same file share its lock.
 */
public class PromoCreativeImageCachePool {

    /**
     * Entries are never removed, so the map grows with the number of distinct paths requested.
     */
    private final Map<String, PromoCreativeImageCache> caches = new HashMap<String, PromoCreativeImageCache>();

    public synchronized PromoCreativeImageCache getOrCreate(String filePath) {
        PromoCreativeImageCache cache = caches.get(filePath);
        if (cache == null) {
            cache = new PromoCreativeImageCache(filePath);
            caches.put(filePath, cache);
        }
        return cache;
    }
}
