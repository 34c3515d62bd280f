/*
 * A WebView that takes no touch input of its own and hands every event back to its parent as
 * unhandled.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class InterceptableWebView extends WebView {

    public InterceptableWebView(Context context) {
        super(context);
    }

    public InterceptableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means the interception and onTouchEvent above are
        // not run from this dispatch.
        return false;
    }
}
