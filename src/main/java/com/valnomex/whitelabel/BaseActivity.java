/*
 * Base for the app's activities that shows messages from any thread. Each public show method first
 * checks isActive, then builds its popup at once on the main thread or posts the same work through
 * UiThreadExecutor. There are two kinds of popup. One is a single MessageDialog, kept in
 * messageDialog and reused by showDialog and the string showMessage. The other is a new themed
 * AlertDialog per call, used by showAlert and the id showMessage. Activity results go to
 * PurchaseManager first, and each stop resets it.
 */
package com.valnomex.whitelabel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.valnomex.wl.hifimusik.R;

import androidx.appcompat.app.AlertDialog;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.Logger;
import unnamed.MessageDialog;
import unnamed.PurchaseManager;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created on first use and then reused; dismissDialog and onDestroy set it back to null, so
     * the next show builds a fresh one.
     */
    private MessageDialog messageDialog;

    /**
     * Main thread only, reached through showDialog; any exception while building or showing is
     * logged at debug level and swallowed.
     */
    private void showDialogNow(String title, String msg, final Runnable cancelCallback) {
        try {
            if (messageDialog == null) {
                messageDialog = new MessageDialog(this);
            }
            // The dialog can be cancelled by the user only when a cancel callback is given.
            messageDialog.setCancelable(cancelCallback != null);
            // The dialog is reused across calls, so the dismiss listener is replaced by this call's
            // cancel callback, or cleared when there is none.
            messageDialog.setOnDismissListener(cancelCallback);
            messageDialog.setContent(title, msg);
            messageDialog.show();
        }
        catch (Exception x) {
            Logger.debugCaught(x);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so when both are empty no dialog appears at all,
     * and a single empty part is left off the dialog.
     */
    private void showAlertNow(String title, String msg) {
        final boolean noTitle = TextUtils.isEmpty(title);
        final boolean noMsg = TextUtils.isEmpty(msg);
        if (noTitle && noMsg) {
            return;
        }
        // Not cancelable, so back presses and outside touches do nothing; the OK button closes it
        // despite its empty listener, as AlertDialog dismisses itself on a button click.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DarkAlertDialog))
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        if (!noTitle) {
            builder.setTitle(title);
        }

        if (!noMsg) {
            builder.setMessage(msg);
        }

        builder.show();
    }

    /**
     * Returns null when the activity is inactive or its layout has no root_container view, so
     * callers must check the result before calling show().
     */
    public Snackbar makeSnackbar(int text, int duration) {
        if (!isActive()) {
            return null;
        }

        View container = findViewById(R.id.root_container);

        if (container == null) {
            return null;
        }

        return Snackbar.make(container, text, duration);
    }

    public Snackbar makeSnackbar(CharSequence text, int duration) {
        if (!isActive()) {
            return null;
        }

        View container = findViewById(R.id.root_container);

        if (container == null) {
            return null;
        }

        return Snackbar.make(container, text, duration);
    }

    /**
     * The single id goes in as the message, so it shows as the alert body with no title.
     */
    public void showMessage(final Integer titleId) {
        showMessage(null, titleId);
    }

    /**
     * Strings are resolved on the main thread, inside the posted task when called from elsewhere;
     * isActive is checked only once, on the calling thread, before posting.
     */
    public void showMessage(final Integer titleId, final Integer messageId) {
        if (!isActive()) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        Thread mainThread = Looper.getMainLooper().getThread();

        // Dialogs must be built on the main thread; calls from other threads are posted through
        // UiThreadExecutor with zero delay instead.
        if (currentThread == mainThread) {
            String title = titleId == null ? null : getString(titleId);
            String msg = messageId == null ? null : getString(messageId);
            showAlertNow(title, msg);
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    String title = titleId == null ? null : getString(titleId);
                    String msg = messageId == null ? null : getString(messageId);
                    showAlertNow(title, msg);
                }
            }, 0L);
        }
    }

    /**
     * Unlike showAlert, this uses the reused MessageDialog with no callback, so the user cannot
     * cancel it.
     */
    public void showMessage(final String title, final String message) {
        showDialog(title, message, null);
    }

    /**
     * Because the dialog is shared, a later call replaces an earlier call's title, text and
     * callback.
     */
    public void showDialog(final String title, final String msg, final Runnable cancelCallback) {
        if (!isActive()) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        Thread mainThread = Looper.getMainLooper().getThread();

        if (currentThread == mainThread) {
            showDialogNow(title, msg, cancelCallback);
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    showDialogNow(title, msg, cancelCallback);
                }
            }, 0L);
        }
    }

    public void showAlert(final String title, final String message) {
        if (!isActive()) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        Thread mainThread = Looper.getMainLooper().getThread();

        if (currentThread == mainThread) {
            showAlertNow(title, message);
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    showAlertNow(title, message);
                }
            }, 0L);
        }
    }

    /**
     * Always posted, even from the main thread, so the dismissal runs after work already queued
     * there.
     */
    public void dismissDialog() {
        try {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    if (messageDialog != null) {
                        messageDialog.dismiss();
                        messageDialog = null;
                    }
                }
            }, 0L);
        }
        catch (Exception x) {
            Logger.debugCaught(x);
        }
    }

    /**
     * isDestroyed exists only from API 17, so older versions rely on isFinishing alone.
     */
    public boolean isActive() {
        return (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
            !isDestroyed()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only when PurchaseManager returns false is the result passed on to the superclass.
        if (!PurchaseManager.getInstance().onActivityResult(requestCode, resultCode, result)) {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared dialog together with the activity; a failing dismiss is logged and
        // ignored.
        super.onDestroy();
        try {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        }
        catch (Exception x) {
            Logger.debugCaught(x);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reset on every stop, not just on destroy.
        PurchaseManager.getInstance().reset();
    }
}
