package unnamed;

import android.graphics.Bitmap;

/**
 * Frees a bitmap's pixels once its owner is done with it. A bitmap that MemoryCache still holds
 * is left alone, so a later load can hand it out again.
 */
public final class BitmapRecycler {

    private BitmapRecycler() {
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || MemoryCache.contains(bitmap)) {
            return;
        }

        // After this the pixels are gone, and drawing the bitmap again throws.
        bitmap.recycle();
    }
}
