/*
 * Draws tap targets over one or two pages and maps page coordinates back to the target under them.
 * setMarkers turns each slot's hotspots, given in percent of the page, into Markers that hold page
 * fractions. setViewport supplies the canvas offset and the pixel size of one page, and onDraw
 * places each marker from those, shifting second-slot markers one page width to the right.
 * findTargetAt tests page-fraction coordinates against one slot's markers, and recycleMarkers
 * hands their icon bitmaps to BitmapRecycler.
 */
package com.valnomex.whitelabel.reader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BitmapLoader;
import unnamed.BitmapRecycler;
import unnamed.Hotspot;

public class OverlayView extends View {

    private static final String TAG = "OverlayView";

    /**
     * Canvas translation and pixel size of one page, set together by setViewport; scaleX and
     * scaleY reach Marker.draw as the page width and height.
     */
    private float offsetX;
    private float offsetY;
    private float scaleX;
    private float scaleY;
    /**
     * Markers for slot 0 and slot 1; null when setMarkers received no hotspots for that slot.
     */
    private List<Marker> firstMarkers;
    private List<Marker> secondMarkers;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        setWillNotDraw(false);
    }

    /**
     * One hotspot in page-fraction coordinates: pinned icons are drawn as a square centred on (x,
     * y) and hit within a radius, while link areas are a translucent rectangle from (x, y)
     * spanning width by height.
     */
    static class Marker {

        enum Kind {
            None,
            Bitmap,
            Paint;
        }

        private final String label;
        private final int index;
        private final float x;
        private final float y;
        private final float width;
        private final float height;

        private Kind kind;
        private Bitmap icon;

        private float drawX;
        private float drawY;
        private float iconSize;
        private RectF bounds;

        /**
         * Shared by all markers and created by the first constructor call, so later markers reuse
         * the same two instances.
         */
        private static Paint whitePaint;
        private static Paint highlightPaint;

        Marker(int index, Hotspot hotspot, Context context) {
            this.index = index;
            // Hotspot values are percentages; dividing by 100 gives fractions of the page, so 50
            // becomes 0.5.
            this.x = hotspot.getX() / 100f;
            this.y = hotspot.getY() / 100f;
            this.width = hotspot.getWidth() / 100f;
            this.height = hotspot.getHeight() / 100f;
            this.label = hotspot.getId();

            if (whitePaint == null) {
                whitePaint = new Paint();
                whitePaint.setColor(Color.WHITE);
            }

            if (highlightPaint == null) {
                highlightPaint = new Paint();
                // The colour value carries no alpha bits, so setAlpha supplies it: 63 of 255,
                // about a quarter opacity.
                highlightPaint.setColor(0x3498db);
                highlightPaint.setAlpha(63);
            }

            // A type not listed leaves kind and icon null, so draw paints nothing and hitTest
            // falls back to the rectangle test.
            switch (hotspot.getType()) {
                case Hotspot.TYPE_REGULAR_HOT:
                    icon = BitmapLoader.load(
                            context.getResources(),
                            R.drawable.reader_hotpin_article);
                    bounds = new RectF();
                    kind = Kind.Bitmap;
                    break;

                case Hotspot.TYPE_LINK_HOT:
                    kind = Kind.Paint;
                    break;

                case Hotspot.TYPE_VIDEO_HOT:
                    icon = BitmapLoader.load(
                            context.getResources(),
                            R.drawable.reader_hotpin_video);
                    bounds = new RectF();
                    kind = Kind.Bitmap;
                    break;

                case Hotspot.TYPE_EXTERNAL_LINK_HOTPIN:
                    icon = BitmapLoader.load(
                            context.getResources(),
                            R.drawable.reader_hotpin_external);
                    bounds = new RectF();
                    kind = Kind.Bitmap;
                    break;
            }
        }

        String getLabel() {
            return label;
        }

        void draw(Canvas canvas, float optimalWidth, float optimalHeight) {
            // The slot index shifts by whole page widths: x 0.5 on slot 1 with a 400 by 600 page
            // gives drawX 200 + 400 = 600, and y 0.2 gives drawY 120.
            drawX = (x * optimalWidth) + (index * optimalWidth);
            drawY = y * optimalHeight;

            if (kind == Kind.Bitmap && icon != null) {
                // The icon edge is 7.5% of the page height, centred on the anchor as hitTest
                // expects.
                iconSize = optimalHeight * .075f;
                bounds.set(
                        drawX - (iconSize / 2),
                        drawY - (iconSize / 2),
                        drawX + (iconSize / 2),
                        drawY + (iconSize / 2));

                canvas.drawBitmap(icon, null, bounds, whitePaint);
            } else if (kind == Kind.Paint) {
                // Only link markers reach here; their width and height fractions are scaled by the
                // page size.
                canvas.drawRect(
                        drawX,
                        drawY,
                        drawX + (width * optimalWidth),
                        drawY + (height * optimalHeight),
                        highlightPaint);
            }
        }

        /**
         * Arguments are fractions of the same page, without the slot offset. Icon markers hit when
         * the straight-line distance is under 0.075 in fraction units, so on a non-square page the
         * zone is an ellipse in pixels. All other kinds use the stored rectangle, where
         * RectF.contains includes the left and top edges only.
         */
        boolean hitTest(float x, float y) {
            if (kind == Kind.Bitmap) {
                return Math.sqrt((this.x - x) * (this.x - x) +
                        (this.y - y) * (this.y - y)) < 0.075f;
            } else {
                return new RectF(
                        this.x,
                        this.y,
                        this.x + this.width,
                        this.y + this.height).contains(x, y);
            }
        }

        void recycle() {
            if (icon != null) {
                BitmapRecycler.recycle(icon);
            }
        }
    }

    /**
     * Only the list for the given slot is searched, in hotspot order, so the first marker
     * containing the point wins; an unknown slot or no hit returns null.
     */
    public String findTargetAt(float x, float y, int index) {
        if (index == 0 && firstMarkers != null) {
            for (Marker m : firstMarkers) {
                if (m != null && m.hitTest(x, y)) {
                    return m.getLabel();
                }
            }
        }

        if (index == 1 && secondMarkers != null) {
            for (Marker m : secondMarkers) {
                if (m != null && m.hitTest(x, y)) {
                    return m.getLabel();
                }
            }
        }

        return null;
    }

    /**
     * Frees the icon bitmaps of both lists but leaves the lists themselves set.
     */
    public void recycleMarkers() {
        if (firstMarkers != null) {
            for (Marker m : firstMarkers) {
                if (m != null) {
                    m.recycle();
                }
            }
        }

        if (secondMarkers != null) {
            for (Marker m : secondMarkers) {
                if (m != null) {
                    m.recycle();
                }
            }
        }
    }

    public void setViewport(float offsetX, float offsetY, float scaleX, float scaleY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        // Invalidates so markers are redrawn at the new position and size.
        invalidate();
    }

    /**
     * Replaces the list for slot 0 or 1 with new markers, loading their icons again; null or empty
     * input clears that slot, and any other slot number is ignored. No invalidate is issued, so
     * the change shows on the next draw, such as the one setViewport triggers.
     */
    public void setMarkers(int index, List<Hotspot> hotspots) {
        if (hotspots == null || hotspots.isEmpty()) {
            if (index == 0) {
                firstMarkers = null;
            } else if (index == 1) {
                secondMarkers = null;
            }

            return;
        }

        Context context = getContext();

        if (index == 0) {
            firstMarkers = new ArrayList<>();
            for (Hotspot h : hotspots) {
                firstMarkers.add(new Marker(index, h, context));
            }
        } else if (index == 1) {
            secondMarkers = new ArrayList<>();
            for (Hotspot h : hotspots) {
                secondMarkers.add(new Marker(index, h, context));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // Skips the translate entirely when neither slot has markers.
        boolean canDraw =
                (firstMarkers != null && !firstMarkers.isEmpty()) ||
                (secondMarkers != null && !secondMarkers.isEmpty());

        if (!canDraw) {
            return;
        }

        canvas.translate(offsetX, offsetY);

        if (firstMarkers != null) {
            for (Marker m : firstMarkers) {
                m.draw(canvas, scaleX, scaleY);
            }
        }

        if (secondMarkers != null) {
            for (Marker m : secondMarkers) {
                m.draw(canvas, scaleX, scaleY);
            }
        }

        // Undoes the translate so the canvas is handed back as received.
        canvas.translate(-offsetX, -offsetY);
    }
}
