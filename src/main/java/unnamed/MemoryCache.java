package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded page images kept in memory, least recently used dropped first, up to a size in bytes.
 * MainApplication sets the size to half the heap; until then half the heap is the default.
 */
public final class MemoryCache {

    /**
     * Capped at Integer.MAX_VALUE, since LruCache sizes are ints and maxMemory may be larger.
     */
    private static int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 2,
            Integer.MAX_VALUE);
    private static LruCache<String, Bitmap> cache;

    private MemoryCache() {
    }

    public static synchronized void setMaxSize(int bytes) {
        maxSize = bytes;

        if (cache != null) {
            // A smaller size evicts the oldest entries at once.
            cache.resize(bytes);
        }
    }

    /**
     * Returns null for a missing or recycled image.
     */
    static synchronized Bitmap get(String key) {
        Bitmap bitmap = cache().get(key);
        // A bitmap recycled outside the cache is dropped here instead of handed out.
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            return null;
        }

        return bitmap;
    }

    static synchronized void put(String key, Bitmap bitmap) {
        cache().put(key, bitmap);
    }

    static synchronized boolean contains(Bitmap bitmap) {
        // Scans a copy of all entries, so each call is linear in the cache size.
        return cache().snapshot().containsValue(bitmap);
    }

    static synchronized void clear() {
        cache().evictAll();
    }

    private static LruCache<String, Bitmap> cache() {
        if (cache == null) {
            // Created lazily, so a setMaxSize before first use sets the starting size.
            cache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Counts bytes, to match maxSize.
                    return value.getByteCount();
                }
            };
        }

        return cache;
    }
}
