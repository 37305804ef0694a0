package com.zenrivex.android.util;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;

import java.util.HashMap;

/**
 * A memory cache of bitmaps by URL; one per name, shared by every caller asking for that name.
 */
public class ImageCache {

    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache() {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * Returns the cache of this name, made on the first call.
     */
    public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, String name) {
        ImageCache cache = sCaches.get(name);
        if (cache == null) {
            cache = new ImageCache();
            sCaches.put(name, cache);
        }
        return cache;
    }

    public Bitmap get(String url) {
        return url == null ? null : mMemoryCache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
    }
}
