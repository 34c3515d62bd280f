/*
 * Tests that run MainActivity_ under Robolectric against the ApiServer that HostTestCase provides
 * through baseUrl(). They cover logging in, a bad password, logging out, a logout forced by the
 * settings, moving stored credentials, and how the app's web pages handle the bridge, mail links
 * and load errors. The tests never call each other. They share the `main` controller and
 * `otherServer`, which close() tears down after every test. startMain opens the store only after a
 * new guest's store has been fetched. useServerWithSettings must run before startMain so that the
 * app fetches its settings from the second server.
 */
package com.valnomex.whitelabel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.popup.LoginPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import server.ApiServer;
import unnamed.Account;
import unnamed.ApiClient;
import unnamed.LoginManager;
import unnamed.SettingsManager;
import unnamed.StoreEvent;
import unnamed.StoreFetchManager;

/**
 * Logging in and out through the server's login page, and the app's web pages. The WebView runs
 * no script here, so the test plays the page's part: it posts the credentials to the server
 * stand-in as the page's form does and answers the bridge's KD.getResult() poll with the result.
 */
public class LoginAndWebPagesTest extends HostTestCase {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; only
     * useServerWithSettings fills it, with its copy of the server data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by startMain, so close() skips the teardown in tests that never open the store.
     */
    private ActivityController<MainActivity_> main;
    /**
     * Set only by useServerWithSettings; while it is non-null, ApiClient points at this server
     * instead of the shared one.
     */
    private ApiServer otherServer;

    @After
    public void close() {
        // Pause, stop and destroy follow the order in which an activity leaves the screen, so no
        // live MainActivity_ carries over into the next test.
        if (main != null) main.pause().stop().destroy();
        if (otherServer != null) {
            // Stopping this server alone would leave ApiClient aimed at a closed port, so the base
            // URL is also set back to the shared server.
            otherServer.stop();
            ApiClient.setBaseUrl(baseUrl());
        }
    }

    @Test
    public void aLoginWithGoodCredentialsStoresTheAccountAndTheStoreShowsItsIssues() throws Exception {
        // The account's purchase, made earlier on the server.
        JsonObject account = JsonParser.parseString(kdResult("reader@example.com", "secret1")).getAsJsonObject();
        // The JSON from kdResult carries the account's uid and token; posting the free purchase of
        // p-m1 with them makes m1 owned by this user on the server, while a guest still sees it
        // for sale.
        post("purchase/free", "product_id=p-m1", account.get("uid").getAsString(), account.get("token").getAsString());
        MainActivity activity = startMain();
        // Seeing m1 unowned first proves that the owned tile checked at the end comes from the
        // login and not from the store as first shown.
        waitFor(() -> tileOwned(activity, "m1") == Boolean.FALSE);

        activity.findViewById(R.id.login_button).performClick();
        LoginPopup popup = (LoginPopup) ShadowDialog.getLatestDialog();
        WebView page = popup.findViewById(R.id.login_popup_webview);
        // Passes the login page's result to the popup's bridge, just as a real page would after
        // its form was accepted.
        answerKd(page, "PopupJSInterface", "reader@example.com", "secret1");

        // The popup closes once the login has succeeded, so the account checks below run only
        // after the app has finished handling it.
        waitFor(() -> !popup.isShowing());
        assertEquals("u1", LoginManager.getInstance().getAccount().getUserId());
        assertTrue(LoginManager.getInstance().isUserLoggedIn());
        assertEquals("u1", SettingsManager.getInstance().getStoredAccount(Account.AccountType.User).getUserId());
        // Once the store is fetched again for the logged-in user, the purchase made above shows,
        // and m1's tile offers Read instead of its price.
        waitFor(() -> tileOwned(activity, "m1") == Boolean.TRUE);
    }

