package unnamed;

/**
 * Drops all that image loading keeps in memory: pending loads and decoded images. Called on the
 * main thread when the reader closes.
 */
public final class CacheCleaner {

    private CacheCleaner() {
    }

    public static void clearAll() {
        // Cancelling before clearing keeps pending loads from refilling the emptied cache.
        BitmapCache.getInstance().cancelAll();
        MemoryCache.clear();
    }
}
