package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The rendered tiles of a PageView, oldest first. Only the main thread uses it.
 */
public class PageCache {

    /**
     * More than the visible tiles of a two-page spread at any zoom DrawingTask asks for.
     */
    private static final int MAX_PARTS = 32;

    private final List<PagePart> parts = new ArrayList<>();

    /**
     * A part for the same side and bounds replaces the one already held.
     */
    public void add(PagePart part) {
        for (int i = 0; i < parts.size(); i++) {
            PagePart old = parts.get(i);
            // Bounds are compared with RectF.equals, by value, so a tile rendered again for the
            // same region replaces the old one instead of piling up.
            if (old.getX() == part.getX() && old.getBounds().equals(part.getBounds())) {
                parts.remove(i);
                old.recycle();
                break;
            }
        }

        parts.add(part);
    }

    public void clear() {
        for (PagePart part : parts) {
            part.recycle();
        }

        parts.clear();
    }

    /**
     * Recycles the oldest parts until at most MAX_PARTS are left.
     */
    public void trim() {
        while (parts.size() > MAX_PARTS) {
            // Index 0 is the oldest, since add appends at the end.
            parts.remove(0).recycle();
        }
    }

    public List<PagePart> getParts() {
        // This is the live list, so a caller that keeps it sees later adds and trims.
        return parts;
    }
}
