package unnamed;

import android.graphics.RectF;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Works out which tiles the visible part of the pages needs and queues those not in the cache
 * for rendering.
 */
public class DrawingTask {

    /**
     * Tiles per page side at zoom 1; the grid gets finer as the zoom grows, so each tile stays
     * about half a page wide on screen.
     */
    private static final int TILES_PER_ZOOM = 2;

    private final PageView pageView;

    public DrawingTask(PageView pageView) {
        this.pageView = pageView;
    }

    public void refresh() {
        RenderingHandler handler = pageView.getRenderingHandler();
        if (handler == null) {
            return;
        }

        float pageWidth = pageView.applyZoom(pageView.getOptimalPageWidth());
        float pageHeight = pageView.applyZoom(pageView.getOptimalPageHeight());
        // A zero size would divide by zero in the fractions below.
        if (pageWidth <= 0 || pageHeight <= 0) {
            return;
        }

        // Zoom 1 gives a 2x2 grid and zoom 2.6 gives round(5.2) = 5 per side; below zoom 0.25 it
        // stays at 1.
        int tiles = Math.max(1, Math.round(pageView.getZoom() * TILES_PER_ZOOM));

        // The visible area in page fractions. Both pages share the vertical range.
        float offsetY = pageView.getCurrentYOffset();
        // An offset of -300 on a 1000 px page gives top 0.3; clamping keeps both ends in 0..1 when
        // the page is off screen.
        float top = MathUtils.clamp(-offsetY / pageHeight, 0, 1);
        float bottom = MathUtils.clamp((pageView.getHeight() - offsetY) / pageHeight, 0, 1);

        for (int x = 0; x < pageView.getPageCount(); x++) {
            // Pages sit side by side, so page x starts x page widths to the right.
            float pageLeft = pageView.getCurrentXOffset() + x * pageWidth;
            float left = MathUtils.clamp(-pageLeft / pageWidth, 0, 1);
            float right = MathUtils.clamp((pageView.getWidth() - pageLeft) / pageWidth, 0, 1);

            // Starting rows and columns are rounded down and the ends up, so partly visible tiles
            // are queued too.
            for (int row = (int) (top * tiles); row < Math.ceil(bottom * tiles); row++) {
                for (int col = (int) (left * tiles); col < Math.ceil(right * tiles); col++) {
                    RectF bounds = new RectF(
                            (float) col / tiles,
                            (float) row / tiles,
                            (float) (col + 1) / tiles,
                            (float) (row + 1) / tiles);

                    // Bounds are compared exactly, so a cached part must carry the same fractions
                    // computed here.
                    if (!isCached(x, bounds)) {
                        handler.addRenderingTask(x, bounds, Math.round(pageWidth),
                                Math.round(pageHeight));
                    }
                }
            }
        }
    }

    private boolean isCached(int x, RectF bounds) {
        for (PagePart part : pageView.getCacheManager().getParts()) {
            if (part.getX() == x && part.getBounds().equals(bounds) && !part.isRecycled()) {
                return true;
            }
        }

        return false;
    }
}
