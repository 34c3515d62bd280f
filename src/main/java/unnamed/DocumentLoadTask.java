package unnamed;

import android.os.AsyncTask;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.pdfium.PdfiumCore;
import com.valnomex.whitelabel.reader.renderer.PageView;

import java.io.File;
import java.io.IOException;

/**
 * Opens the PDF of each page off the main thread, then hands both documents to PageView. A page
 * that is null or has no PDF path gives a null document. If either fails, whatever was opened is
 * closed and the error is reported for that page instead.
 */
public class DocumentLoadTask extends AsyncTask<Void, Void, Throwable> {

    private final Page firstPage;
    private final Page secondPage;
    private final PageView pageView;
    private final PdfiumCore pdfium;

    private FileOffsetIndex firstDocument;
    private FileOffsetIndex secondDocument;
    private int failedPage;

    public DocumentLoadTask(Page firstPage, Page secondPage, PageView pageView, PdfiumCore pdfium) {
        this.firstPage = firstPage;
        this.secondPage = secondPage;
        this.pageView = pageView;
        this.pdfium = pdfium;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // failedPage tracks which open is running, so an error goes to the right page: 0 left,
            // 1 right.
            failedPage = 0;
            firstDocument = open(firstPage);
            failedPage = 1;
            secondDocument = open(secondPage);
            return null;
        } catch (IOException | RuntimeException e) {
            // When the second open fails the first document is still open, and nothing else would
            // close it.
            closeDocuments();
            return e;
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (error != null) {
            pageView.reportError(failedPage, error);
            return;
        }

        // Both documents pass to PageView here; either may be null.
        pageView.onDocumentsLoaded(firstDocument, secondDocument);
    }

    /**
     * PageView cancels the task when it is recycled, so the documents never reach it and are
     * closed here.
     */
    @Override
    protected void onCancelled(Throwable error) {
        closeDocuments();
    }

    private FileOffsetIndex open(Page page) throws IOException {
        if (page == null || page.getPdfPath() == null) {
            return null;
        }

        // Held by this task until onPostExecute hands it on or closeDocuments closes it.
        return pdfium.newDocument(new File(page.getPdfPath()));
    }

    private void closeDocuments() {
        if (firstDocument != null) {
            pdfium.closeDocument(firstDocument);
            firstDocument = null;
        }

        if (secondDocument != null) {
            pdfium.closeDocument(secondDocument);
            secondDocument = null;
        }
    }
}
