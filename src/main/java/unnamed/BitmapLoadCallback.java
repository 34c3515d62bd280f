package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Answer of BitmapCache.load, given on the main thread. The options tell the decoded size.
 */
public interface BitmapLoadCallback {

    void onBitmapLoaded(Bitmap bitmap, BitmapFactory.Options options);

    /**
     * Called instead of onBitmapLoaded when the image cannot be loaded.
     */
    void onError(LoadError error);
}
