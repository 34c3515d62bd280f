/*
 * Builds a SearchAdapter tied to a Context and routes both change notifications onto the main
 * thread. A call made on the main thread goes straight to the superclass. A call from any other
 * thread is posted through UiThreadExecutor with no delay, so the caller returns before the
 * notification runs. The activity field is set only when the context is an Activity; otherwise a
 * warning is logged.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;

public final class MainThreadSearchAdapter extends SearchAdapter {
    private Context context;

    private MainThreadSearchAdapter(Context context) {
        this.context = context;
        bindActivity();
    }

    /**
     * The constructor is private, so instances come only from here.
     */
    public static MainThreadSearchAdapter create(Context context) {
        return new MainThreadSearchAdapter(context);
    }

    private void bindActivity() {
        if (context instanceof Activity) {
            this.activity = (Activity) this.context;
            return;
        }
        // A null context reaches getClass here and throws NullPointerException, so a non-null
        // context is required.
        Log.w("SearchAdapter_", "Due to Context class " + this.context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }

    @Override
    protected void notifyDataChangedSafely() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            MainThreadSearchAdapter.super.notifyDataChangedSafely();
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainThreadSearchAdapter.super.notifyDataChangedSafely();
            }
        }, 0L);
    }

    @Override
    protected void notifyItemChangedSafely(final int position) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            MainThreadSearchAdapter.super.notifyItemChangedSafely(position);
            return;
        }
        // The position is captured when the call is made and passed to the superclass unchanged
        // when the posted task runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainThreadSearchAdapter.super.notifyItemChangedSafely(position);
            }
        }, 0L);
    }
}
