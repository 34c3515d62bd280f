package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Wraps a BaseActivityAdapter so load and loadItem run on the main thread and redrawMagazine runs
 * through BackgroundExecutor; the Activity field is filled only when the given Context is an
 * Activity.
 */
public final class GalleryAdapter extends BaseActivityAdapter {
    private Context context;

    private GalleryAdapter(Context context) {
        this.context = context;
        bindActivity();
    }

    public static GalleryAdapter create(Context context) {
        return new GalleryAdapter(context);
    }

    private void bindActivity() {
        if (context instanceof Activity) {
            this.activity = (Activity) this.context;
            return;
        }
        // A non-Activity Context leaves activity unset, so anything reading it later must handle
        // null.
        Log.w("GalleryAdapter_", "Due to Context class " + this.context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }

    @Override
    public void load() {
        // Already on the main thread: call straight through so the work happens synchronously.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            GalleryAdapter.super.load();
            return;
        }
        // Off the main thread the call is handed to UiThreadExecutor with zero delay, so it happens
        // later and the caller returns first.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryAdapter.super.load();
            }
        }, 0L);
    }

    @Override
    public void loadItem(final int position) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            GalleryAdapter.super.loadItem(position);
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryAdapter.super.loadItem(position);
            }
        }, 0L);
    }

    @Override
    public void redrawMagazine(final String magazineId) {
        // redrawMagazine always goes through BackgroundExecutor, even from the main thread, so it
        // never runs on the caller's stack.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GalleryAdapter.super.redrawMagazine(magazineId);
                } catch (Throwable t) {
                    // Errors thrown inside the task go to the default uncaught handler instead of
                    // being lost in the runner.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }
}
