// Stand-in for the download manager library's request (no registry serves that library);
// written for PageDownloader's calls.
package unnamed;

import android.net.Uri;

import okhttp3.Call;

/**
 * One file to fetch from a source URI into a file destination URI. The priority may be changed
 * while the request waits; DownloadQueue.reprioritize then reorders the queue.
 */
public class DownloadRequest {

    public enum DownloadPriority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final Uri uri;
    private Uri destination;
    private volatile DownloadPriority priority = DownloadPriority.NORMAL;
    private RetryPolicy retryPolicy;
    private DownloadListener listener;

    // Kept by DownloadQueue: enqueue order, cancel flag, the running HTTP call, and whether the
    // final callback has been posted.
    long sequence;
    volatile boolean cancelled;
    volatile Call call;
    boolean finished;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestination(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(DownloadPriority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestination() {
        return destination;
    }

    DownloadPriority getPriority() {
        return priority;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    DownloadListener getListener() {
        return listener;
    }
}
