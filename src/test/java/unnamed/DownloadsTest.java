/*
 * Tests downloading issues into app-private storage, then removing, retrying, stopping, pruning
 * and reopening them from the issue database, driven through the store screen and the issue cache.
 * The `issue` helper builds a two-page issue whose second PDF address can point at a local HTTP
 * server the test controls, so failed and slow answers can be produced. `storage` resolves the
 * paths the downloader writes, and `served` reads the bytes those files should hold. Several tests
 * call `IssueCache.init` to act as an app restart that reloads state from the database.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.main.StoreTestCase;
import com.valnomex.wl.hifimusik.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadsTest extends StoreTestCase {

    @Before
    public void enoughSpace() {
        // Before each test, gives the external storage directory 100000 total, free and available
        // blocks in Robolectric's StatFs, so a space query there does not see a full disk.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /**
     * Appends each part in order under the app's private "storage" directory, e.g. ("m1",
     * "pdf_0.pdf") gives storage/m1/pdf_0.pdf; with no parts it returns the directory itself.
     */
    private static File storage(String... path) {
        File file = app().getDir("storage", Context.MODE_PRIVATE);
        for (String part : path) file = new File(file, part);
        return file;
    }

    /**
     * Reads the file from disk, relative to the working directory, so a downloaded copy can be
     * compared byte for byte with what was served.
     */
    private static byte[] served(String name) throws IOException {
        return Files.readAllBytes(new File("stubs/server/data/files", name).toPath());
    }

    /** A two-page issue with the stand-in's page files, but the second page's PDF from pdf2. */
    private static Issue issue(String id, String pdf2) {
        String files = baseUrl() + "files/";
        // Service keys number pages from 1, while the stored files are numbered from 0, as the
        // first test's loop shows.
        String json = "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"end_page\": 2,"
                + " \"preview_service\": {\"1\": \"" + files + "thumb_1.jpg\", \"2\": \"" + files + "thumb_2.jpg\"},"
                + " \"overlay_service\": {\"1\": \"" + files + "overlay_1.jpg\", \"2\": \"" + files + "overlay_2.jpg\"},"
                + " \"pdf_service\": {\"1\": \"" + files + "page_1.pdf\", \"2\": \"" + pdf2 + "\"}}";
        // Returns what mergeIssue gives back rather than the parsed object, so the test acts on
        // the issue as the cache merged it.
        return IssueCache.getInstance().mergeIssue(StringUtils.fromJson(json, Issue.class));
    }

    /** A file server of the test's own on 127.0.0.1, for answers the stand-in does not give. */
    private static HttpServer fileServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads keeps one blocked handler, as in the stop test, from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The single "/" context answers every path, so the file name here only shapes the URL the
        // app sees.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page_2.pdf";
    }

    @Test
    public void anOwnedIssueDownloadsFromItsTileAndItsRemovalLasts() throws Exception {
        MainActivity_ activity = openStore(true);
        RecyclerView list = activity.findViewById(R.id.store_list);

        tap(tile(list, "m1"), "Download");
        // The settings' label for a complete issue.
        waitFor(() -> "Remove".equals(text(tile(list, "m1"), R.id.issue_more_button)));
        ProgressBar progress = tile(list, "m1").findViewById(R.id.issue_progressbar);
        // Six is two pages times three files (thumbnail, overlay, PDF), so a complete issue has
        // progress equal to max.
        assertEquals(6, progress.getMax());
        assertEquals(6, progress.getProgress());
        for (int page = 0; page < 2; page++) {
            assertArrayEquals(served("thumb_" + (page + 1) + ".jpg"), Files.readAllBytes(storage("m1", "thumbnail_" + page + ".jpg").toPath()));
            assertArrayEquals(served("overlay_" + (page + 1) + ".jpg"), Files.readAllBytes(storage("m1", "overlay_" + page + ".jpg").toPath()));
            assertArrayEquals(served("page_" + (page + 1) + ".pdf"), Files.readAllBytes(storage("m1", "pdf_" + page + ".pdf").toPath()));
        }

        tap(tile(list, "m1"), "Remove");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(dialog, "Remove issue") != null && find(dialog, "Remove the downloaded files of this issue?") != null);
        tap(dialog, "OK");
        // The directory must be gone and the label back to Download before the removal counts as
        // finished.
        waitFor(() -> !storage("m1").exists() && "Download".equals(text(tile(list, "m1"), R.id.issue_more_button)));

        // As the app starts again: the issue can be downloaded again.
        IssueCache.getInstance().init(app());
        // Progress 0 after the reload shows the removal reached the database, not only the object
        // in memory.
        assertEquals(0, IssueCache.getInstance().getIssue("m1").getProgress());
    }

    @Test
    public void aFailingPageIsRetriedThenReported() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        HttpServer failing = fileServer(exchange -> {
            attempts.incrementAndGet();
            // A 503 status with length -1 sends no body, so every try of the second PDF fails.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try {
            Issue issue = issue("retried", url(failing));
            issue.startDownload();
            waitFor(() -> !issue.isDownloading());

            // Once and the five retries of the PDF's policy.
            assertEquals(6, attempts.get());
            // Five of the six files arrive; only the failing PDF is missing.
            assertEquals(5, issue.getProgress());
            assertTrue(storage("retried", "pdf_0.pdf").exists());
            // Neither the finished file nor its .tmp partial is left behind after the failure.
            assertFalse(storage("retried", "pdf_1.pdf").exists() || storage("retried", "pdf_1.pdf.tmp").exists());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void aDownloadIsStoppedFromItsTile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Sends half the PDF, then waits.
        HttpServer slow = fileServer(exchange -> {
            // Announces 2000 bytes but sends 1000 and then blocks on the latch, so the download
            // stays running with a partial .tmp file.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1000]);
                body.flush();
                release.await();
                body.write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
                // the app has hung up
            }
        });
        try {
            MainActivity_ activity = openStore(true);
            RecyclerView list = activity.findViewById(R.id.store_list);
            Issue issue = issue("m1", url(slow));
            issue.startDownload();
            // Progress 5 with the .tmp present means every other file is done and the second PDF
            // is mid-transfer.
            waitFor(() -> issue.getProgress() == 5 && storage("m1", "pdf_1.pdf.tmp").exists());

            tap(tile(list, "m1"), "More");
            // Checked straight after the tap, with no wait: stopping marks the issue as not
            // downloading at once.
            assertFalse(issue.isDownloading());
            // The partial file goes once the running request has stopped.
            waitFor(() -> !storage("m1", "pdf_1.pdf.tmp").exists());
            // The rest of the body is released only after the partial is gone, so a response
            // finishing late cannot create pdf_1.pdf.
            release.countDown();
            assertFalse(storage("m1", "pdf_1.pdf").exists());
            assertFalse(issue.isDownloading());
        } finally {
            // Also released here so the handler thread is not left waiting when an assertion fails
            // first; a second countDown at zero does nothing.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void oldUnreadIssuesArePrunedAtStart() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Last-read times are in seconds; eight days old is pruned and six days kept, so the test
        // only fixes a cut-off between the two.
        File old = downloaded("old", now - 8 * 24 * 3600);
        File recent = downloaded("recent", now - 6 * 24 * 3600);

        IssueCache.getInstance().init(app());
        // Pruning can finish after init returns, hence the wait.
        waitFor(() -> !old.exists());
        assertTrue(recent.exists());
    }

    /**
     * Saves a one-page issue marked complete (progress equal to its end page) with the given
     * last-read time, and writes its single PDF so there is a file to prune or keep.
     */
    private static File downloaded(String id, long lastRead) throws IOException {
        Issue issue = new Issue();
        issue.setId(id);
        issue.setEndPage(1);
        issue.setProgress(1);
        issue.setLastTimeRead(lastRead);
        IssueCache.getInstance().saveIssue(issue);
        File pdf = storage(id, "pdf_0.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), served("page_1.pdf"));
        return pdf;
    }

    @Test
    public void theIssueDatabaseOfANewerVersionOpensAtStart() throws Exception {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(app().getDatabasePath("CollectedIssues.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Writes version 3 into the database file before init has to open it.
        database.setVersion(3);
        database.close();

        IssueCache.getInstance().init(app());
        downloaded("after", System.currentTimeMillis() / 1000);
        IssueCache.getInstance().init(app());
        // Progress 1 after a second init shows the issue saved after opening was written and read
        // back.
        assertEquals(1, IssueCache.getInstance().getIssue("after").getProgress());
    }

    @Test
    public void aCachedIssueKeepsItsShareUrlAfterARestart() throws Exception {
        logIn("subscriber@example.com", "secret3");
        AtomicReference<Issue> loaded = new AtomicReference<>();
        // The loaded issue reaches the callback; the test waits for it before restarting the
        // cache.
        IssueCache.getInstance().getIssueByIdOrder("m1", 6, loaded::set, null);
        waitFor(() -> loaded.get() != null);

        IssueCache.getInstance().init(app());
        assertEquals("https://www.example.com/share/m1", IssueCache.getInstance().getIssue("m1").getShareUrl());
    }

    @Test
    public void theDownloadEndsWhenNothingIsToFetchOrARenameFails() throws Exception {
        // No service URLs are set, so there is nothing to fetch and the download must end inside
        // startDownload.
        Issue empty = new Issue();
        empty.setId("empty");
        empty.setEndPage(1);
        IssueCache.getInstance().mergeIssue(empty).startDownload();
        assertFalse(empty.isDownloading());

        Issue renamed = issue("renamed", baseUrl() + "files/page_2.pdf");
        renamed.startDownload();
        // Completions come on the main thread, after directories are in every file's way.
        for (String name : new String[] {"thumbnail", "overlay", "pdf"}) {
            for (int page = 0; page < 2; page++) {
                String file = name + "_" + page + (name.equals("pdf") ? ".pdf" : ".jpg");
                // A non-empty directory named as each final file makes renaming the downloaded
                // file onto that name fail.
                assertTrue(new File(storage("renamed", file), "in-the-way").mkdirs());
            }
        }
        waitFor(() -> !renamed.isDownloading());
        // No rename succeeded, so no file was counted as done.
        assertEquals(0, renamed.getProgress());
        // Only the six blocking directories remain: no .tmp or other file is left in the issue's
        // folder.
        assertEquals(6, storage("renamed").list().length);
    }
}
