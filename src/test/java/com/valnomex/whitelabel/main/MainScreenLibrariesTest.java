/*
 * Drives the main screen under Robolectric. Each test starts MainActivity_ through its full
 * lifecycle and waits until the store list has bound rows before acting on the activity. One test
 * posts a result and searches the whole window for its text. The other opens the message dialog
 * with no title or text, shows a titled message in that same dialog instance, and dismisses it.
 */
package com.valnomex.whitelabel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.wl.hifimusik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.MessageDialog;

/**
 * By use: the served androidx, material and AndroidAnnotations classes run the main screen, and
 * BaseActivity's MessageDialog shows.
 */
public class MainScreenLibrariesTest extends HostTestCase {

    /**
     * The RecyclerView's rows can appear only after setup returns, so this polls until it has a
     * first child. Both tests rely on a populated store list before they act.
     */
    private static MainActivity startMainScreen() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RecyclerView storeList = activity.findViewById(R.id.store_list);
        waitFor(() -> storeList.getChildCount() > 0);
        return activity;
    }

    /**
     * Searches the view tree depth first. A TextView matches only if it is shown and its
     * characters equal the text exactly; contentEquals also works on a Spanned. A ViewGroup
     * matches if any child does, so a hidden TextView with the text gives false.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theStoreListBindsRowsAndASnackbarShows() throws Exception {
        MainActivity activity = startMainScreen();

        // Anchored on root_container, the Snackbar goes up to the window's content view.
        activity.onResult("Issue unlocked", null);
        // The search starts at the decor view, so the Snackbar is found wherever it attaches
        // inside the window.
        waitFor(() -> showsText(activity.getWindow().getDecorView(), "Issue unlocked"));
    }

    @Test
    public void theLoadingBoxHasNoTitleOrMessageAndIsReusedForAMessage() throws Exception {
        MainActivity activity = startMainScreen();

        // The casts pick the String overload of showMessage. With both values null, the dialog
        // opens with its title and text views GONE.
        activity.showMessage((String) null, (String) null);
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.message_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.message_text).getVisibility());

        activity.showMessage("Removing", "One moment");
        // getLatestDialog would return a newer instance if one had been made, so assertSame proves
        // the open dialog is reused for the message.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Removing"));
        assertTrue(showsText(dialog.getWindow().getDecorView(), "One moment"));

        activity.dismissDialog();
        // Idling the main looper lets any posted dismiss work run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
