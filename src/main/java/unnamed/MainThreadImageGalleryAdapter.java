/*
 * Gallery adapter made only through create(context), which hands the context to the base class.
 * Its refresh always reaches notifyDataSetChanged on the main thread: directly when already there,
 * otherwise posted with zero delay, so a setImages call from a worker thread notifies later.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import org.androidannotations.api.UiThreadExecutor;

@SuppressWarnings("UnnecessaryInterfaceModifier")
public final class MainThreadImageGalleryAdapter extends ImageGalleryAdapter {

    private Context context_;

    public final static MainThreadImageGalleryAdapter create(Context context) {
        return new MainThreadImageGalleryAdapter(context);
    }

    private MainThreadImageGalleryAdapter(Context context) {
        this.context_ = context;
        applyContext();
    }

    private void applyContext() {
        context = context_;
    }

    @Override
    public void refresh() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refresh();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainThreadImageGalleryAdapter.super.refresh();
                }
            }, 0L);
        }
    }

}
