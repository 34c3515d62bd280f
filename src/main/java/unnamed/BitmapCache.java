/*
 * Keeps one pending Request per tag in a map on the main thread and runs each request on a single
 * worker thread. The worker decodes the image or takes it from the memory cache, then posts the
 * outcome back to the main thread. There the result is delivered only if the map still holds that
 * same Request for the tag, so a load that was cancelled or replaced stays silent.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images by tag on a background thread, from MemoryCache when it has them and otherwise
 * through ImageLoader, and answers on the main thread. load, cancel and cancelAll are called on
 * the main thread.
 */
public class BitmapCache {

    private static BitmapCache instance;

    /**
     * A single thread, so loads run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending loads by tag; it is only touched on the main thread, so a plain HashMap needs no
     * lock.
     */
    private final Map<String, Request> requests = new HashMap<>();

    private BitmapCache() {
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    /**
     * A load with the tag of one still pending replaces it. Without ImageLoader.init beforehand
     * the default DisplayOptions apply.
     */
    public void load(Context context, String tag, Uri uri, BitmapLoadCallback callback) {
        // Removing the old entry first makes its posted result fail the identity check and be
        // dropped.
        cancel(tag);

        ImageLoader loader = ImageLoader.getInstance();
        if (loader == null) {
            loader = ImageLoader.init(context);
        }

        Request request = new Request(tag, uri, callback, loader);
        // The entry goes in before submit, so the posted result can find it; future is set on the
        // main thread, so any later cancel on that thread sees it.
        requests.put(tag, request);
        request.future = executor.submit(request);
    }

    /**
     * The callback of a cancelled load is never called.
     */
    public void cancel(String tag) {
        Request request = requests.remove(tag);
        if (request != null) {
            // cancel(false) does not interrupt a decode that is already running; that result is
            // dropped by the check in the posted runnable instead.
            request.future.cancel(false);
        }
    }

    void cancelAll() {
        for (Request request : requests.values()) {
            request.future.cancel(false);
        }

        requests.clear();
    }

    private class Request implements Runnable {

        private final String tag;
        private final Uri uri;
        private final BitmapLoadCallback callback;
        private final ImageLoader loader;
        private Future<?> future;

        Request(String tag, Uri uri, BitmapLoadCallback callback, ImageLoader loader) {
            this.tag = tag;
            this.uri = uri;
            this.callback = callback;
            this.loader = loader;
        }

        @Override
        public void run() {
            // Each run sets the worker thread's priority from the loader's current display
            // options.
            Process.setThreadPriority(loader.getDisplayOptions().getPriority().threadPriority);

            String key = uri.toString();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = MemoryCache.get(key);
            LoadError error = null;

            // A cached bitmap skips decoding, so its size is copied into options, giving the
            // callback the outWidth and outHeight it reads either way.
            if (bitmap != null) {
                options.outWidth = bitmap.getWidth();
                options.outHeight = bitmap.getHeight();
            } else {
                try {
                    bitmap = loader.decode(uri, options);
                    MemoryCache.put(key, bitmap);
                } catch (Exception | OutOfMemoryError e) {
                    // OutOfMemoryError is caught too, so an image that is too large becomes a
                    // LoadError and the worker thread keeps running.
                    error = new LoadError("Cannot load " + uri, e);
                }
            }

            final Bitmap result = bitmap;
            final LoadError failure = error;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancelled or replaced while loading.
                    if (requests.get(tag) != Request.this) {
                        return;
                    }

                    // The entry is removed before the callback runs, so a new load the callback
                    // starts for the same tag keeps its entry.
                    requests.remove(tag);
                    if (failure != null) {
                        callback.onError(failure);
                    } else {
                        callback.onBitmapLoaded(result, options);
                    }
                }
            });
        }
    }
}
