// Stand-in for the download manager library's queue (no registry serves that library);
// written for PageDownloader's calls.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads requests over HTTP on a few worker threads, highest priority first and in enqueue
 * order within a priority. Listener calls are posted to the main thread. A failed attempt is
 * tried again with a longer timeout, as the request's RetryPolicy says; a server answer below 500
 * is not retried.
 */
public class DownloadQueue {

    static final int ERROR_IO = 1000;
    static final int ERROR_CANCELLED = 1008;

    private static final int WORKERS = 3;

    private final Object lock = new Object();
    private final List<DownloadRequest> pending = new ArrayList<>();
    private final List<DownloadRequest> running = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private long nextSequence;
    private boolean released;

    private final Comparator<DownloadRequest> order = new Comparator<DownloadRequest>() {
        @Override
        public int compare(DownloadRequest a, DownloadRequest b) {
            int byPriority = b.getPriority().ordinal() - a.getPriority().ordinal();
            if (byPriority != 0) return byPriority;
            return Long.compare(a.sequence, b.sequence);
        }
    };

    public DownloadQueue() {
        for (int i = 0; i < WORKERS; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "DownloadQueue-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void enqueue(List<DownloadRequest> requests) {
        synchronized (lock) {
            for (DownloadRequest request : requests) {
                request.sequence = nextSequence++;
                pending.add(request);
            }
            Collections.sort(pending, order);
            lock.notifyAll();
        }
    }

    /**
     * Reorders the waiting requests after their priorities were changed; running ones go on.
     */
    public void reprioritize() {
        synchronized (lock) {
            Collections.sort(pending, order);
        }
    }

    /**
     * Cancels every waiting and running request; each gets onFailure with error code 1008.
     */
    public void clear() {
        synchronized (lock) {
            for (DownloadRequest request : pending) {
                request.cancelled = true;
                fail(request, ERROR_CANCELLED, "Download cancelled");
            }
            pending.clear();
            // A running request reports its failure from its worker once the call has stopped.
            for (DownloadRequest request : running) {
                request.cancelled = true;
                Call call = request.call;
                if (call != null) call.cancel();
            }
        }
    }

    /**
     * Stops the workers once their current download ends; waiting requests are dropped.
     */
    public void release() {
        synchronized (lock) {
            released = true;
            pending.clear();
            lock.notifyAll();
        }
    }

    private void work() {
        while (true) {
            DownloadRequest request;
            synchronized (lock) {
                while (!released && pending.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (released) return;
                request = pending.remove(0);
                running.add(request);
            }
            download(request);
            synchronized (lock) {
                running.remove(request);
            }
        }
    }

    private void download(DownloadRequest request) {
        RetryPolicy policy = request.getRetryPolicy();
        if (policy == null) policy = new RetryPolicy(10000, 0, 0f);

        int timeout = policy.getTimeoutMs();
        int errorCode = ERROR_IO;
        String errorMessage = "Download failed";

        for (int attempt = 0; attempt <= policy.getRetries() && !request.cancelled; attempt++) {
            try {
                int status = fetch(request, timeout);
                if (status >= 200 && status < 300) {
                    complete(request);
                    return;
                }
                errorCode = status;
                errorMessage = "HTTP " + status;
                if (status < 500) break;
            } catch (IOException | RuntimeException e) {
                errorCode = ERROR_IO;
                errorMessage = String.valueOf(e.getMessage());
            }
            timeout = (int) (timeout * (1 + policy.getBackoff()));
        }

        if (request.cancelled) fail(request, ERROR_CANCELLED, "Download cancelled");
        else fail(request, errorCode, errorMessage);
    }

    /**
     * Writes the body to the destination file on a 2xx answer; returns the HTTP status.
     */
    private int fetch(DownloadRequest request, int timeoutMs) throws IOException {
        OkHttpClient timed = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Call call = timed.newCall(new Request.Builder().url(request.getUri().toString()).build());
        request.call = call;
        if (request.cancelled) call.cancel();

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) return response.code();

            ResponseBody body = response.body();
            long total = body.contentLength();
            long read = 0;
            int lastPercent = -2;
            byte[] buffer = new byte[16384];
            try (InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(new File(request.getDestination().getPath()))) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (request.cancelled) throw new IOException("Download cancelled");
                    out.write(buffer, 0, count);
                    read += count;
                    int percent = total > 0 ? (int) (read * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(request, total, read, percent);
                    }
                }
            }
            return response.code();
        } finally {
            request.call = null;
        }
    }

    private void progress(final DownloadRequest request, final long total, final long read, final int percent) {
        final DownloadListener listener = request.getListener();
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(request, total, read, percent);
            }
        });
    }

    private void complete(final DownloadRequest request) {
        synchronized (lock) {
            if (request.cancelled) {
                fail(request, ERROR_CANCELLED, "Download cancelled");
                return;
            }
            if (request.finished) return;
            request.finished = true;
        }
        final DownloadListener listener = request.getListener();
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(request);
            }
        });
    }

    private void fail(final DownloadRequest request, final int errorCode, final String errorMessage) {
        synchronized (lock) {
            if (request.finished) return;
            request.finished = true;
        }
        final DownloadListener listener = request.getListener();
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(request, errorCode, errorMessage);
            }
        });
    }
}
