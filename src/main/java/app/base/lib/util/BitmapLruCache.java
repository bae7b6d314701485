/*
 * In-memory bitmap cache for Volley's ImageLoader, keyed by image URL, that evicts the least
 * recently used entries once its kilobyte budget is reached.
 */
package app.base.lib.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(calculateCacheSize());
    }

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    public static int calculateCacheSize() {
        // Units are kilobytes throughout, matching sizeOf. For example, a 256 MB heap gives 262144
        // KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // used 1/8th of the available memory for this memory cache
        return maxMemory / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
