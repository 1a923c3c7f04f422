/*
 * Keeps one process-wide LRU map from file path to Bitmap, sized in kilobytes so that the entries
 * and the capacity use the same unit.
 */
package com.telvozo.remoteshot.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/*
* 按文件路径缓存图片, 使用应用可用内存的1/8
* */
public class LocalMemoryCache {

    private static LocalMemoryCache localMemoryCache;
    private LruCache<String, Bitmap> cache;

    private LocalMemoryCache() {
        // With a 64 MB heap: 67108864 / 1024 / 8 = 8192 KB of bitmaps before the least recently
        // used ones are evicted.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A bitmap smaller than 1 KB counts as 0 here.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static LocalMemoryCache getInstance() {
        if (localMemoryCache == null)
            localMemoryCache = new LocalMemoryCache();
        return localMemoryCache;
    }

    public Bitmap get(String path) {
        return cache.get(path);
    }

    public void putBitmapToCache(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }

    public void remove(String path) {
        cache.remove(path);
    }
}
