package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Animates PageView's zoom around a fixed point. When an animation ends by itself the tiles are
 * reloaded for the new zoom; one stopped by stopAnimations is left as it is.
 */
public class PageAnimator {

    /**
     * Milliseconds.
     */
    private static final long DURATION = 300;

    private final PageView pageView;
    private ValueAnimator zoomAnimation;

    public PageAnimator(PageView pageView) {
        this.pageView = pageView;
    }

    /**
     * The point (centerX, centerY), in view pixels, stays in place while the zoom moves from
     * zoomFrom to zoomTo.
     */
    public void animateTo(final float centerX, final float centerY, float zoomFrom, float zoomTo) {
        // Stops a running zoom first; its end listener then sees it replaced and skips the reload.
        stopAnimations();

        final ValueAnimator animation = ValueAnimator.ofFloat(zoomFrom, zoomTo);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                // Each frame zooms around the same point, so it stays put on screen.
                pageView.zoomToPoint((Float) a.getAnimatedValue(), new PointF(centerX, centerY));
            }
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Cancelling also ends an animation; only one that is still current reloads tiles,
                // so a stopped or replaced one does not.
                if (zoomAnimation != animation) {
                    return;
                }

                zoomAnimation = null;
                pageView.reloadParts();
            }
        });

        zoomAnimation = animation;
        animation.start();
    }

    public void stopAnimations() {
        ValueAnimator animation = zoomAnimation;
        // Cleared before cancel, since cancel calls onAnimationEnd at once and the check there
        // must then fail.
        zoomAnimation = null;

        if (animation != null) {
            animation.cancel();
        }
    }

    public boolean isAnimating() {
        return zoomAnimation != null;
    }
}
