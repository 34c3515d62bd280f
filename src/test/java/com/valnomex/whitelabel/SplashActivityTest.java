/*
 * Robolectric tests of SplashActivity from the launcher intent onward. They cover the
 * storage-permission dialog and its three buttons, the system's permission answer, the move to
 * MainActivity_, and the import of an old SQLite library into IssueCache. Each test starts with no
 * logged-in account. After launch, the splash hands off through the next started activity, which
 * nextStarted polls for. The value under valnomex_lib_version records how the migration ended.
 */
package com.valnomex.whitelabel;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Account;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.LoginManager;
import unnamed.SettingsManager;

/** The launcher's start path, the storage-permission gate and the old library's migration. */
public class SplashActivityTest extends HostTestCase {
    /**
     * This is the only permission the gate asks for.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void noAccountYet() throws Exception {
        // The LoginManager singleton outlives the Application of a test; a started app has none.
        Field account = LoginManager.class.getDeclaredField("account");
        // The field is reached by reflection, so access is opened before it is set to null.
        account.setAccessible(true);
        account.set(LoginManager.getInstance(), null);
    }

    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    private static SplashActivity launch() {
        // setup() takes the activity through create, start and resume, so the gate dialog is
        // already showing when this returns.
        return Robolectric.buildActivity(SplashActivity_.class, launcher()).setup().get();
    }

    private static AlertDialog shownDialog() {
        // This is the most recently created dialog, and the test requires it to be on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog's button handler answers through the main looper. */
    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent nextStarted() throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            // getNextStartedActivity takes the intent off the queue, so once one is found it is
            // held here instead of being asked for again.
            if (next.get() == null) next.set(shadowOf(app()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    private static int libVersion() {
        // -1 means the migration has never recorded a result.
        return SettingsManager.getInstance().getPreferences().getInt("valnomex_lib_version", -1);
    }

    /** The old app's examplepub database, written with the schema LegacyDbHelper makes (version 6). */
    private static File oldLibrary(int version) {
        File file = app().getDatabasePath("examplepub.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // A new file reads as version 0, so the rows go in only once, and a later call just
            // sets the version over the same rows.
            if (db.getVersion() == 0) {
                db.execSQL("CREATE TABLE magazine (_id INTEGER PRIMARY KEY, remote_id TEXT, title TEXT,"
                    + " last_page INTEGER, toc_page INTEGER, reading_page INTEGER, pages_left_to_dl TEXT,"
                    + " page_width INTEGER, page_height INTEGER, dynamic_content TEXT)");
                String insert = "INSERT INTO magazine (remote_id, title, last_page, toc_page, reading_page,"
                    + " pages_left_to_dl, page_width, page_height, dynamic_content) VALUES (?,?,?,?,?,?,?,?,?)";
                db.execSQL(insert, new Object[]{"old7", "Sound Monthly 7/2012", 48, 2, 17, "18,19,", 768, 1024,
                    "[{\"id\":\"v1\",\"name\":\"Interview\",\"placement_type\":\"fullpage\",\"page\":17}]"});
                // Row m1 matches an issue the cache already holds, so the test can check which
                // title wins.
                db.execSQL(insert, new Object[]{"m1", "Stale title", 10, 1, 3, "NONE", 768, 1024, null});
            }
            db.setVersion(version);
        }
        return file;
    }

    @Test
    public void theLauncherGoesThroughTheGateToTheStoreAsANewGuest() throws Exception {
        // The launcher intent resolves to the generated SplashActivity_ subclass.
        assertEquals(SplashActivity_.class.getName(), launcher().getComponent().getClassName());
        assertNull(SettingsManager.getInstance().getStoredAccount(Account.AccountType.Guest));
        SplashActivity splash = launch();

        AlertDialog gate = shownDialog();
        assertEquals("Magazine Reader needs access to your device's storage to download and save issues.", message(gate));
        tap(gate, BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // 1946 is the request code the splash uses, and later answers must carry the same code.
        assertEquals(1946, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        // The system's part: its permission screen (recorded as a started activity) grants.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(app()).grantPermissions(STORAGE);
        // The test delivers the result itself, because no system screen answers under Robolectric.
        splash.onRequestPermissionsResult(1946, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // With no old library present, the version is still recorded as 2.
        assertEquals(2, libVersion());
        // The server's answer comes on a network thread; the new guest is kept for the next start.
        waitFor(() -> SettingsManager.getInstance().getStoredAccount(Account.AccountType.Guest) != null);
        Account guest = LoginManager.getInstance().getAccount();
        assertEquals(Account.AccountType.Guest, guest.getType());
        assertEquals(guest.getUserId(), SettingsManager.getInstance().getStoredAccount(Account.AccountType.Guest).getUserId());
    }

    @Test
    public void aDenialAsksAgainWithTheRationaleAndQuitEndsTheApp() throws Exception {
        SplashActivity splash = launch();
        tap(shownDialog(), BUTTON_POSITIVE);
        shadowOf(app()).clearNextStartedActivities();

        // After a first denial the system says an explanation is due.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // A denial while a rationale is due makes the splash show the explanation dialog instead
        // of moving on.
        splash.onRequestPermissionsResult(1946, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog again = shownDialog();
        assertEquals("Without storage access Magazine Reader cannot save issues for reading. Please allow it to continue.", message(again));

        tap(again, BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Null here means no activity was started before the app finished.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theSettingsButtonOpensTheAppsSettingsPage() {
        SplashActivity splash = launch();
        tap(shownDialog(), BUTTON_NEUTRAL);

        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
        // The splash stays alive, so coming back from the settings page can resume it.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void comingBackFromTheSettingsWithThePermissionGoesOnToTheStore() throws Exception {
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class, launcher()).setup();
        tap(shownDialog(), BUTTON_NEUTRAL);
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(app()).grantPermissions(STORAGE);
        // The pause, stop, restart and resume cycle imitates returning from the settings page, and
        // the test expects resume to find the permission granted and continue.
        splash.pause().stop().restart().resume();
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void theOldLibraryMovesIntoTheIssueCacheAndOnlyASuccessIsRecorded() throws Exception {
        shadowOf(app()).grantPermissions(STORAGE);
        Issue current = new Issue();
        current.setId("m1");
        current.setName("Sound Monthly 1/2024");
        // An issue already in the cache is seeded, so the import can be seen not to overwrite it.
        IssueCache.getInstance().mergeIssue(current);

        // Written by a newer app: this one cannot read it, so the migration fails.
        File old = oldLibrary(7);
        launch();
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        // After a failed migration, 0 is recorded, the old file is kept and nothing is imported,
        // so the next start tries again.
        assertEquals(0, libVersion());
        assertTrue(old.exists());
        assertNull(IssueCache.getInstance().getIssue("old7"));

        // Next start, readable: it runs again.
        oldLibrary(6);
        launch();
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, libVersion());
        // A successful migration records 2 and deletes the old database.
        assertFalse(old.exists());

        // Read back from the issue database, as on the start after.
        IssueCache.getInstance().init(app());
        Issue moved = IssueCache.getInstance().getIssue("old7");
        assertEquals("Sound Monthly 7/2012", moved.getName());
        // last_page becomes the end page and reading_page becomes the bookmark page.
        assertEquals(48, moved.getEndPage());
        assertEquals(17, moved.getBookmark().getPage());
        assertEquals(1024, moved.getPageHeight());
        // The dynamic_content JSON is parsed into the issue's dynamic content list.
        assertEquals("Interview", moved.getDynamicContent().get(0).getName());
        // The issue already cached keeps its own name instead of the old row's title.
        assertEquals("Sound Monthly 1/2024", IssueCache.getInstance().getIssue("m1").getName());
    }
}
