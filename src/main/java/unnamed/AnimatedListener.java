package unnamed;

/**
 * Told each time PageView moves or zooms: the page origin on screen and the zoomed page size, in
 * pixels, as OverlayView.setViewport takes them.
 */
public interface AnimatedListener {

    /**
     * pageWidth and pageHeight already include the zoom, so no further scaling is needed.
     */
    void onAnimated(float offsetX, float offsetY, float pageWidth, float pageHeight);
}
