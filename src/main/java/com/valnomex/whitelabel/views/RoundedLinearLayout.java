/*
 * A LinearLayout that clips everything it draws, background and children alike, to a rounded
 * rectangle the size of the view. onSizeChanged rebuilds the clip path for each new size, and draw
 * applies it around the normal drawing.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class RoundedLinearLayout extends LinearLayout {

    private float cornerRadius;
    private Path clipPath = new Path();

    public RoundedLinearLayout(final Context context) {
        this(context, null, 0);
    }

    public RoundedLinearLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("NewApi")
    public RoundedLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The radius is 2.5 dp in pixels, e.g. 7.5 px at a display density of 3.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2.5f, context.getResources().getDisplayMetrics());
        // Without a background the framework would skip draw() and with it the clip.
        setWillNotDraw(false);
    }

    @SuppressWarnings("NewApi")
    @Override
    public void draw(final Canvas canvas) {
        // Restoring to the saved count keeps the clip from affecting later drawing on the same
        // canvas.
        int state = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(state);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }
}
