package com.valnomex.whitelabel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.hifimusik.R;

/**
 * Places each child by fractions of this layout's size taken from its LayoutParams, not by
 * measured child sizes.
 */
public class PercentageLayout extends ViewGroup {

    private int fixedWidth = 0;
    private int fixedHeight = 0;

    public PercentageLayout(Context context) {
        this(context, null);
    }

    public PercentageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Foreign params give way to the defaults, as their width and height are overwritten anyway.
        return new LayoutParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = fixedWidth > 0 ? fixedWidth : getMeasuredWidth();
        final int height = fixedHeight > 0 ? fixedHeight : getMeasuredHeight();

        // Each child is measured exactly to the size its fractions give it in onLayout.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childWidth = (int) (lp.rightPercent * width) - (int) (lp.leftPercent * width);
                int childHeight = (int) (lp.bottomPercent * height) - (int) (lp.topPercent * height);
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        // A positive width or height from setLayoutParams overrides the measured size, so
        // fractions apply to the fixed size.
        final int effectiveMeasuredWidth = fixedWidth > 0 ? fixedWidth : measuredWidth;
        final int effectiveMeasuredHeight = fixedHeight > 0 ? fixedHeight : measuredHeight;

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Example: leftPercent 0.25 and rightPercent 0.75 on a 400 px width give left 100
                // and right 300; casting truncates toward zero.
                int childLeft = (int) (lp.leftPercent * effectiveMeasuredWidth);
                int childTop = (int) (lp.topPercent * effectiveMeasuredHeight);
                int childRight = (int) (lp.rightPercent * effectiveMeasuredWidth);
                int childBottom = (int) (lp.bottomPercent * effectiveMeasuredHeight);

                // Writes the computed size back into the child's params; a right fraction below
                // the left yields a negative width.
                lp.width = childRight - childLeft;
                lp.height = childBottom - childTop;

                // Child padding shifts all four edges outward, including right and bottom, so
                // padding moves the child rather than insetting it.
                child.layout(childLeft + child.getPaddingLeft(),
                        childTop + child.getPaddingTop(),
                        childRight + child.getPaddingRight(),
                        childBottom + child.getPaddingBottom());
            }
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Only positive sizes are kept; match_parent, wrap_content or 0 leave any earlier fixed
        // size in place.
        if(params.width > 0) {
            fixedWidth = params.width;
        }
        if(params.height > 0) {
            fixedHeight = params.height;
        }
    }

    /**
     * Per-child layout information associated with PercentageLayout.
     *
     * @see PercentageLayout.LayoutParams#LayoutParams(float, float, float, float)
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public float leftPercent;

        public float topPercent;

        public float rightPercent;

        public float bottomPercent;

        /**
         * Creates a new set of layout parameters by default is full screen
         */
        public LayoutParams() {
            // Width and height are 0 here because onLayout overwrites them from the fractions.
            super(0, 0);
            // Defaults cover the whole parent: 0 to 1 on both axes.
            leftPercent = 0.0f;
            topPercent = 0.0f;
            rightPercent = 1.0f;
            bottomPercent = 1.0f;
        }

        /**
         * Creates a new set of layout parameters with the specified values and a
         * width and height of 0.
         *
         * @param leftPercent Left position represents by a percentage of total parent width
         * @param topPercent Top position represents by a percentage of total parent height
         * @param rightPercent Right position represents by a percentage of total parent width
         * @param bottomPercent Bottom position represents by a percentage of total parent height
         */
        public LayoutParams(float leftPercent, float topPercent, float rightPercent, float bottomPercent) {
            super(0, 0);
            this.leftPercent = leftPercent;
            this.topPercent = topPercent;
            this.rightPercent = rightPercent;
            this.bottomPercent = bottomPercent;
        }

        /**
         * Creates a new set of layout parameters from the given XML attributes.
         *
         * @param context The context used to read the attributes.
         * @param attrs The attributes to read the percentages from.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Missing attributes fall back to 0 for left and top and 1 for right and bottom,
            // matching the no-argument defaults.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentageLayout);

            // styleable indices: 0 bottom, 1 left, 2 right, 3 top
            leftPercent = a.getFloat(R.styleable.PercentageLayout_percentageLeft, 0f);
            topPercent = a.getFloat(R.styleable.PercentageLayout_percentageTop, 0f);
            rightPercent = a.getFloat(R.styleable.PercentageLayout_percentageRight, 1f);
            bottomPercent = a.getFloat(R.styleable.PercentageLayout_percentageBottom, 1f);

            a.recycle();
        }
    }
}
