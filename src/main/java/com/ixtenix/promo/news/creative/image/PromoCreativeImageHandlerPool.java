/*
 * Keeps a map from URL to image handler, guarded by the instance lock, and builds each new handler
 * around a cache entry that the cache pool gives for the hashed file path. setCachePool must be
 * called before the first non-empty getOrCreate, because creating a handler dereferences
 * cachePool.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * One handler per URL, so an image shared by creatives and buttons is downloaded once. Its cache
 * file is named by the URL's SHA-1 in the cache directory.
 */
public class PromoCreativeImageHandlerPool {

    /**
     * Keyed by the exact URL string, so URLs that differ only in case or trailing spaces get
     * separate handlers and files.
     */
    private final Map<String, PromoCreativeImageHandler> handlers = new HashMap<String, PromoCreativeImageHandler>();
    private PromoCreativeImageCachePool cachePool;

    /**
     * @return the URL's handler, or null for an empty URL
     */
    public synchronized PromoCreativeImageHandler getOrCreate(String url, String cacheDirPath) {
        if (!StringUtils.hasText(url)) {
            return null;
        }
        PromoCreativeImageHandler handler = handlers.get(url);
        if (handler == null) {
            String filePath = new File(cacheDirPath, Util.SHA1(url)).getPath();
            handler = new PromoCreativeImageHandler(url, cachePool.getOrCreate(filePath));
            handlers.put(url, handler);
        }
        return handler;
    }

    public void setCachePool(PromoCreativeImageCachePool cachePool) {
        this.cachePool = cachePool;
    }
}
