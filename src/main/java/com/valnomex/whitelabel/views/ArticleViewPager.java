/*
 * A ViewPager whose swiping can be switched off at runtime: while the flag is false it neither
 * intercepts nor handles touches, so they pass to its children instead.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ArticleViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public ArticleViewPager(Context context) {
        super(context);
    }

    public ArticleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException thrown by the parent's interception is caught and treated as
        // not intercepting.
        try {
            return pagingEnabled && super.onInterceptTouchEvent(event);
        }
        catch(IllegalArgumentException e) {
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
