package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache using an eighth of the VM's maximum memory.
 */
public class PyzeImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    public PyzeImageCache() {
        // Sizes are in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap is 262144 KB, so the cache holds up to 32768 KB of bitmaps.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // This must use the same unit as cacheSize, kilobytes. A bitmap under 1 KB counts
                // as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Stores the bitmap unless the key already has one.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A second bitmap for the same key is ignored, so the first one stays cached.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * @return the cached bitmap, or null.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }
}
