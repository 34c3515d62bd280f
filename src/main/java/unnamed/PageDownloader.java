/*
 * Downloads the missing thumbnail, overlay and PDF files of an issue's pages into a per-issue
 * storage directory through a DownloadQueue, and reports each finished file to a
 * FileReadyListener. start() builds one PageTasks per page, collects their requests, sets the
 * shared pending counter and enqueues them. Each request's callback renames its .tmp file on
 * success, updates the pending and failed counters and calls notifyFileReady, which releases the
 * tasks and queue once nothing is pending. initStorage sets the static storageDir that the
 * directory methods resolve against, so it has to be called first. prioritizePages re-ranks the
 * overlay and PDF requests around the page being viewed.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.valnomex.whitelabel.managers.issue.model.Page;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PageDownloader {

    /**
     * Holds up to three requests for one page. A request is built only when the fresh page lacks
     * that asset's path and the download page has one.
     */
    private class PageTasks {
        public int priority;

        public DownloadRequest overlayTask = null;
        public DownloadRequest thumbnailTask = null;
        public DownloadRequest pdfTask = null;

        PageTasks(int pageNumber, File pageDirectory, Page freshPage, Page issuePage) {

            // priority holds the download page's own page number, which prioritizePages compares
            // with the viewed page, rather than the loop index.
            priority = issuePage.getPageNumber();

            // Files are written with a .tmp suffix so that unfinished downloads can be told apart;
            // the completion callback strips it, and cleanTempFiles deletes leftovers.
            if (freshPage.getThumbnailPath() == null && issuePage.getThumbnailPath() != null) {
                File thumbnail = new File(pageDirectory, String.format(Locale.UK, "thumbnail_%d.jpg.tmp", pageNumber));
                // The three asset types differ in the first RetryPolicy argument (5000, 10000,
                // 20000 for thumbnail, overlay and PDF) and in starting priority: thumbnail
                // NORMAL, overlay and PDF LOW.
                thumbnailTask = new DownloadRequest(Uri.parse(issuePage.getThumbnailPath()))
                                    .setRetryPolicy(new RetryPolicy(5000, 5, 1f))
                                    .setDestination(Uri.fromFile(thumbnail))
                                    .setPriority(DownloadRequest.DownloadPriority.NORMAL)
                                    .setListener(createCallback(thumbnail));
            }

            if (freshPage.getOverlayPath() == null && issuePage.getOverlayPath() != null) {
                File overlay = new File(pageDirectory, String.format(Locale.UK, "overlay_%d.jpg.tmp", pageNumber));
                overlayTask = new DownloadRequest(Uri.parse(issuePage.getOverlayPath()))
                                    .setRetryPolicy(new RetryPolicy(10000, 5, 1f))
                                    .setDestination(Uri.fromFile(overlay))
                                    .setPriority(DownloadRequest.DownloadPriority.LOW)
                                    .setListener(createCallback(overlay));
            }

            if (freshPage.getPdfPath() == null && issuePage.getPdfPath() != null) {
                File pdf = new File(pageDirectory, String.format(Locale.UK, "pdf_%d.pdf.tmp", pageNumber));
                pdfTask = new DownloadRequest(Uri.parse(issuePage.getPdfPath()))
                            .setRetryPolicy(new RetryPolicy(20000, 5, 1f))
                            .setDestination(Uri.fromFile(pdf))
                            .setPriority(DownloadRequest.DownloadPriority.LOW)
                            .setListener(createCallback(pdf));
            }
        }

        /**
         * Appends in thumbnail, overlay, PDF order and skips assets that are not needed; start
         * sizes pendingCount from the resulting list.
         */
        void collectTasks(ArrayList<DownloadRequest> tasks) {
            if (thumbnailTask != null) tasks.add(thumbnailTask);
            if (overlayTask != null) tasks.add(overlayTask);
            if (pdfTask != null) tasks.add(pdfTask);
        }

        /**
         * Thumbnail requests are left out here and keep their NORMAL priority.
         */
        void setTaskPriority(DownloadRequest.DownloadPriority prio) {
            if (overlayTask != null) overlayTask.setPriority(prio);
            if (pdfTask != null) pdfTask.setPriority(prio);
        }
    }

    private static File storageDir;

    private Issue issueSource;
    private FileReadyListener listener;
    private ArrayList<PageTasks> tasks;
    private DownloadQueue downloadQueue;
    /**
     * Replaced on each start and changed atomically from the download callbacks.
     */
    private AtomicInteger pendingCount;
    private AtomicInteger failedCount;

    public PageDownloader(Issue issue, FileReadyListener listener) {
        this.issueSource = issue;
        this.listener = listener;

        cleanTempFiles();
    }

    public static void initStorage(Context context) {
        storageDir = context.getDir("storage", Context.MODE_PRIVATE);
    }

    private synchronized void notifyFileReady(File file) {
        if (listener == null) return;
        // Progress assumes three downloads per page up to the end page, so assets skipped as
        // already present count as successful. Example: 10 pages give 30; with 4 pending and 2
        // failed, progress is 24.
        int totalDownloads = issueSource.getEndPage() * 3;
        int remainingDownloads = pendingCount.get();
        int remainingSuccessful = totalDownloads - (failedCount.get() + remainingDownloads);
        boolean allDownloaded = remainingDownloads == 0;
        listener.onFileReady(remainingSuccessful, file, allDownloaded);
        // Once the last pending request has reported, the queue and tasks are released, so a later
        // start builds fresh ones.
        if (allDownloaded) clearTasks();
    }

    /**
     * Each callback is bound to one temp file. Both outcomes decrement pendingCount before
     * notifying, so the final callback sees zero and is reported as the last.
     */
    private DownloadListener createCallback(final File tempFile) {
        return new DownloadListener() {
            @Override
            public void onComplete(DownloadRequest request) {
                pendingCount.decrementAndGet();
                File renamedFile;
                if (tempFile.getName().endsWith(".tmp")) {
                    String baseName = tempFile.getName();
                    // Drops the four-character .tmp suffix, e.g. pdf_3.pdf.tmp becomes pdf_3.pdf
                    // in the same directory.
                    baseName = baseName.substring(0, baseName.length() - 4);
                    renamedFile = new File(tempFile.getParent(), baseName);
                    if (tempFile.renameTo(renamedFile)) {
                        notifyFileReady(renamedFile);
                    } else {
                        // A failed rename counts as a failure, and the listener gets a null file.
                        failedCount.incrementAndGet();
                        if (!tempFile.delete()) {
                            Logger.error("Failed to remove temporary file after failing to rename it: " + tempFile.getAbsolutePath());
                        }
                        notifyFileReady(null);
                    }
                } else {
                    notifyFileReady(tempFile);
                }
            }

            @Override
            public void onFailure(DownloadRequest request, int errorCode, String errorMessage) {
                tempFile.delete();
                pendingCount.decrementAndGet();
                failedCount.incrementAndGet();

                // Cancelled requests are still counted as pending-done and failed, but no listener
                // call is made for them.
                if (errorCode != DownloadQueue.ERROR_CANCELLED) notifyFileReady(null);
            }

            @Override
            public void onProgress(DownloadRequest request, long totalSize, long read, int progress) {

            }
        };
    }

    public void stop() {
        // Returns early only when the issue exists and is not flagged as downloading; with a null
        // issue the tasks are still cleared.
        if (issueSource != null && !issueSource.isDownloading()) return;
        clearTasks();
        if (issueSource != null) issueSource.setDownloading(false);
    }

    /**
     * Marks the viewed page IMMEDIATE, its two neighbours HIGH and every other page LOW. Example:
     * viewing page 5 gives page 5 IMMEDIATE and pages 4 and 6 HIGH. Afterwards the queue is asked
     * to reorder.
     */
    public void prioritizePages(int pageNumber) {
        if (tasks == null || tasks.size() == 0) return;
        for (PageTasks pageTasks : tasks) {
            pageTasks.setTaskPriority(
                pageTasks.priority == pageNumber ? DownloadRequest.DownloadPriority.IMMEDIATE :
                    (pageTasks.priority == pageNumber - 1 || pageTasks.priority == pageNumber + 1) ? DownloadRequest.DownloadPriority.HIGH :
                            DownloadRequest.DownloadPriority.LOW
            );
        }
        if (downloadQueue != null) downloadQueue.reprioritize();
    }

    /**
     * Drops the task list, then clears, releases and drops the queue; start creates a new queue
     * when this one is null.
     */
    protected void clearTasks() {
        if (tasks != null) {
            tasks.clear();
            tasks = null;
        }
        if (downloadQueue != null) {
            downloadQueue.clear();
            downloadQueue.release();
            downloadQueue = null;
        }
    }

    public void deleteCachedFiles() {
        if (issueSource == null) return;

        // Selects entries whose name before the first underscore equals the issue id, so both the
        // bare-id directory and the id_version directories from getIssueDirectory match.
        File directories[] = storageDir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().split("_")[0].equals(issueSource.getId());
            }
        });

        for (File directory : directories) {
            if (directory != null && directory.exists()) StringUtils.deleteRecursive(directory);
        }
    }

    public void cleanTempFiles() {
        if (issueSource == null) return;

        // Any exception, including a null directory listing, is logged and swallowed, so the
        // constructor that calls this cannot fail here.
        try {
            if (storageDir == null) return;
            File directories[] = storageDir.listFiles(new FileFilter(){
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().split("_")[0].equals(issueSource.getId());
                }
            });

            for (File directory : directories) {
                if (directory == null || !directory.exists() || !directory.isDirectory()) continue;
                File files[] = directory.listFiles();
                for (File file : files) {
                    if (file != null && file.getName().endsWith(".tmp")) file.delete();
                }
            }
        } catch(Exception exception) {
            Logger.debugCaught(exception);
        }
    }

    public void start() {
        // A second start while the issue is flagged as downloading does nothing; stop clears that
        // flag.
        if (issueSource == null || issueSource.isDownloading()) return;

        if (downloadQueue == null) downloadQueue = new DownloadQueue();

        // Fresh counters are created before any request is enqueued, so a run never continues the
        // counts of an earlier run.
        pendingCount = new AtomicInteger();
        failedCount = new AtomicInteger();

        // Create directory
        File issueDirectory = getIssueDirectory();
        issueDirectory.mkdirs();

        issueSource.setDownloading(true);

        tasks = new ArrayList<PageTasks>(issueSource.getEndPage());
        ArrayList<DownloadRequest> requests = new ArrayList<DownloadRequest>();

        // Make sure page services are applied
        issueSource.applyPageServices();

        // The loop index doubles as the file-name page number; getPage supplies what is already
        // present, and getDownloadPage supplies the remote paths.
        for (int i = 0; i < issueSource.getEndPage(); ++i) {
            Page freshPage = issueSource.getPage(i);
            Page issuePage = issueSource.getDownloadPage(i);
            PageTasks pageTasks = new PageTasks(i, issueDirectory, freshPage, issuePage);
            pageTasks.collectTasks(requests);
            this.tasks.add(pageTasks);
        }

        // pendingCount is set before enqueueing, so completions cannot arrive while the count is
        // still below the number of requests.
        pendingCount.set(requests.size());
        // With nothing left to fetch the listener still gets its last signal.
        if (requests.isEmpty()) {
            notifyFileReady(null);
            return;
        }
        downloadQueue.enqueue(requests);
    }

    public File getIssueDirectory() {
        // Asset versions above 1 get a suffixed directory, e.g. id abc at version 3 gives abc_3;
        // version 1 or lower uses the bare id.
        if (issueSource.getAssetVersion() > 1) return new File(storageDir, issueSource.getId() + "_" + issueSource.getAssetVersion());
        return new File(storageDir, issueSource.getId());
    }
}
