package unnamed;

import android.view.animation.Animation;

/**
 * An animation listener with empty methods; callers override what they need, mostly the end.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * These bodies do nothing, so overrides need not call super.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