    @Test
    public void badCredentialsShowThePagesMessageAndKeepTheGuest() throws Exception {
        MainActivity activity = startMain();
        Account guest = LoginManager.getInstance().getAccount();
        // The "My account" button comes from the server's settings, which can arrive after setup;
        // clicking too early would fail because find returns null.
        waitFor(() -> find(activity.getWindow().getDecorView(), "My account") != null);

        find(activity.getWindow().getDecorView(), "My account").performClick();
        // In the unchanged settings this button opens a WebViewPopup; openUserPageOverTheStore
        // turns that off to get a WebViewFragment instead.
        WebViewPopup popup = (WebViewPopup) ShadowDialog.getLatestDialog();
        WebView page = popup.findViewById(R.id.login_popup_webview);
        answerKd(page, "PopupJSInterface", "reader@example.com", "wrong");

        // The message is searched for among the popup's own views, so the test passes only if the
        // popup stays open and shows the page's answer.
        waitFor(() -> find(popup.getWindow().getDecorView(), "Wrong e-mail or password") != null);
        assertTrue(popup.isShowing());
        // A failed login must leave the guest account as it was, and must store no user account.
        assertEquals(guest, LoginManager.getInstance().getAccount());
        assertNull(SettingsManager.getInstance().getStoredAccount(Account.AccountType.User));
    }

    @Test
    public void logoutGoesBackToAGuest() throws Exception {
        logIn("reader@example.com", "secret1");
        assertTrue(LoginManager.getInstance().isUserLoggedIn());

        LoginManager.getInstance().logout();
        // logout is followed with waitFor because the switch back to a guest does not have to be
        // finished when the call returns.
        waitFor(() -> !LoginManager.getInstance().isUserLoggedIn());
        assertEquals(Account.AccountType.Guest, LoginManager.getInstance().getAccount().getType());
        assertNull(SettingsManager.getInstance().getStoredAccount(Account.AccountType.User));
    }

