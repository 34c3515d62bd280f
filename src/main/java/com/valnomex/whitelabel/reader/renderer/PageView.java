/*
 * Shows one or two PDF pages side by side with pan and zoom. A Builder's load recycles the view,
 * records the PDF page size for the aspect ratio and starts loading each page's overlay image
 * through BitmapCache. startRendering then runs a DocumentLoadTask, and onDocumentsLoaded opens
 * the documents, starts the render thread and marks the pages shown. Drawing stacks the overlay
 * images, then rendered tiles from the PageCache once zoom is high enough, then black margins
 * beside the pages; offsetX, offsetY and zoom are shared by drawing, tap mapping and tile
 * placement.
 */
package com.valnomex.whitelabel.reader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.pdfium.PdfiumCore;

import java.io.File;

import unnamed.AnimatedListener;
import unnamed.BitmapCache;
import unnamed.BitmapLoadCallback;
import unnamed.BitmapRecycler;
import unnamed.Logger;
import unnamed.DocumentLoadTask;
import unnamed.DrawingTask;
import unnamed.ElapsedTimer;
import unnamed.ErrorListener;
import unnamed.FileOffsetIndex;
import unnamed.LoadError;
import unnamed.LoadListener;
import unnamed.MathUtils;
import unnamed.PageAnimator;
import unnamed.PageCache;
import unnamed.PagePart;
import unnamed.PageTouchListener;
import unnamed.RenderingHandler;
import unnamed.SingleClickListener;

public class PageView extends View {

    private static final String TAG = PageView.class.getSimpleName();

    /**
     * Pixel position of the first page's top-left corner in the view; setPosition keeps it at or
     * below 0 when content overflows, or centred when it fits.
     */
    private float offsetX;
    private float offsetY;
    private float zoom;
    private float maxZoom;
    private float minZoom;
    /**
     * True until loadPages runs and again after recycle; loadPages throws unless it is set, and
     * onDraw stops after the background while it is set.
     */
    private boolean recycled;
    private boolean swipeEnabled;

    /**
     * 1 for one page, 2 once a second page is loaded; multiplies the page width in the scroll and
     * margin maths.
     */
    private int pageCount;

    private boolean laidOut;

    /**
     * Pixel size of one page at zoom 1, fitted to the view by updateOptimalSize; zero until both
     * the view size and the PDF size are known.
     */
    private float optimalWidth;
    private float optimalHeight;

    /**
     * Only the ratio of these is used, to fit the page into the view.
     */
    private int pdfWidth;
    private int pdfHeight;

    /**
     * Reused destination rectangle for the overlay images; left and top stay 0, while right and
     * bottom are set on each draw.
     */
    private RectF pageRect;
    private final HandlerThread renderThread;

    private Paint pagePaint;
    private Paint borderPaint;

    private FileOffsetIndex firstDocument;
    private FileOffsetIndex secondDocument;
    private PageCache cacheManager;
    private DrawingTask drawingTask;
    private PageAnimator animator;
    private PdfiumCore pdfium;
    private RenderingHandler renderingHandler;
    private PageTouchListener touchListener;
    private ErrorListener errorListener;
    private LoadListener loadListener;
    private SingleClickListener singleClickListener;
    private AnimatedListener animatedListener;
    private DocumentLoadTask renderTask;

    private State state;

    private Page firstPage;
    private Page secondPage;

    private RectF leftBlank;
    private RectF rightBlank;

    /**
     * Overlay images delivered by BitmapCache for each page; drawn stretched to the page rectangle
     * underneath the tiles.
     */
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        zoom = 1.f;
        maxZoom = 3.f;
        minZoom = 1.f;

        // Starts true so the first loadPages passes its check.
        recycled = true;

        swipeEnabled = true;
        state = State.DEFAULT;

        pageRect = new RectF(0, 0, 1, 1);

        pageCount = 1;

        laidOut = false;

        // Created always but started only in onDocumentsLoaded. recycle never stops it, so later
        // loads reuse it; leaving the window quits it.
        renderThread = new HandlerThread("PDF Renderer");

        if (isInEditMode()) {
            return;
        }

        cacheManager = new PageCache();
        animator = new PageAnimator(this);
        touchListener = new PageTouchListener(this, animator);

