package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps from the app's resources. Each call gives a new bitmap, since its caller
 * recycles it.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /**
     * Returns whatever BitmapFactory gives, so null when the resource cannot be decoded.
     */
    public static Bitmap load(Resources resources, int id) {
        return BitmapFactory.decodeResource(resources, id);
    }
}
