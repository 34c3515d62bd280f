package com.valnomex.whitelabel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnomex.whitelabel.main.fragments.webviews.popup.LoginPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.SimpleWebViewPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.wl.hifimusik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.ApiCalls;
import unnamed.ApiClient;
import unnamed.ApiResponse;
import unnamed.CategoryFragment;
import unnamed.Issue;
import unnamed.SettingsManager;
import unnamed.StoreEvent;
import unnamed.StoreFetchManager;
import unnamed.StringUtils;

/**
 * Store-screen tests built on StoreTestCase's helpers, run against the server's data. They check
 * what the store shows, paging and refreshing a category, a store with one category, opening the
 * reader at a bookmark, the buttons' popups, when list changes take effect, dialog cancel
 * callbacks, and the cached store. Several tests take the activity off StoreFetchManager's
 * observers and call update with a StoreEvent built from JSON. That way the store under test is
 * the one given, and a later fetch cannot replace it.
 */
public class MainActivityTest extends StoreTestCase {

    @Test
    public void theStoreShowsFromTheServer() throws Exception {
        MainActivity_ activity = openStore(true);
        View root = activity.findViewById(R.id.root_container);
        RecyclerView list = activity.findViewById(R.id.store_list);

        // The first row is a WebView that loads the panel image from the server; the second row's
        // tag holds the external link's URL.
        WebView panel = (WebView) list.getChildAt(0);
        assertEquals(baseUrl() + "files/panel.jpg", shadowOf(panel).getLastLoadedUrl());
        assertEquals("https://www.example.com/", list.getChildAt(1).getTag());
        for (String shown : new String[] {"Subscribe", "Visit our site", "Latest issues", "Archive", "My account", "Send feedback", "Log in"}) {
            assertNotNull(shown, find(root, shown));
        }

        // Owned m1 offers Read and Download, and its purchase button is not shown.
        View owned = tile(list, "m1");
        assertEquals("Sound Monthly 1/2024", text(owned, R.id.issue_title));
        assertTrue(find(owned, "Read") != null && find(owned, "Download") != null);
        assertFalse(owned.findViewById(R.id.issue_purchase_button).isShown());

        for (String paid : new String[] {"m2", "m3", "m4"}) {
            View tile = tile(list, paid);
            assertFalse(isOwned(tile));
            // The price is written with a decimal comma and a currency suffix, for example "29,00
            // kr".
            assertEquals("29,00 kr", text(tile, R.id.issue_purchase_button));
        }
    }

    @Test
    public void aCategoryPageLoadsItsNextPageAndRefreshes() throws Exception {
        MainActivity_ activity = openStore(false);
        RecyclerView list = activity.findViewById(R.id.store_list);
        View archiveMore = null;
        // The archive category's more button is tagged "archive"; if none is found, archiveMore
        // stays null and the next line fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View more = list.getChildAt(i).findViewById(R.id.category_more_button);
            if (more != null && "archive".equals(more.getTag())) archiveMore = more;
        }
        assertTrue(archiveMore.isShown());
        archiveMore.performClick();
        // The click adds the CategoryFragment to R.id.container later, not within performClick,
        // hence the wait.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        CategoryFragment page = (CategoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        View pageView = page.getView();
        assertEquals("Archive", text(pageView, R.id.category_title));

        // Binding the last tile of the first page (m3, m4, m2) loads the next one (m1).
        waitFor(() -> tile(pageView, "m1") != null);
        assertEquals(4, ((RecyclerView) pageView.findViewById(R.id.gallery_recycler_view)).getAdapter().getItemCount());

        // Unlocked behind the page's back: only a refresh from the first page shows it.
        AtomicInteger unlocked = new AtomicInteger();
        // The unlock is made directly on the server, so the open page still shows m1 as unowned.
        ApiCalls.unlockFreeIssue(result -> unlocked.incrementAndGet(), "p-m1");
        waitFor(() -> unlocked.get() == 1);
        assertFalse(isOwned(tile(pageView, "m1")));
        page.onRefresh();
        waitFor(() -> tile(pageView, "m1") != null && isOwned(tile(pageView, "m1")));
        // Still four items after the refresh, so the refresh replaced the pages instead of
        // appending to them.
        assertEquals(4, ((RecyclerView) pageView.findViewById(R.id.gallery_recycler_view)).getAdapter().getItemCount());

        tap(pageView, "Back");
        // Runs the fragment transaction that Back queued, so the container is empty when it is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void aStoreOfOneCategoryListsAllItsPages() throws Exception {
        MainActivity_ activity = openStore(false);
        RecyclerView list = activity.findViewById(R.id.store_list);
        AtomicReference<ApiResponse<Category>> archive = new AtomicReference<>();
        ApiCalls.fetchCategory(baseUrl() + "category/archive?page=1", archive::set);
        waitFor(() -> archive.get() != null);
        // The fetched category is serialized and parsed again inside a store object that has only
        // this one category.
        StoreObject store = StringUtils.fromJson("{\"categories\": [" + StringUtils.toJson(archive.get().getResponse()) + "]}", StoreObject.class);

