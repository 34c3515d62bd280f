/*
 * Tests of the reader's table of contents and search, built on ReaderTestCase: each downloads an
 * issue, opens the reader and acts through its buttons, the search field's editor action or list
 * rows. Panels are found as fragments tagged with their class names, and a closed panel shows up
 * as a missing fragment. search opens the search row only while it is hidden, fills the field and
 * fires the search key through the reader fragment; results waits for the results fragment before
 * its rows are read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.wl.hifimusik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TocAndSearchTest extends ReaderTestCase {

    private static int currentItem(ReaderActivity_ reader) {
        return ((ViewPager) reader.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /** The user opens the search row, types the query and presses the keyboard's search key. */
    private static boolean search(ReaderActivity_ reader, String query) throws InterruptedException {
        // The button is clicked only while the row is hidden, so a second search reuses the open
        // row.
        if (!reader(reader).searchVisible) {
            reader.findViewById(R.id.search_button).performClick();
            idle(300);
        }
        EditText field = reader.findViewById(R.id.search_text_field);
        field.setText(query);
        // Returns the editor action's result; the empty-query test expects false.
        return reader(reader).onEditorAction(field, EditorInfo.IME_ACTION_SEARCH, null);
    }

    private static RecyclerView results(ReaderActivity_ reader) throws InterruptedException {
        waitFor(() -> fragment(reader, SearchResultsFragment.class) != null);
        // The idle lets the recycler lay out its rows, since titles reads only attached children.
        idle(100);
        return fragment(reader, SearchResultsFragment.class).getView().findViewById(R.id.recycler_view);
    }

    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the list holds the rows on screen, not every adapter
        // item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theTableOfContentsListsTheArticlesUnderTheirCategoriesAndATapGoesToThePage() throws Exception {
        Issue issue = download("m2");
        // a4 belongs to no category and must not be listed.
        issue.setXFormArticlesJson("[{'id':'a1','title':'One','page':3},{'id':'a2','title':'Two','page':2},"
                + "{'id':'a3','title':'Three','page':1},{'id':'a4','title':'Loose','page':1}]");
        // Categories follow their order field, Tests (1) before News (2), and articles within one
        // follow textmode_article_ids, so a2 comes before a1 whatever their pages.
        issue.setXFormCategoriesJson("[{'id':'c2','name':'News','order':2,'textmode_article_ids':['a3']},"
                + "{'id':'c1','name':'Tests','order':1,'textmode_article_ids':['a2','a1']}]");
        ReaderActivity_ reader = open("m2", 1).get();
        reader.findViewById(R.id.toc_button).performClick();
        idle(300);

        StickyListHeadersListView toc = fragment(reader, TocFragment.class).getView().findViewById(R.id.sticky_list);
        StickyListHeadersAdapter rows = toc.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.add(((TextView) rows.getHeaderView(i, null, toc)).getText() + ": "
                    + ((TextView) rows.getView(i, null, toc)).getText());
        }
        assertEquals(List.of("Tests: Two", "Tests: One", "News: Three"), shown);
        // Rows of one category share a header id; the next category gets another.
        assertEquals(rows.getHeaderId(0), rows.getHeaderId(1));
        assertFalse(rows.getHeaderId(1) == rows.getHeaderId(2));

        ListView list = toc.getWrappedList();
        // Row 1, One on page 3, closes the contents and moves the pager to item 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(300);
        assertNull(fragment(reader, TocFragment.class));
        assertEquals(2, currentItem(reader));
    }

    @Test
    public void aSearchListsTheArticleAndPageHitsAndATapOpensThePageOrTheArticle() throws Exception {
        download("m1");
        // The system's part: binding the app's audio service, which the article player connects to.
        ComponentName audio = new ComponentName(app(), BackgroundAudioService.class);
        Intent bind = new Intent("android.media.browse.MediaBrowserService").setComponent(audio);
        // Robolectric returns the service's binder whenever the app binds with this intent.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, audio,
                Robolectric.setupService(BackgroundAudioService.class).onBind(bind));
        ReaderActivity_ reader = open("m1", 1).get();

        // A search with hits returns true; the last of its three rows moves to item 1 and closes
        // both the results and the search row.
        assertTrue(search(reader, "turntable"));
        RecyclerView rows = results(reader);
        assertEquals(List.of("Turntable test", "Cover", "Turntable test"), titles(rows));
        rows.getChildAt(2).performClick();
        idle(500);
        assertNull(fragment(reader, SearchResultsFragment.class));
        assertFalse(reader(reader).searchVisible);
        assertEquals(1, currentItem(reader));

        ((ViewPager) reader.findViewById(R.id.view_pager)).setCurrentItem(0);
        // From item 0, the first of two belt drive rows moves to item 1 and adds an
        // ArticlePlayerFragment, which connects to the audio service set up above.
        search(reader, "belt drive");
        rows = results(reader);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        idle(500);
        assertEquals(1, currentItem(reader));
        assertNotNull(fragment(reader, ArticlePlayerFragment.class));
    }

    @Test
    public void anEmptyQueryIsNotSentAndASearchWithoutHitsListsNoneAndCloses() throws Exception {
        // m3 has no hotspots.
        download("m3");
        ReaderActivity_ reader = open("m3", 1).get();

        // An empty query makes the editor action return false, and no results fragment appears.
        assertFalse(search(reader, ""));
        idle(500);
        assertNull(fragment(reader, SearchResultsFragment.class));

        // The search opens a results fragment with zero items; close_area closes it with the
        // search row and leaves the pager at item 0.
        search(reader, "turntable");
        assertEquals(0, results(reader).getAdapter().getItemCount());
        fragment(reader, SearchResultsFragment.class).getView().findViewById(R.id.close_area).performClick();
        idle(500);
        assertNull(fragment(reader, SearchResultsFragment.class));
        assertFalse(reader(reader).searchVisible);
        assertEquals(0, currentItem(reader));
    }
}
