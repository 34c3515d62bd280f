/*
 * Robolectric tests that drive ReaderActivity_ on issues downloaded through ReaderTestCase. Each
 * test opens an issue at a bookmark and acts through clicks, synthetic touches, pager moves or a
 * configuration change. It then checks the pager, the page views, the fragments, the started
 * intents or the bookmark the server holds. Private helpers turn page fractions into view
 * coordinates, capture a view's drawing as the shadow bitmap's text description, poll the server's
 * bookmark and count render threads by name. Settings are written as the last fetched settings and
 * reloaded, so they must be set before the reader opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.reader.renderer.OverlayView;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.hifimusik.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderTest extends ReaderTestCase {

    private static ViewPager pager(ReaderActivity_ reader) {
        return reader.findViewById(R.id.view_pager);
    }

    /**
     * Draws the view into a bitmap of its own size; the shadow bitmap records draw calls as text,
     * such as "Bitmap (160 x 226) at (320.0,452.0)", which the tests search with contains or a
     * regex. The view must already be laid out, since createBitmap throws on a zero width or
     * height.
     */
    private static String drawn(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shadowOf(shot).getDescription();
    }

    /**
     * Counts pixels whose lowest byte, the blue channel of an ARGB color, is below 128: white
     * 0xFFFFFFFF has 0xff there and is skipped, black 0xFF000000 has 0 and is counted.
     */
    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if ((bitmap.getPixel(x, y) & 0xff) < 128) dark++;
            }
        }
        return dark;
    }

    /** Two taps in quick succession. */
    private static void doubleTap(View view, float x, float y) throws InterruptedException {
        // Both taps share one clock base: each up comes 40 ms after its down and the second down
        // 100 ms after the first, so the gesture detector can see one double tap; idle(600) then
        // runs the main-looper work the gesture posts.
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, down + 40, MotionEvent.ACTION_UP, x, y);
        touch(view, down + 100, down + 100, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down + 100, down + 140, MotionEvent.ACTION_UP, x, y);
        idle(600);
    }

    /** A tap at the page fraction (fx, fy) of the PageView at zoom 1. */
    private static void tapPage(PageView page, float fx, float fy) throws InterruptedException {
        // Adds the page's current offsets to the fraction times the page size at zoom 1, e.g. fx
        // 0.1 on a 320-pixel-wide page at x offset 0 taps at x 32; at another zoom the size used
        // no longer matches the drawn page.
        tap(page, page.getCurrentXOffset() + fx * page.getOptimalPageWidth(),
                page.getCurrentYOffset() + fy * page.getOptimalPageHeight());
    }

    /** Settings as the last ones fetched from the server. */
    private static void settings(String json) {
        // commit(), unlike apply(), has written the JSON before initialize reads the preferences
        // back.
        SettingsManager.getInstance().getPreferences().edit().putString("previous_successful_settings", json).commit();
        SettingsManager.getInstance().initialize(app());
    }

    private static int serverBookmark(String id) throws InterruptedException {
        // The fetch answers through a callback, so the reply is stored in an AtomicReference and
        // polled until it is set.
        AtomicReference<ApiResponse<Issue>> reply = new AtomicReference<>();
        ApiCalls.fetchIssue(reply::set, id, true, false);
        waitFor(() -> reply.get() != null);
        return reply.get().getResponse().getBookmark().getPage();
    }

    private static long renderThreads() {
        // Counts live threads named "PDF Renderer" across the whole JVM, so callers compare with a
        // count taken before their own pages exist.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("PDF Renderer") && t.isAlive()).count();
    }

    private static Intent startedActivity() {
        // Pops the next activity the application started, or null when none is left; each call
        // consumes one intent, so tests call it once per expected launch.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void thePageIsSavedToTheServerOnCloseAndTheIssueReopensAtThatBookmark() throws Exception {
        download("m2");

        // Bookmark 1 opens pager item 0: bookmarks count pages from 1, items from 0.
        ActivityController<ReaderActivity_> first = open("m2", 1);
        assertEquals(0, pager(first.get()).getCurrentItem());
        pager(first.get()).setCurrentItem(2);
        // Closing must both finish the activity and, as the polling below checks, send the shown
        // page to the server as the bookmark.
        first.get().findViewById(R.id.close_button).performClick();
        assertTrue(first.get().isFinishing());
        first.destroy();

        // The save runs asynchronously, so the server's bookmark is polled up to 50 times with 100
        // ms idles, about 5 s, until it reads 3, the page of item 2.
        int bookmark = serverBookmark("m2");
        for (int i = 0; bookmark != 3; i++, bookmark = serverBookmark("m2")) {
            assertTrue(i < 50);
            idle(100);
        }
        // Reopening at that bookmark must land on item 2 and set the slider's progress to the same
        // 0-based index.
        ReaderActivity_ second = open("m2", bookmark).get();
        assertEquals(2, pager(second).getCurrentItem());
        assertEquals(2, ((SeekBar) second.findViewById(R.id.slider)).getProgress());
    }

    @Test
    public void pagesRenderFromTheirPdfsOverTheirOverlays() throws Exception {
        download("m1");
        PageView page = currentPage(open("m1", 1).get());
        // The first page is cut into four tiles at zoom 1; waiting for all four keeps the loop
        // from reading a half-filled cache.
        waitFor(() -> page.getCacheManager().getParts().size() == 4);

        // "Page 1" is printed at the top left of the first PDF page.
        for (PagePart part : page.getCacheManager().getParts()) {
            // Each part reports x 0, and exactly the one whose bounds start at (0, 0) has dark
            // pixels.
            assertEquals(0, part.getX());
            boolean topLeft = part.getBounds().left == 0 && part.getBounds().top == 0;
            assertEquals(topLeft, darkPixels(part.getBitmap()) > 0);
        }
        // Unzoomed, the page shows its overlay image; the tiles wait for a zoom.
        String drawn = drawn(page);
        // overlay_0.jpg is the first page's overlay in the drawing, and no 160 x 226 tile bitmap
        // may be drawn yet.
        assertTrue(drawn.contains("overlay_0.jpg"));
        assertFalse(drawn.contains("Bitmap (160 x 226)"));
    }

    @Test
    public void closedDocumentsKeepNoQueuedTilesAndPagesLeavingThePagerEndTheirRenderThreads() throws Exception {
        download("m4");
        // Threads that already run before the reader opens form the baseline, so they don't count
        // toward the final comparison.
        long before = renderThreads();
        ReaderActivity_ reader = open("m4", 1).get();
        PageView page = currentPage(reader);
        waitFor(() -> page.getCacheManager().getParts().size() == 4);

        // The render thread is busy while the zoomed tiles are queued and the documents closed.
        CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks the render handler's thread on the latch, so the tile renders
        // queued by the zoom stay as messages instead of running.
        page.getRenderingHandler().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Zooming to 2 and reloading parts queues sharper tiles on the blocked handler;
        // recycleDocuments must then remove them.
        page.zoomToPoint(2f, new PointF(0, 0));
        page.reloadParts();
        page.recycleDocuments();
        // The queue is read before the latch is released but asserted after, so the render thread
        // is freed even when the assertion fails.
        boolean queued = page.getRenderingHandler().hasMessages(1);
        busy.countDown();
        assertFalse(queued);

        // Items 1 to 4 are shown without smooth scrolling, so the pager builds new pages and drops
        // those that leave it; each shown page is awaited until its rendering handler exists.
        for (int item = 1; item < 5; item++) {
            pager(reader).setCurrentItem(item, false);
            idle(100);
            PageView shown = currentPage(reader);
            waitFor(() -> shown.getRenderingHandler() != null);
        }
        // The idle gives dropped pages time to end their threads before the count.
        idle(200);
        // Only the pager's remaining pages keep a render thread.
        assertEquals(pager(reader).getChildCount(), renderThreads() - before);
    }

    @Test
    public void aReopenedIssueReportsTheTimeSpentOnItsFirstPage() throws Exception {
        download("m2");
        // With a tracking id in the settings, tracking hits are read back from the log tag
        // "Tracker".
        settings("{'google_analytics_tracking_id':'UA-1-1'}");
        // The first session only makes the second a reopening; clearing the log keeps its hits out
        // of the check.
        ActivityController<ReaderActivity_> first = open("m2", 2);
        first.get().findViewById(R.id.close_button).performClick();
        first.destroy();
        ShadowLog.clear();

        ReaderActivity_ second = open("m2", 2).get();
        // Real time passes on page 2 before the turn to item 2 leaves it; a Page Time timing hit
        // whose utl field is exactly 2, the first page shown, is expected.
        Thread.sleep(1600);
        pager(second).setCurrentItem(2);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(hit -> hit.msg.contains("utc=Page Time") && hit.msg.matches(".*utl=2[,}].*")));
    }

    @Test
    public void aDoubleTapZoomsInAndOutAPinchStaysWithinTheMaximumAndAZoomedPagePans() throws Exception {
        download("m1");
        PageView page = currentPage(open("m1", 1).get());
        waitFor(() -> page.getCacheManager().getParts().size() == 4);

        // A double tap at zoom 1 zooms to 2.
        doubleTap(page, 100, 100);
        assertEquals(2f, page.getZoom(), 0.001f);
        // Zoomed, the PDF's tiles are drawn: those rendered for zoom 1 and the sharper ones.
        assertTrue(drawn(page).contains("Bitmap (160 x 226) at (320.0,452.0)"));

        // Dragging one finger from (200, 200) to (140, 160) in two moves must shift both offsets
        // by the finger's travel, x by -60 and y by -40, within half a pixel.
        float x = page.getCurrentXOffset();
        float y = page.getCurrentYOffset();
        long down = SystemClock.uptimeMillis();
        touch(page, down, down, MotionEvent.ACTION_DOWN, 200, 200);
        touch(page, down, down + 20, MotionEvent.ACTION_MOVE, 170, 180);
        touch(page, down, down + 40, MotionEvent.ACTION_MOVE, 140, 160);
        touch(page, down, down + 60, MotionEvent.ACTION_UP, 140, 160);
        assertEquals(x - 60, page.getCurrentXOffset(), 0.5f);
        assertEquals(y - 40, page.getCurrentYOffset(), 0.5f);

        // Two fingers spread far apart: the zoom stops at the settings' max_zoom.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger gets pointer id 1 so the two fingers are told apart.
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        down = SystemClock.uptimeMillis();
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP carry pointer index 1 in their index bits,
        // naming the second finger.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // The fingers sit at 160 minus and plus the spread on one line, so once both are down
        // their distance goes 80, 200, 300 and 600; scaling zoom 2 by that 7.5 would reach 15, so
        // the check is that the zoom stops at 4.
        float[] spread = {0, 40, 100, 150, 300, 300};
        for (int i = 0; i < actions.length; i++) {
            at[0].x = 160 - spread[i];
            at[1].x = 160 + spread[i];
            at[0].y = at[1].y = 230;
            // The first event, ACTION_DOWN, carries one pointer; every later one carries both.
            int pointers = i == 0 ? 1 : 2;
            // The remaining arguments set meta and button state 0, x and y precision 1, and device
            // id, edge flags, source and flags 0.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], pointers, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            page.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(4f, page.getZoom(), 0.001f);

        // A double tap while zoomed returns to zoom 1.
        doubleTap(page, 100, 100);
        assertEquals(1f, page.getZoom(), 0.001f);
    }

    @Test
    public void pagesTurnOneByOneInPortraitAndBySpreadsInLandscape() throws Exception {
        download("m4");
        // Bookmark 3 opens item 2; in portrait m4's five pages are five items of one page each.
        ActivityController<ReaderActivity_> controller = open("m4", 3);
        ViewPager pager = pager(controller.get());
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // getCurrentPage follows the pager item, both counted from 0.
        assertEquals(1, reader(controller.get()).getCurrentPage());
        pager.setCurrentItem(2);
        assertEquals(1, currentPage(controller.get()).getPageCount());

        // The configuration change recreates the activity, so views are looked up again on
        // controller.get().
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible();
        idle(200);
        ReaderActivity_ rotated = controller.get();
        pager = pager(rotated);
        // Spread 0 is page 1 alone on the right, spread 1 pages 2 and 3.
        assertEquals(3, pager.getAdapter().getCount());
        // Item 2 showed page 3, which lies in spread 1, so the rotated reader keeps showing it.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, currentPage(rotated).getPageCount());
        pager.setCurrentItem(0);
        // Spread 0 reports current page 0, the page it shows alone.
        assertEquals(0, reader(rotated).getCurrentPage());

        SeekBar slider = rotated.findViewById(R.id.slider);
        long down = SystemClock.uptimeMillis();
        // A down at the slider's last pixel selects the last spread, whose label names both its
        // pages.
        touch(slider, down, down, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, slider.getHeight() / 2f);
        assertEquals("4 - 5", ((TextView) rotated.findViewById(R.id.slider_textView)).getText().toString());
    }

    @Test
    public void theSliderPreviewsTheThumbnailAndJumpsThere() throws Exception {
        download("m2");
        ReaderActivity_ reader = open("m2", 1).get();
        SeekBar slider = reader.findViewById(R.id.slider);
        // The last pixel inside the slider maps to the last of m2's pages, labelled 3.
        float right = slider.getWidth() - 1;
        long down = SystemClock.uptimeMillis();
        touch(slider, down, down, MotionEvent.ACTION_DOWN, right, slider.getHeight() / 2f);

        TextView label = reader.findViewById(R.id.slider_textView);
        // The label counts pages from 1 while the thumbnail name counts from 0: page 3 previews
        // thumbnail_2.jpg.
        assertEquals("3", label.getText().toString());
        SimpleDraweeView preview = reader.findViewById(R.id.slider_preview_image);
        assertTrue(String.valueOf(preview.getController()).contains("thumbnail_2.jpg"));

        // Lifting the finger commits the jump, and the idle lets the pager reach item 2.
        touch(slider, down, down + 50, MotionEvent.ACTION_UP, right, slider.getHeight() / 2f);
        idle(100);
        assertEquals(2, pager(reader).getCurrentItem());
    }

    @Test
    public void hotspotMarkersAreCentredOnTheirSpotAndShowAndHide() throws Exception {
        download("m1");
        ReaderActivity_ reader = open("m1", 2).get();
        PageView page = currentPage(reader);
        OverlayView overlay = ((View) page.getParent()).findViewById(R.id.overlay_view);
        // h1 of the server's m1: an article marker at 10 %, 15 % of page 2.
        waitFor(() -> "h1".equals(overlay.findTargetAt(0.1f, 0.15f, 0)));

        // The regex pulls the marker icon's left, top, height and width out of the drawing's text;
        // height comes before width, so group 3 is height and group 4 width.
        Matcher icon = Pattern.compile("reader_hotpin_article.*? at \\(([-\\d.]+),([-\\d.]+)\\) with height=([\\d.]+) and width=([\\d.]+)").matcher(drawn(overlay));
        assertTrue(icon.find());
        float left = Float.parseFloat(icon.group(1));
        float top = Float.parseFloat(icon.group(2));
        // The icon's centre, left plus half the width and top plus half the height, must land on
        // 10 % and 15 % of the page's zoom-1 size within half a pixel.
        assertEquals(0.1f * page.getOptimalPageWidth(), left + Float.parseFloat(icon.group(4)) / 2, 0.5f);
        assertEquals(0.15f * page.getOptimalPageHeight(), top + Float.parseFloat(icon.group(3)) / 2, 0.5f);

        // The hotspot button toggles the overlay between INVISIBLE and VISIBLE.
        View toggle = reader.findViewById(R.id.hotspot_button);
        toggle.performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void aHotspotTapMailsPlaysAMovieOpensAWebPageWithAnExternalLinkOrGoesToAPage() throws Exception {
        Issue issue = download("m1");
        // Four spots replace the downloaded ones on page 1; their x, y, width and height read as
        // percentages of the page, as the taps at page fractions inside them show, and the two
        // without a size are tapped exactly at their point.
        issue.setXFormHotspotsJson("["
                + "{'id':'mail','page':1,'x':5,'y':5,'width':20,'height':10,'type':2,'link':'mailto:ed@example.com?subject=Hi'},"
                + "{'id':'movie','page':1,'x':50,'y':30,'type':3,'link':'https://www.example.com/Movie.mp4'},"
                + "{'id':'web','page':1,'x':50,'y':60,'type':6,'link':'www.Example.com/Shop?Id=AB12'},"
                + "{'id':'jump','page':1,'x':5,'y':80,'width':20,'height':10,'type':5,'link':'2'}]");
        // Registering an activity for the movie's view intent lets the package manager resolve it,
        // so the reader can start it.
        Intent movie = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/Movie.mp4"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "Player";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(movie, player);
        ReaderActivity_ reader = open("m1", 1).get();
        PageView page = currentPage(reader);
        OverlayView overlay = ((View) page.getParent()).findViewById(R.id.overlay_view);
        // Waiting for the jump spot ensures the overlay holds the new spots before any tap.
        waitFor(() -> "jump".equals(overlay.findTargetAt(0.1f, 0.85f, 0)));

        // The mail spot must start a send intent with the address and subject split out of its
        // mailto link.
        tapPage(page, 0.1f, 0.1f);
        Intent mail = startedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ed@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        tapPage(page, 0.5f, 0.3f);
        assertEquals(movie.getData(), startedActivity().getData());

        tapPage(page, 0.5f, 0.6f);
        WebFragment web = (WebFragment) fragment(reader, WebFragment.class);
        assertEquals("www.Example.com/Shop?Id=AB12", web.url);
        web.getView().findViewById(R.id.external_button).performClick();
        idle(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://www.Example.com/Shop?Id=AB12", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("http://www.Example.com/Shop?Id=AB12", startedActivity().getDataString());
        assertNull(fragment(reader, WebFragment.class));

        // The jump spot's link 2 is a page number counted from 1, so the pager moves to item 1.
        tapPage(page, 0.1f, 0.85f);
        assertEquals(1, pager(reader).getCurrentItem());
    }

    @Test
    public void aTapBesideTheHotspotsHidesAndShowsTheBars() throws Exception {
        download("m1");
        ReaderActivity_ reader = open("m1", 1).get();
        PageView page = currentPage(reader);
        View close = reader.findViewById(R.id.close_button);

        // A tap at (0.5, 0.4), beside the hotspots, hides the bars; a second tap shows them again.
        tapPage(page, 0.5f, 0.4f);
        assertFalse(reader(reader).barsVisible);
        // Drawing starts the bars' slide.
        drawn(reader.getWindow().getDecorView());
        // Hidden bars leave the close button disabled; once drawn shown again, they enable it.
        assertFalse(close.isEnabled());

        tapPage(page, 0.5f, 0.4f);
        assertTrue(reader(reader).barsVisible);
        drawn(reader.getWindow().getDecorView());
        assertTrue(close.isEnabled());
    }

    @Test
    public void theShareButtonSharesTheLinkOfThePage() throws Exception {
        // The template's {page} becomes 2, and the expected text leaves out the whole
        // article/{text_mode_article_id} segment, ending in /m1/2/.
        download("m1").setShareUrl("https://www.example.com/share/m1/{page}/article/{text_mode_article_id}");
        ReaderActivity_ reader = open("m1", 2).get();
        reader.findViewById(R.id.share_button).performClick();
        // The share is wrapped in a chooser; the actual share intent is its EXTRA_INTENT.
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/share/m1/2/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withTheBarsHiddenOnStartTheStartPageOfTheIssueOpensOverTheReaderAndBackClosesIt() throws Exception {
        // Of the two dynamic items only the startpage placement is expected over the reader.
        download("m1").setDynamicContentJson("[{'placement_type':'banner','url':'https://www.example.com/banner'},"
                + "{'placement_type':'startpage','url':'https://www.example.com/welcome'}]");
        // show_hud_on_start false keeps the bars hidden when the reader opens.
        settings("{'show_hud_on_start':false}");
        ReaderActivity_ reader = open("m1", 1).get();
        idle(600);
        assertFalse(reader(reader).barsVisible);
        WebFragment start = (WebFragment) fragment(reader, WebFragment.class);
        assertEquals("https://www.example.com/welcome", start.url);
        // The start page hides the external-link button that the hotspot test's WebFragment shows.
        assertEquals(View.GONE, start.getView().findViewById(R.id.external_button).getVisibility());

        // Back closes only the start page; the reader stays open.
        reader.onBackPressed();
        idle(100);
        assertNull(fragment(reader, WebFragment.class));
        assertFalse(reader.isFinishing());
    }

    @Test
    public void theOrientationSettingsLockTheReaderToTheOnlyOrientationAllowed() throws Exception {
        download("m1");
        String[] orientations = {
                "{'portrait':true,'landscape':false,'free_rotate_in_reader':false}",
                "{'portrait':false,'landscape':true,'free_rotate_in_reader':false}",
                "{'portrait':true,'landscape':false}"};
        // Portrait only locks portrait and landscape only locks landscape; without the
        // free_rotate_in_reader key, the portrait-only settings leave full user rotation.
        int[] requested = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER};
        for (int i = 0; i < orientations.length; i++) {
            settings("{'orientations':" + orientations[i] + "}");
            assertEquals(requested[i], open("m1", 1).get().getRequestedOrientation());
        }
    }
}