        // As StoreFetchManager tells of a new store: the archive's first page (m3, m4, m2), then
        // binding its last tile appends the next page (m1). No store fetched later replaces it.
        StoreFetchManager.getInstance().deleteObserver(activity);
        activity.update(StoreFetchManager.getInstance(), new StoreEvent(1, store, false));
        // Five items once binding has appended the second page.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertNotNull(tile(list, "m1"));
    }

    @Test
    public void readOpensTheReaderAtTheIssuesBookmark() throws Exception {
        MainActivity_ activity = openStore(true);
        ApiCalls.saveCurrentPage("m1", 2);
        // Fire and forget: asked again until the server has it.
        AtomicReference<ApiResponse<Issue>> saved = new AtomicReference<>();
        // saved is cleared each round, so waitFor waits for a fresh answer instead of finding the
        // previous one.
        while (saved.get() == null || saved.get().getResponse().getBookmark().getPage() != 2) {
            saved.set(null);
            ApiCalls.fetchIssue(saved::set, "m1", true, false);
            waitFor(() -> saved.get() != null);
        }

        tap(tile(activity.findViewById(R.id.store_list), "m1"), "Read");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity_.class.getName(), reader.getComponent().getClassName());
        assertEquals("m1", reader.getStringExtra("reader_issue_id_extra_key"));
        // The bookmark of page 2, saved above, reaches the reader as an extra, together with the
        // issue id.
        assertEquals(2, reader.getIntExtra("reader_bookmark_extra_key", 0));
    }

    @Test
    public void theStoreAndSettingsButtonsOpenTheirPages() throws Exception {
        MainActivity_ activity = openStore(false);
        View root = activity.findViewById(R.id.root_container);

        tap(root, "Visit our site");
        assertShown(SimpleWebViewPopup.class);
        tap(root, "My account");
        assertShown(WebViewPopup.class);
        tap(root, "Log in");
        assertShown(LoginPopup.class);
    }

    @Test
    public void aNewStoreShowsItsOnlyExternalButtonOnceTheMainThreadTakesIt() throws Exception {
        MainActivity_ activity = startStore();
        StoreFetchManager.getInstance().deleteObserver(activity);
        RecyclerView list = activity.findViewById(R.id.store_list);
        waitFor(() -> true);
        int shown = list.getAdapter().getItemCount();
        StoreObject store = StringUtils.fromJson("{\"buttons\": {\"external\": [{\"url\": \"https://www.example.com/\", \"button_text\": \"Only link\"}]}, \"categories\": []}", StoreObject.class);

        // Called from the test thread, not the main thread.
        activity.update(StoreFetchManager.getInstance(), new StoreEvent(1, store, false));
        // The list's rows change only on the main thread, together with their notification.
        Thread.sleep(500);
        assertEquals(shown, list.getAdapter().getItemCount());
        waitFor(() -> find(list, "Only link") != null);
    }

    @Test
    public void aCancelledMessageRunsItsCancelCallback() throws Exception {
        MainActivity_ activity = startStore();
        AtomicInteger cancelled = new AtomicInteger();
        // The cancel callback must run exactly once, and only after the main looper has handled
        // the cancel.
        activity.showDialog("Title", "Message", cancelled::incrementAndGet);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.get());
    }

    private static void assertShown(Class<? extends Dialog> type) {
        // Idling first lets a dialog started by the click be created and shown; the failure
        // message names the dialog that was found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
    }

    @Test
    public void theCachedStoreShowsWhenTheServerIsDown() throws Exception {
        // The user takes the free m1; the unlock reaches the cached store.
        openStore(true);
        StoreFetchManager stores = StoreFetchManager.getInstance();
        SharedPreferences preferences = SettingsManager.getInstance().getPreferences();
        // Waits until the cached store JSON holds an owned issue, which shows that the unlock has
        // reached the cache.
        waitFor(() -> preferences.getString("previous_successful_store_call_2.1", "").contains("\"is_owned\":true"));
        String cached = preferences.getString("previous_successful_store_call_2.1", null);
        // As when the app starts again: nothing in memory, the last store in the preferences.
        closeStore();
        stores.clearStore();
        // The captured store is written back, so the preference holds exactly that store when the
        // activity starts again.
        preferences.edit().putString("previous_successful_store_call_2.1", cached).commit();

        String url = ApiClient.baseUrl;
        // No server answers at this address, so every fetch fails.
        ApiClient.setBaseUrl("http://127.0.0.1:9/api/v12/");
        try {
            MainActivity_ activity = startStore();
            // This refresh fails, so the tiles can only come from the cached store.
            stores.refresh();
            View root = activity.findViewById(R.id.root_container);
            waitFor(() -> tile(root, "m4") != null);
            assertEquals("29,00 kr", text(tile(root, "m2"), R.id.issue_purchase_button));
            assertTrue(isOwned(tile(root, "m1")));
        } finally {
            // Runs even when an assertion fails, so later tests reach the shared server again.
            ApiClient.setBaseUrl(url);
        }
    }
}