        setOnTouchListener(touchListener);

        pagePaint = new Paint();

        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);

        pdfium = new PdfiumCore(context);
        setWillNotDraw(false);
    }

    private void setPdfSize(int width, int height) {
        pdfWidth = width;
        pdfHeight = height;
    }

    /**
     * Draws one cached tile: the part's x counts whole page widths and its bounds are fractions of
     * the page, so both are scaled by the zoomed page size and the tile's pixels are stretched
     * into that rectangle.
     */
    private void drawPart(Canvas canvas, PagePart part) {
        RectF pageRelativeBounds = part.getBounds();
        Bitmap renderedBitmap = part.getBitmap();

        if (renderedBitmap.isRecycled()) {
            return;
        }

        float translateX = applyZoom(part.getX() * optimalWidth);
        float translateY = 0f;
        canvas.translate(translateX, translateY);

        Rect srcRect = new Rect(0, 0, renderedBitmap.getWidth(),
                renderedBitmap.getHeight());

        float offsetX = applyZoom(pageRelativeBounds.left * optimalWidth);
        float offsetY = applyZoom(pageRelativeBounds.top * optimalHeight);
        float width = applyZoom(pageRelativeBounds.width() * optimalWidth);
        float height = applyZoom(pageRelativeBounds.height() * optimalHeight);

        RectF dstRect = new RectF((int) offsetX, (int) offsetY, (int)
                (offsetX + width), (int) (offsetY + height));

        // The canvas is already translated by the view offset in onDraw, so adding it here gives
        // the tile's position in view coordinates for the visibility test.
        float srcX = translateX + this.offsetX;
        float srcY = translateY + this.offsetY;

        // Skip parts that lie entirely outside the visible area
        if (dstRect.left + srcX >= getWidth() || srcX + dstRect.right <= 0 ||
                dstRect.top + srcY >= getHeight() ||
                srcY + dstRect.bottom <= 0) {

            // Both exits undo the translate, since the next part draws on the same canvas.
            canvas.translate(-translateX, -translateY);
            return;
        }

        canvas.drawBitmap(renderedBitmap, srcRect, dstRect, pagePaint);
        canvas.translate(-translateX, -translateY);
    }

    /**
     * Precondition: recycle must have run, which Builder.load ensures. Each overlay load is keyed
     * by slot and page number, and recycle cancels with the same keys, so the strings must stay in
     * step.
     */
    private void loadPages(Page first, Page second, LoadListener listener, ErrorListener errorListener) {
        if (!recycled) {
            throw new IllegalStateException("Don't call load on the PageView without " +
                    "recycling it first.");
        }

        firstPage = first;
        secondPage = second;

        loadListener = listener;
        this.errorListener = errorListener;

        recycled = false;

        if (first != null) {
            pageCount = 1;

            if (first.getOverlayPath() != null) {
                new ElapsedTimer().start();

                BitmapCache.getInstance().load(
                        getContext(),
                        "first_page_" + first.getPageNumber(),
                        Uri.fromFile(new File(first.getOverlayPath())),
                        new BitmapLoadCallback() {
                            @Override
                            public void onError(LoadError error) {
                                Logger.verboseCaught(error);
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, BitmapFactory.Options options) {
                                if (bitmap == null) {
                                    return;
                                }

                                // The callback only stores the bitmap and invalidates; onDraw
                                // picks it up on the next frame.
                                firstBitmap = bitmap;
                                redraw();
                            }
                        });
            }
        }

        if (second != null) {
            pageCount = 2;

            if (second.getOverlayPath() != null) {
                BitmapCache.getInstance().load(
                        getContext(),
                        "second_page_" + second.getPageNumber(),
                        Uri.fromFile(new File(second.getOverlayPath())),
                        new BitmapLoadCallback() {
                            @Override
                            public void onError(LoadError error) {
                                Logger.verboseCaught(error);
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, BitmapFactory.Options options) {
                                if (bitmap == null) {
                                    return;
                                }

                                secondBitmap = bitmap;
                                redraw();
                            }
                        });
            }
        }
    }

    /**
     * Centres a single page at zoom 1; setPosition then clamps or recentres the whole content.
     */
    private float getCenteredLeft() {
        return getWidth()/2 - optimalWidth / 2;
    }

    /**
     * Strips left and right of the zoomed pages, each from the view edge to the content edge of
     * centred content. Example: width 1920 and two 810 px pages at zoom 1 give 1620 of content, so
     * 0..150 and 1770..1920.
     */
    private void updateMargins() {
        leftBlank = new RectF(0, 0, getWidth()/2 - applyZoom(optimalWidth * pageCount)/2, getHeight());
        rightBlank = new RectF(getWidth()/2 + applyZoom(optimalWidth * pageCount)/2, 0, getWidth(), getHeight());
    }

    /**
     * Fits one page at the PDF aspect ratio: try the full width, and if the resulting height
     * overflows, use the full height instead. A 600 by 800 page in a 1920 by 1080 view first gives
     * height floor(1920 / 0.75) = 2560, which exceeds 1080, so height becomes 1080 and width
     * floor(1080 * 0.75) = 810.
     */
    private void updateOptimalSize() {
        float ww = getWidth();
        float wh = getHeight();

        if (ww == 0 || wh == 0) {
            return;
        }

        float pw = pdfWidth;
        float ph = pdfHeight;

        float fw = ww;
        float fh = (float) Math.floor(fw / (pw / ph));

        if (fh > wh) {
            fh = wh;
            fw = (float) Math.floor(fh * (pw / ph));
        }

        optimalWidth = fw;
        optimalHeight = fh;

        updateMargins();
    }

    private void setOnAnimatedListener(AnimatedListener listener) {
        animatedListener = listener;
    }

    private void setOnSingleClickListener(SingleClickListener listener) {
        singleClickListener = listener;
    }

    public Builder createBuilder(Page first, Page second) {
        return new Builder(first, second);
    }

    /**
     * Starts the document load at most once until cancelRendering or recycle clears renderTask; it
     * runs on the shared thread pool.
     */
    public void startRendering() {
        if (renderTask != null) {
            return;
        }

        renderTask = new DocumentLoadTask(firstPage, secondPage, this, pdfium);
        renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Changes the scale only; offsets stay as they are until setPosition clamps them.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;

        updateMargins();
    }

    /**
     * Clamps each axis: content smaller than the view is centred, otherwise the offset stays
     * between view size minus content size and 0. Example: view height 1080, zoomed height 2160
     * and y -1500 would leave 660 px showing, so y becomes -1080. The listener gets the new
     * offsets and the zoomed size of one page.
     */
    public void setPosition(float x, float y) {
        if (applyZoom(optimalHeight) < getHeight()) {
            y = getHeight()/2 - applyZoom(optimalHeight)/2;
        } else if (y > 0) {
            y = 0;
        } else if (applyZoom(optimalHeight) + y < getHeight()) {
            y = getHeight() - applyZoom(optimalHeight);
        }

        if (pageCount * applyZoom(optimalWidth) < getWidth()) {
            x = (getWidth() - (pageCount * applyZoom(optimalWidth))) / 2;
        } else if (x > 0) {
            x = 0;
        } else if (applyZoom(pageCount * optimalWidth) + x < getWidth()) {
            x = -applyZoom(pageCount * optimalWidth) + getWidth();
        }

        offsetX = x;
        offsetY = y;
        if (animatedListener != null) {
            animatedListener.onAnimated(offsetX, offsetY, applyZoom(optimalWidth),
                    applyZoom(optimalHeight));
        }

        redraw();
    }

    public void animateZoom(float fromX, float fromY, float targetZoom) {
        animator.animateTo(fromX, fromY, zoom, targetZoom);
    }

    /**
     * Keeps the content under point fixed: new offset = old offset * s + point * (1 - s), with s
     * the zoom ratio. From zoom 1 to 2 at x 500 with offset 0, offsetX becomes -500, and content x
     * 500 lands at 1000 - 500 = 500. setZoom runs first so setPosition clamps against the new
     * size.
     */
    public void zoomToPoint(float newZoom, PointF point) {
        float zoomScale = newZoom / zoom;
        setZoom(newZoom);
        float baseX = offsetX * zoomScale;
        float baseY = offsetY * zoomScale;
        baseX += point.x - (point.x * zoomScale);
        baseY += point.y - (point.y * zoomScale);

        setPosition(baseX, baseY);
    }

    public void reportError(int pageIndex, Throwable t) {
        Logger.warn("Error for page[" + pageIndex + "]: " + Log.getStackTraceString(t));

        if (errorListener != null) {
            errorListener.onError(pageIndex, t);
        }
    }

    /**
     * Moves state to LOADED, then to SHOWN through showPages. Opens page 0 of each loaded
     * document, recomputes the fit, starts the render thread if it is not alive and binds a new
     * RenderingHandler to its looper. The load listener fires last, once tiles can be requested.
     */
    public void onDocumentsLoaded(
            FileOffsetIndex firstDocument,
            FileOffsetIndex secondDocument) {

        state = State.LOADED;

        this.firstDocument = firstDocument;
        this.secondDocument = secondDocument;

        if (firstDocument != null) {
            pdfium.openPage(firstDocument, 0);
        }

        if (secondDocument != null) {
            pdfium.openPage(secondDocument, 0);
        }

        updateOptimalSize();
        drawingTask = new DrawingTask(this);

        if (!renderThread.isAlive()) {
            renderThread.start();
        }

        // HandlerThread.getLooper waits until the started thread has prepared its looper.
        renderingHandler = new RenderingHandler(
                renderThread.getLooper(),
                this,
                pdfium,
                firstDocument,
                secondDocument);

        showPages();

        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    /**
     * Recycled parts are dropped; others go into the cache and trigger a redraw.
     */
    public void cachePart(PagePart part) {
        if (part.isRecycled()) {
            return;
        }

        cacheManager.add(part);
        redraw();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Horizontal scroll progress from 0 at the left edge to 1 at the right: with two 1000 px pages
     * in a 1000 px view, offsetX -500 gives 500 / 1000 = 0.5.
     */
    public float getPositionOffset() {
        float offset = offsetX;

        float docWidth = pageCount * applyZoom(optimalWidth);
        float screenWidth = getWidth();
        float scrollingWidth = docWidth - screenWidth;

        float off = -offset / scrollingWidth;
        return MathUtils.clamp(off, 0, 1);
    }

    /**
     * Inverse of getPositionOffset: progress 0.5 in the same layout gives offsetX (-2000 + 1000) *
     * 0.5 = -500, after which the current page is re-evaluated.
     */
    public void setPositionOffset(float progress) {
        setPosition((-pageCount * applyZoom(optimalWidth) + getWidth()) * progress, offsetY);
        updateCurrentPage();
    }

    public float applyZoom(float value) {
        return zoom * value;
    }

    /**
     * Stops the document load and drops render messages with code 1 still queued; tiles already
     * cached are kept.
     */
    public void cancelRendering() {
        if (renderTask != null) {
            renderTask.cancel(true);
            renderTask = null;
        }

        if (renderingHandler != null) {
            renderingHandler.removeMessages(1);
        }
    }

    public void zoomBy(float change, PointF focus) {
        zoomToPoint(zoom * change, focus);
    }

    public void moveBy(float x, float y) {
        setPosition(offsetX + x, offsetY + y);
    }

    /**
     * Ignored while recycled; otherwise marks the pages shown, which onDraw requires before
     * drawing tiles, and refreshes the parts.
     */
    void showPages() {
        if (recycled) {
            return;
        }

        state = State.SHOWN;
        reloadParts();
    }

    public void zoomToCenter(float newZoom) {
        animator.animateTo(getWidth() / 2, getHeight() / 2, zoom, newZoom);
    }

    /**
     * Maps a tap in the view to a page fraction and slot: subtract the offsets, divide by page
     * size and zoom, and anything past 1 on x belongs to the second page. Example: offsetX -200,
     * zoom 2, page width 500 and tap x 1300 give 1500 / 1000 = 1.5, so slot 1 at x 0.5. Returns
     * false without a listener.
     */
    public boolean handleClick(float x, float y) {
        if (singleClickListener == null) {
            return false;
        }

        y -= offsetY;
        x -= offsetX;
        x /= optimalWidth;
        y /= optimalHeight;
        x /= zoom;
        y /= zoom;

        int pageIndex = 0;
        if (x > 1) {
            pageIndex = 1;
            x -= 1;
        }

        return singleClickListener.onSingleClick(x, y, pageIndex);
    }

    public RenderingHandler getRenderingHandler() {
        return renderingHandler;
    }

    public PageCache getCacheManager() {
        return cacheManager;
    }

    /**
     * Estimates the page in focus as the scrolled distance plus a fifth of the view height,
     * divided by the zoomed page width. With height 1000, zoomed width 800 and offsetX -700, (700
     * + 200) / 800 = 1.125 gives page 1. Pages from 1 up go through showPages, which also sets
     * SHOWN; page 0 only reloads parts.
     */
    public void updateCurrentPage() {
        float offset = offsetX;
        float width = optimalWidth;

        float adjust = getHeight() / 5;
        int currentFocus = (int) Math.floor((Math.abs(offset) + adjust) / applyZoom(width));

        if (currentFocus >= 0 && currentFocus <= pageCount - 1 && currentFocus != 0) {
            showPages();
        } else {
            reloadParts();
        }
    }

    public float getCurrentXOffset() {
        return offsetX;
    }

    public float getCurrentYOffset() {
        return offsetY;
    }

    public float getOptimalPageWidth() {
        return optimalWidth;
    }

    public float getOptimalPageHeight() {
        return optimalHeight;
    }

    AnimatedListener getOnAnimatedListener() {
        return animatedListener;
    }

    /**
     * Acts only when shown. Drops render work and tiles and closes the documents, but keeps the
     * pages, overlay images and recycled flag, so overlay images still draw while tiles stop with
     * state back at DEFAULT.
     */
    public void recycleDocuments() {
        if (state != State.SHOWN) {
            return;
        }

        if (renderingHandler != null) {
            renderingHandler.removeMessages(1);
        }

        cacheManager.clear();

        if (pdfium != null) {
            if (firstDocument != null) {
                pdfium.closeDocument(firstDocument);
            }

            if (secondDocument != null) {
                pdfium.closeDocument(secondDocument);
            }
        }

        firstDocument = null;
        secondDocument = null;

        drawingTask = null;

        state = State.DEFAULT;

        redraw();
    }

    /**
     * Full teardown in order: stop animations, cancel pending overlay loads by their cache keys,
     * drop queued render messages and the load task, clear tiles, close documents and recycle the
     * overlay bitmaps. Listeners, zoom and offsets are kept; setting recycled lets loadPages run
     * again.
     */
    public void recycle() {
        if (animator != null) {
            animator.stopAnimations();
        }

        BitmapCache cache = BitmapCache.getInstance();
        if (cache != null) {
            if (firstPage != null) {
                cache.cancel("first_page_" + firstPage.getPageNumber());
            }

            if (secondPage != null) {
                cache.cancel("second_page_" + secondPage.getPageNumber());
            }
        }

        if (renderingHandler != null) {
            renderingHandler.removeMessages(1);
        }

        if (renderTask != null) {
            renderTask.cancel(true);
            renderTask = null;
        }

        if (cacheManager != null) {
            cacheManager.clear();
        }

        if (pdfium != null) {
            if (firstDocument != null) {
                pdfium.closeDocument(firstDocument);
            }

            if (secondDocument != null) {
                pdfium.closeDocument(secondDocument);
            }
        }

        if (firstBitmap != null) {
            BitmapRecycler.recycle(firstBitmap);
            firstBitmap = null;
        }

        if (secondBitmap != null) {
            BitmapRecycler.recycle(secondBitmap);
            secondBitmap = null;
        }

        firstPage = null;
        secondPage = null;

        firstDocument = null;
        secondDocument = null;

        drawingTask = null;

        recycled = true;
        state = State.DEFAULT;
    }

    public boolean isAnimating() {
        return animator.isAnimating();
    }

    /**
     * Exact float comparison, so any zoom not equal to minZoom counts as zoomed.
     */
    public boolean isZoomed() {
        return zoom != minZoom;
    }

    public void resetZoom() {
        zoomToCenter(minZoom);
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * Does nothing until the page size is known; otherwise drops queued render messages, trims the
     * tile cache and refreshes the drawing task when one exists.
     */
    public void reloadParts() {
        if (optimalWidth == 0 || optimalHeight == 0) {
            return;
        }

        if (renderingHandler != null) {
            renderingHandler.removeMessages(1);
        }

        cacheManager.trim();

        if (drawingTask != null) {
            drawingTask.refresh();
        }

        redraw();
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases documents, bitmaps, pending work and the render thread before the view leaves
        // the window.
        recycle();
        renderThread.quit();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // Background
        canvas.drawColor(Color.WHITE);
        // Everything up to the matching translate back is drawn in content coordinates.
        canvas.translate(offsetX, offsetY);

        // Nothing more to draw until pages are loaded
        if (recycled) {
            return;
        }

        // Layer A
        // Layer A, page A
        if (firstBitmap != null && !firstBitmap.isRecycled()) {
            // The overlay is stretched over the zoomed page; the int casts snap its edges to whole
            // pixels.
            pageRect.right = (int) applyZoom(optimalWidth);
            pageRect.bottom = (int) applyZoom(optimalHeight);
            canvas.drawBitmap(firstBitmap, null, pageRect, pagePaint);
        }

        // Layer A, page B
        if (secondBitmap != null && !secondBitmap.isRecycled()) {
            // The second page starts one zoomed page width to the right, so the canvas is shifted
            // and pageRect reused with the same width.
            float translateX = (int) applyZoom(optimalWidth);
            canvas.translate(translateX, 0.f);
            pageRect.right = translateX;
            pageRect.bottom = (int) applyZoom(optimalHeight);
            canvas.drawBitmap(secondBitmap, null, pageRect, pagePaint);
            canvas.translate(-translateX, 0.f);
        }

        // Layer B
        // Layer B, animation check
        boolean canDrawTiles =  state == State.SHOWN && !animator.isAnimating();

        // Layer B, zoom check
        canDrawTiles = canDrawTiles && !(zoom < maxZoom / 2 &&
                touchListener.isScrollEnabled());

        // Layer B, draw tiles
        if (canDrawTiles) {
            // Tiles draw only when shown, not animating, and either scrolling is disabled or zoom
            // is at least half of maxZoom; with maxZoom 3 they appear from zoom 1.5, and below
            // that the overlay images alone show.
            for (PagePart part : cacheManager.getParts()) {
                drawPart(canvas, part);
            }
        }

        // Margins are drawn after undoing the translate, so they stay in view coordinates however
        // the content is panned.
        canvas.translate(-offsetX, -offsetY);

        // Layer C; visual elements
        if (leftBlank != null && rightBlank != null) {
            canvas.drawRect(leftBlank, borderPaint);
            canvas.drawRect(rightBlank, borderPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first layout computes the fit; later size changes are handled by onSizeChanged.
        if (laidOut) {
            return;
        }

        laidOut = true;
        updateOptimalSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isInEditMode()) {
            return;
        }

        // Stops animations, refits the page, refreshes parts and recentres at the current vertical
        // offset, in that order so setPosition clamps against the new size.
        animator.stopAnimations();
        updateOptimalSize();
        reloadParts();

        setPosition(getCenteredLeft(), offsetY);
    }

    /**
     * Bound to the view that created it; load applies the collected pages, size and listeners to
     * that view.
     */
    public class Builder {

        private Page firstPage;
        private Page secondPage;

        private int width;
        private int height;

        private LoadListener loadListener;
        private AnimatedListener animatedListener;
        private SingleClickListener clickListener;
        private ErrorListener errorListener;

        private Builder(Page first, Page second) {
            this.firstPage = first;
            this.secondPage = second;
        }

        /**
         * PDF page size; only its ratio is used to fit the page.
         */
        public Builder withSize(int width, int height) {
            this.width = width;
            this.height = height;

            return this;
        }

        public Builder withAnimatedListener(AnimatedListener listener) {
            this.animatedListener = listener;

            return this;
        }

        public Builder withSingleClickListener(SingleClickListener listener) {
            this.clickListener = listener;

            return this;
        }

        /**
         * Recycles first so the loadPages precondition holds, then applies size and listeners
         * before the overlay loads start.
         */
        public void load() {
            recycle();
            setPdfSize(width, height);
            setOnSingleClickListener(clickListener);
            setOnAnimatedListener(animatedListener);
            loadPages(firstPage, secondPage, loadListener, errorListener);
        }
    }

    enum State {DEFAULT, LOADED, SHOWN, ERROR}
}
