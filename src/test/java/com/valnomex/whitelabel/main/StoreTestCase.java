package com.valnomex.whitelabel.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import unnamed.Account;
import unnamed.ApiCalls;
import unnamed.LoginManager;
import unnamed.StoreFetchManager;

/**
 * The store screen as a user of the server stand-in sees it: a new guest account, the main
 * screen with the store fetched, and its tiles and buttons looked up as shown (on a screen tall
 * enough for both categories' tiles).
 */
@Config(qualifiers = "h640dp")
public abstract class StoreTestCase extends HostTestCase {
    /**
     * Static so that closeStore, run after each test, can end the screen startStore opened.
     */
    private static ActivityController<MainActivity_> opened;

    /** Ends the main screen, so it stops observing the app's singletons. */
    @After
    public void closeStore() {
        // Ends the screen in lifecycle order, pause before stop before destroy.
        if (opened != null) opened.pause().stop().destroy();
        opened = null;
    }

    /** The main screen, started as the system does. */
    protected static MainActivity_ startStore() {
        // setup() takes the screen through create, start and resume.
        opened = Robolectric.buildActivity(MainActivity_.class).setup();
        return opened.get();
    }

    /** A new guest's main screen once the store from the server shows m1, taken by its Free button or not. */
    protected static MainActivity_ openStore(boolean ownsFreeIssue) throws InterruptedException {
        AtomicReference<JSONObject> guest = new AtomicReference<>();
        // The account comes back through the callback; waitFor polls until it has been set.
        ApiCalls.createGuestAccount(guest::set);
        waitFor(() -> guest.get() != null);
        // Logged in before the screen starts, so the store is fetched for this guest.
        LoginManager.getInstance().login(new Account(guest.get().optString("uid"), guest.get().optString("token"), Account.AccountType.Guest));
        MainActivity_ activity = startStore();
        StoreFetchManager.getInstance().refresh();
        // Waits for m1's tile and for it to show as not owned before any tap, so the Free button
        // is there to press.
        waitFor(() -> tile(activity.findViewById(R.id.store_list), "m1") != null && !isOwned(tile(activity.findViewById(R.id.store_list), "m1")));
        if (ownsFreeIssue) tap(tile(activity.findViewById(R.id.store_list), "m1"), "Free");
        // Returns only once m1's tile shows the owned state the caller asked for.
        waitFor(() -> isOwned(tile(activity.findViewById(R.id.store_list), "m1")) == ownsFreeIssue);
        return activity;
    }

    /**
     * A tile counts as owned when its owned-issue buttons are visible.
     */
    protected static boolean isOwned(View tile) {
        return tile.findViewById(R.id.owned_issue_buttons).getVisibility() == View.VISIBLE;
    }

    /** The shown tile of the magazine under root, or null. */
    protected static View tile(View root, String magazineId) {
        // A tile is found by its cover image, tagged with its Magazine; the tile is that image's
        // parent.
        Object magazine = root.getTag(R.id.magazine_object);
        if (root.getId() == R.id.cover_image && magazine instanceof Magazine && ((Magazine) magazine).getId().equals(magazineId)) {
            return (View) root.getParent();
        }
        // Depth-first, so the first matching cover in child order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tile(((ViewGroup) root).getChildAt(i), magazineId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view under root with the text, or null. */
    protected static View find(View root, String text) {
        // Skips a hidden view and all its children, so only text the user can see is found.
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user's tap on the shown view with the text. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        // Fails the test with the missing text instead of a NullPointerException.
        if (view == null) throw new AssertionError("no \"" + text + "\" shown");
        view.performClick();
    }

    /**
     * The view with the id must be a TextView, or the cast fails.
     */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