    @Test
    public void theSettingsForceLogoutWithTheirMessage() throws Exception {
        // Opening the store first gives the app the settings that then turn against this user once
        // they are logged in.
        startMain();
        // The server's settings log this user out.
        logIn("editor@example.com", "secret2");
        assertTrue(LoginManager.getInstance().isUserLoggedIn());
        // The forced logout follows the login instead of blocking it, so the test waits for the
        // Guest type rather than asserting it at once.
        waitFor(() -> LoginManager.getInstance().getAccount().getType() == Account.AccountType.Guest);
        assertNull(SettingsManager.getInstance().getStoredAccount(Account.AccountType.User));
        // Every shown dialog is searched, not just the latest one, because other dialogs may open
        // after the message.
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), "Please log in again.") != null) return true;
            }
            return false;
        });
    }

    @Test
    public void credentialsAreKeptInTheAppsOwnStorageAndThoseOfAnEarlierVersionMoveThere() throws Exception {
        // What an earlier version kept: the user's credentials on the public external storage.
        File earlier = new File(Environment.getExternalStoragePublicDirectory(".Publisher/" + app().getPackageName()), "credentials");
        // The directory has to exist before FileOutputStream can create the file inside it.
        earlier.getParentFile().mkdirs();
        // The file is a serialized Java String holding JSON with userUid and userToken; the
        // assertion after initialize shows that the app reads this form.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(earlier))) {
            out.writeObject("{\"userUid\":\"u1\",\"userToken\":\"user-token\"}");
        }
        // The next start, then a login.
        SettingsManager.getInstance().initialize(app());
        assertEquals("u1", SettingsManager.getInstance().getStoredAccount(Account.AccountType.User).getUserId());
        logIn("subscriber@example.com", "secret3");

        // After the login, the stored account is the new user's u3, and the earlier public file
        // has been removed.
        assertEquals("u3", SettingsManager.getInstance().getStoredAccount(Account.AccountType.User).getUserId());
        assertFalse(earlier.exists());
    }

    @Test
    public void aPageOffTheServerGetsNoLoginBridge() throws Exception {
        // The page starts as one loaded from the server, so it has the JSInterface bridge; that
        // makes the null check afterwards meaningful.
        WebViewFragment fragment = openUserPageOverTheStore();
        assertNotNull(shadowOf(fragment.webView).getJavascriptInterface("JSInterface"));
        // Moving to another host takes the bridge away from the page.
        followALinkOffTheServer(fragment.webView);
        assertNull(shadowOf(fragment.webView).getJavascriptInterface("JSInterface"));

        // The login popup's page gets the same check, with its own bridge name.
        main.get().findViewById(R.id.login_button).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.login_popup_webview);
        // The popup's page has to be loaded before the link is followed; otherwise its bridge
        // might not have been added yet.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        followALinkOffTheServer(page);
        assertNull(shadowOf(page).getJavascriptInterface("PopupJSInterface"));
    }

    @Test
    public void aMailLinkInAPageOpensAMailWithItsAddresses() throws Exception {
        WebViewFragment fragment = openUserPageOverTheStore();
        WebViewClient client = shadowOf(fragment.webView).getWebViewClient();

        // True means that the app handles the mailto link itself instead of loading it. Tracing
        // this URL: the part before "?" becomes EXTRA_EMAIL, cc becomes EXTRA_CC, and subject
        // gives the EXTRA_SUBJECT "Order", all in an ACTION_SEND intent.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "mailto:shop@example.com?cc=boss@example.com&subject=Order"));
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"shop@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anOfflinePageClosesWithTheNoConnectionMessage() throws Exception {
        WebViewFragment fragment = openUserPageOverTheStore();
        // The view is kept before the error, because getView() returns null once the fragment's
        // view is destroyed.
        View view = fragment.getView();
        WebViewClient client = shadowOf(fragment.webView).getWebViewClient();

        // A host-lookup failure on the fragment's own URL, which is what a load without a
        // connection reports.
        client.onReceivedError(fragment.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", fragment.url);
        waitFor(() -> !fragment.isAdded());
        // The fragment's view is hidden, and the no-connection message is shown in the activity
        // instead of the page.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertNotNull(find(main.get().getWindow().getDecorView(), app().getString(R.string.no_internet_connection)));
    }

    // ---- the app

    /** The store screen, once the store of a new guest is fetched. */
    private MainActivity startMain() throws Exception {
        // The observer is registered before resetToGuest so that the fetch this reset starts
        // cannot finish unseen.
        AtomicBoolean fetched = storeFetched();
        Account before = LoginManager.getInstance().getAccount();
        LoginManager.getInstance().resetToGuest();
        // resetToGuest puts a new Account in place; comparing by identity with `before` waits
        // until that replacement has happened.
        waitFor(() -> LoginManager.getInstance().getAccount() != before);
        waitFor(fetched::get);
        // setup() creates, starts and resumes the activity and makes it visible.
        main = Robolectric.buildActivity(MainActivity_.class).setup();
        return main.get();
    }

    /** Becomes true once the store is next fetched. */
    private static AtomicBoolean storeFetched() {
        AtomicBoolean fetched = new AtomicBoolean();
        StoreFetchManager.getInstance().addObserver(new Observer() {
            @Override
            public void update(java.util.Observable observable, Object event) {
                // Only StoreEvents of type 1 count. The observer removes itself on the first one,
                // so a later fetch cannot set this flag and observers do not pile up across tests.
                if (event instanceof StoreEvent && ((StoreEvent) event).getType() == 1) {
                    observable.deleteObserver(this);
                    fetched.set(true);
                }
            }
        });
        return fetched;
    }

    /**
     * The settings' user page, shown over the store in the app's web page rather than a popup.
     */
    private WebViewFragment openUserPageOverTheStore() throws Exception {
        // Setting show_in_popup_modal to false on the first user button makes "My account" open a
        // WebViewFragment in the activity instead of a popup.
        useServerWithSettings(settings -> settings.getAsJsonArray("user_buttons").get(0).getAsJsonObject()
                .addProperty("show_in_popup_modal", false));
        MainActivity activity = startMain();
        waitFor(() -> find(activity.getWindow().getDecorView(), "My account") != null);

        find(activity.getWindow().getDecorView(), "My account").performClick();
        // All three conditions must hold before returning: the fragment exists, its view exists,
        // and its page has been loaded, because callers use webView and url straight away.
        waitFor(() -> webViewFragment(activity) != null && webViewFragment(activity).getView() != null
                && shadowOf(webViewFragment(activity).webView).getLastLoadDataWithBaseURL() != null);
        return webViewFragment(activity);
    }

    /**
     * Returns the first WebViewFragment among the activity's fragments, or null when none has been
     * added.
     */
    private static WebViewFragment webViewFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebViewFragment) return (WebViewFragment) fragment;
        }
        return null;
    }

    /**
     * Whether the store's tile of the magazine offers reading (owned) or its price; null while the
     * tile is not shown.
     */
    private static Boolean tileOwned(MainActivity activity, String magazineId) {
        // Every read button in the store list carries its Magazine as the R.id.magazine_object
        // tag, so the tile is found by magazine id rather than by position.
        List<View> readButtons = new ArrayList<>();
        collect(activity.findViewById(R.id.store_list), R.id.issue_read_button, readButtons);
        for (View read : readButtons) {
            Object magazine = read.getTag(R.id.magazine_object);
            if (magazine instanceof Magazine && ((Magazine) magazine).getId().equals(magazineId)) {
                // The read button's parent being VISIBLE means owned (TRUE); any other visibility
                // means the price is shown (FALSE). Null means no tile for this id has been bound
                // in the list.
                return ((View) read.getParent()).getVisibility() == View.VISIBLE;
            }
        }
        return null;
    }

    // ---- the page's part and the server

    /**
     * What the page does: its form posts the credentials, and its KD.getResult() answers the
     * app's poll, which hands the result to the bridge the app put into the page.
     */
    private static void answerKd(WebView page, String bridgeName, String username, String password) throws Exception {
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The page must have been loaded as data with a base URL, and its data must contain the KD
        // script that polls the result.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("KD"));
        // Runs the client's page-load callbacks as a real load would, before the bridge is looked
        // up.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        Object bridge = shadowOf(page).getJavascriptInterface(bridgeName);
        String result = kdResult(username, password);
        // The bridge is called on the WebView's own thread.
        Thread thread = new Thread(() -> {
            try {
                // The bridge's class is reached only through reflection, so handleKD is looked up
                // by name and given a single String.
                bridge.getClass().getMethod("handleKD", String.class).invoke(bridge, result);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        // join makes sure the bridge call has finished before the test goes on to wait for its
        // effects.
        thread.join();
    }

    /** What the web view does with a link of its page to another site. */
    private static void followALinkOffTheServer(WebView page) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // False means that the web view loads the other site itself, so the client's page
        // callbacks below are what the app gets to see.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
        client.onPageStarted(page, "https://elsewhere.example/", null);
        client.onPageFinished(page, "https://elsewhere.example/");
    }

    /** Points the app at a second server stand-in whose settings differ as given. */
    private void useServerWithSettings(Consumer<JsonObject> change) throws Exception {
        // A relative path, resolved against the working directory of the test run.
        Path source = Paths.get("stubs/server/data");
        Path data = folder.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so Files.copy creates each
            // directory before any file goes into it; the root itself is skipped because the data
            // folder already exists.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) Files.copy(file, data.resolve(source.relativize(file).toString()));
            }
        }
        Path settingsFile = data.resolve("settings.json");
        JsonObject settings = JsonParser.parseString(Files.readString(settingsFile)).getAsJsonObject();
        change.accept(settings);
        // The settings are written back as compact JSON, with the change applied by the caller.
        Files.writeString(settingsFile, settings.toString());
        // Port 0 lets the system pick a free port; baseUrl() reports the one actually used.
        otherServer = ApiServer.start(0, data.toFile());
        ApiClient.setBaseUrl(otherServer.baseUrl());
    }

    // ---- views

    private static TextView find(View view, String text) {
        // Matches the whole text exactly, and there is no isShown check, so hidden views match
        // too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search that includes the view itself, adding every match to `found`, even nested
     * ones.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
