package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Store adapter that rebuilds rows through TaskRunner and sends notifications on the main thread.
 */
public final class MainThreadStoreAdapter extends StoreAdapter {
    private Context context;

    private MainThreadStoreAdapter(Context context) {
        this.context = context;
        bindActivity();
    }

    public static MainThreadStoreAdapter create(Context context) {
        return new MainThreadStoreAdapter(context);
    }

    private void bindActivity() {
        if (context instanceof Activity) {
            this.activity = (Activity) this.context;
            return;
        }
        Log.w("StoreAdapter_", "Due to Context class " + this.context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }

    @Override
    public void notifyDataChanged() {
        // The rebuild callback calls this from the TaskRunner thread, so the notification is
        // posted to the main thread from there.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            MainThreadStoreAdapter.super.notifyDataChanged();
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainThreadStoreAdapter.super.notifyDataChanged();
            }
        }, 0L);
    }

    @Override
    protected void rebuildRows(final Runnable callback) {
        // The rows are rebuilt on a background thread and published in one step; setStore and
        // setColumns return before the rebuild finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainThreadStoreAdapter.super.rebuildRows(callback);
                } catch (Throwable t) {
                    // Passes failures to the default uncaught handler so they are not silently
                    // dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }
}
