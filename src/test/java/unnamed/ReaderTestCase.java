/*
 * Shared base for the reader tests: it logs in before each test, downloads an issue and waits
 * until its pages and form data are ready, opens it in a set-up ReaderActivity_ at a bookmark, and
 * sends synthetic touches. idle advances the main looper and real time together, so both looper
 * tasks and background threads progress. An issue must be downloaded before open is called for it,
 * since the intent carries only its id.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.hifimusik.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** A downloaded issue of the server stand-in opened in the reader, and the user's taps on it. */
abstract class ReaderTestCase extends HostTestCase {

    /** The reader's user: the subscriber of the stand-in's data, who owns every issue. */
    @Before
    public void logInSubscriber() throws Exception {
        logIn("subscriber@example.com", "secret3");
    }

    /** The issue fetched through IssueCache and downloaded with its XForm data, as the store does. */
    static Issue download(String id) throws InterruptedException {
        AtomicReference<Issue> ready = new AtomicReference<>();
        IssueCache.getInstance().getIssueByIdOrder(id, 6, ready::set, null);
        waitFor(() -> ready.get() != null);
        Issue issue = ready.get();
        // The wait ends only when downloading has stopped, progress equals getEndPage() * 3 and
        // both XForm lists are loaded.
        issue.startDownload();
        waitFor(() -> !issue.isDownloading() && issue.getProgress() == issue.getEndPage() * 3
                && issue.getXFormCategories() != null && issue.getXFormHotspots() != null);
        return issue;
    }

    static ActivityController<ReaderActivity_> open(String id, int bookmark) throws InterruptedException {
        Intent intent = new Intent(app(), ReaderActivity_.class)
                .putExtra("reader_issue_id_extra_key", id)
                .putExtra("reader_bookmark_extra_key", bookmark);
        // setup() takes the activity through create, start, resume and visible; the idle then lets
        // its first posted work run.
        ActivityController<ReaderActivity_> reader = Robolectric.buildActivity(ReaderActivity_.class, intent).setup();
        idle(100);
        return reader;
    }

    static void idle(long millis) throws InterruptedException {
        // Each 20 ms step advances the main looper's clock and runs what became due, then sleeps
        // as long in real time for background threads; millis rounds up to whole steps, e.g. 30
        // runs two steps, 40 ms, and 0 runs none.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static BaseReaderFragment reader(ReaderActivity activity) {
        // Null when no fragment carries the tag.
        return (BaseReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("BaseReaderFragment");
    }

    static Fragment fragment(ReaderActivity activity, Class<?> type) {
        // Fragments are looked up by their simple class name as tag; a missing one gives null,
        // which the tests use to assert that a panel closed.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** The PageView of the pager's current item. */
    static PageView currentPage(ReaderActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View item = pager.getChildAt(i);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) item.getLayoutParams();
            // Decor children are skipped; the current item is the page whose left edge equals the
            // pager's scroll, e.g. item 2 at left 2 × width when scrolled by 2 × width. Mid-scroll
            // no child matches and the method throws.
            if (!params.isDecor && item.getLeft() - pager.getScrollX() == 0) {
                return item.findViewById(R.id.page_view);
            }
        }
        throw new AssertionError("no current page");
    }

    /** A finger down and up at (x, y) of the view, then the double-tap wait for a single tap. */
    static void tap(View view, float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    static void touch(View view, long down, long time, int action, float x, float y) {
        // down is the gesture's start and time this event's own; every event of one gesture shares
        // down. The event returns to obtain's pool after dispatch.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
