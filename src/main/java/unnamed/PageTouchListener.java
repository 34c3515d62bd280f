package unnamed;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Touch handling of PageView: a pinch zooms within the view's min and max zoom, a drag moves the
 * page while it is zoomed, and otherwise the pager above may take the swipe. A tap goes to
 * handleClick and a double tap zooms in, or back out when zoomed.
 */
public class PageTouchListener implements View.OnTouchListener {

    private final PageView pageView;
    private final PageAnimator animator;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PageTouchListener(final PageView pageView, final PageAnimator animator) {
        this.pageView = pageView;
        this.animator = animator;

        scaleDetector = new ScaleGestureDetector(pageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The scale factor is relative to the previous scale event, so it
                        // multiplies the current zoom. For example, zoom 2 and factor 1.1 give
                        // 2.2, and the result is then clamped into range.
                        float zoom = MathUtils.clamp(
                                pageView.getZoom() * detector.getScaleFactor(),
                                pageView.getMinZoom(), pageView.getMaxZoom());
                        pageView.zoomToPoint(zoom,
                                new PointF(detector.getFocusX(), detector.getFocusY()));
                        return true;
                    }
                });

        gestureDetector = new GestureDetector(pageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return pageView.handleClick(e.getX(), e.getY());
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // When not zoomed, the target is half the max zoom, kept in range. For
                        // example, max 4 gives 2, but with min 3 it gives 3.
                        float target = pageView.isZoomed()
                                ? pageView.getMinZoom()
                                : MathUtils.clamp(pageView.getMaxZoom() / 2,
                                        pageView.getMinZoom(), pageView.getMaxZoom());
                        animator.animateTo(e.getX(), e.getY(), pageView.getZoom(), target);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        // A drag moves the page only when not mid-pinch and when the pager cannot
                        // take it: zoomed, or with swiping disabled even at min zoom.
                        if (isScrollEnabled() || scaleDetector.isInProgress()) {
                            return false;
                        }

                        pageView.moveBy(-distanceX, -distanceY);
                        return true;
                    }
                });
    }

    /**
     * True while the pager may scroll to the next page: the page is at its minimum zoom and
     * swiping is enabled. Otherwise drags move the page itself.
     */
    public boolean isScrollEnabled() {
        return pageView.isSwipeEnabled() && !pageView.isZoomed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees each event first, so isInProgress already reflects this event
        // when onScroll runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // The pager must not take over a pinch, nor a drag of a zoomed page.
        ViewParent parent = v.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(
                    event.getPointerCount() > 1 || !isScrollEnabled());
        }

        int action = event.getActionMasked();
        // Tiles are reloaded once, when the gesture ends, not on every move.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pageView.reloadParts();
        }

        // The event is always consumed, so this view keeps getting the rest of the gesture.
        return true;
    }
}
