package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;

import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.List;

/**
 * Store adapter that rebuilds rows and sends notifications on the main thread.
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
        // A call from another thread has its notification posted to the main thread.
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
    public void appendMagazines(final List<Magazine> magazines) {
        // A next page arrives on a network thread; the rows grow on the main thread, which reads
        // them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainThreadStoreAdapter.super.appendMagazines(magazines);
            }
        }, 0L);
    }

    @Override
    protected void rebuildRows(final Runnable callback) {
        // The rows are rebuilt on the main thread, which lays the list out, and published there
        // with their notification in one step; setStore and setColumns return before the rebuild
        // finishes.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                try {
                    MainThreadStoreAdapter.super.rebuildRows(callback);
                } catch (Throwable t) {
                    // Passes failures to the default uncaught handler so they are not silently
                    // dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        }, 0L);
    }
}
