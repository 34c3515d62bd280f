package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One rendered tile of a page. Bounds are fractions of the page (0..1) and x is the spread side,
 * 0 for the left page and 1 for the right.
 */
public class PagePart {

    private final int x;
    private final RectF bounds;
    private final Bitmap bitmap;

    public PagePart(int x, RectF bounds, Bitmap bitmap) {
        this.x = x;
        this.bounds = bounds;
        this.bitmap = bitmap;
    }

    public int getX() {
        return x;
    }

    public RectF getBounds() {
        return bounds;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isRecycled() {
        // Drawing a recycled bitmap fails, so check this before using getBitmap.
        return bitmap.isRecycled();
    }

    public void recycle() {
        // Frees the pixels for good. The part cannot be drawn afterwards.
        bitmap.recycle();
    }
}
