package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valnomex.whitelabel.pdfium.PdfiumCore;
import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Renders tiles on PageView's render thread. Each message 1 renders one tile into a bitmap and
 * hands it, as a PagePart, to PageView.cachePart on the main thread. PageView drops the queued
 * tiles with removeMessages(1).
 */
public class RenderingHandler extends Handler {

    private static final int MSG_RENDER = 1;

    private final PageView pageView;
    private final PdfiumCore pdfium;
    private final FileOffsetIndex firstDocument;
    private final FileOffsetIndex secondDocument;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RenderingHandler(Looper looper, PageView pageView, PdfiumCore pdfium,
            FileOffsetIndex firstDocument, FileOffsetIndex secondDocument) {
        super(looper);
        this.pageView = pageView;
        this.pdfium = pdfium;
        this.firstDocument = firstDocument;
        this.secondDocument = secondDocument;
    }

    /**
     * Queues one tile. x is the spread side, bounds are page fractions and the page size is that
     * of the whole zoomed page in pixels.
     */
    public void addRenderingTask(int x, RectF bounds, int pageWidth, int pageHeight) {
        // Messages run one at a time, in the order queued, on the handler's looper.
        obtainMessage(MSG_RENDER, new RenderingTask(x, bounds, pageWidth, pageHeight))
                .sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        // Any other message is ignored.
        if (message.what != MSG_RENDER) {
            return;
        }

        final RenderingTask task = (RenderingTask) message.obj;
        // Side 0 uses the first document and any other side uses the second. A missing document
        // skips the tile without a report.
        FileOffsetIndex document = task.x == 0 ? firstDocument : secondDocument;
        if (document == null) {
            return;
        }

        // Edges are rounded separately so neighbouring tiles meet without a gap.
        int left = Math.round(task.bounds.left * task.pageWidth);
        int top = Math.round(task.bounds.top * task.pageHeight);
        // For example, page width 1000 and bounds 0.3333..0.6667 give left 333, right 667 and
        // width 334. The next tile then starts at 667.
        int width = Math.round(task.bounds.right * task.pageWidth) - left;
        int height = Math.round(task.bounds.bottom * task.pageHeight) - top;
        // createBitmap throws for a zero or negative size, so a tile that rounds to no pixels is
        // skipped.
        if (width <= 0 || height <= 0) {
            return;
        }

        try {
            // An out-of-memory here is an Error, not an Exception, so the catch below does not
            // take it.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The whole page is drawn at the zoomed size, shifted so the tile's corner is at the
            // bitmap's origin.
            pdfium.renderPageBitmap(document, bitmap, 0, -left, -top, task.pageWidth,
                    task.pageHeight);

            final PagePart part = new PagePart(task.x, task.bounds, bitmap);
            // The part reaches PageView only through the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A tile that finishes after PageView has moved on to other documents is
                    // dropped.
                    if (pageView.getRenderingHandler() != RenderingHandler.this) {
                        part.recycle();
                        return;
                    }

                    pageView.cachePart(part);
                }
            });
        } catch (final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Errors are reported only to the PageView that still uses this handler.
                    if (pageView.getRenderingHandler() == RenderingHandler.this) {
                        pageView.reportError(task.x, e);
                    }
                }
            });
        }
    }

    private static class RenderingTask {

        final int x;
        final RectF bounds;
        final int pageWidth;
        final int pageHeight;

        RenderingTask(int x, RectF bounds, int pageWidth, int pageHeight) {
            this.x = x;
            this.bounds = bounds;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
    }
}
