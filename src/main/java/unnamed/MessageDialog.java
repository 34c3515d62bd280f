/*
 * Sets up a title-less dialog window with the dialog_message layout and keeps its two text views;
 * setContent fills them and hides each one whose text is null or empty, so only the parts given
 * take space.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnomex.wl.hifimusik.R;

/**
 * The app's message and loading dialog: a spinner with an optional title and message. With
 * neither, it is the bare loading box.
 */
public class MessageDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleView = findViewById(R.id.message_title);
        messageView = findViewById(R.id.message_text);
    }

    /**
     * Wraps a plain Runnable in the platform dismiss listener; passing null clears any listener
     * set before.
     */
    public void setOnDismissListener(final Runnable listener) {
        setOnDismissListener(listener == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.run();
            }
        });
    }

    public void setContent(String title, String message) {
        titleView.setText(title);
        // GONE rather than INVISIBLE, so an empty title leaves no blank gap above the message.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
