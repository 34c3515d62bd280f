/*
 * Table-of-contents fragment. loadToc asks the shared issue cache for the issue and, once it is
 * ready, fills the sticky-header list with an adapter for it. Tapping a row opens that article's
 * page in the hosting ReaderActivity. A tap on the fragment's background, or the cache's String
 * result callback, opens the reader with a null page index.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.reader.ReaderActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TocFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected String issueId;
    protected StickyListHeadersListView tocList;

    protected void loadToc() {
        IssueCache.getInstance().getIssueByIdOrder(issueId, 2, new IssueListener() {

            @Override
            public void onIssueReady(Issue issue) {
                showToc(issue);
            }
        }, new ResultCallback<String>() {

            @Override
            public void onResult(String result) {
                openPage(null);
            }
        });
        // Set after the request starts; with no view yet, no background listener is attached.
        View view = getView();
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    protected void showToc(final Issue issue) {
        TableOfContentsAdapter adapter
                = ContextTableOfContentsAdapter.create(getContext()).setIssue(issue);
        // tocList may be null if the view was destroyed before the issue arrived; the adapter is
        // then built but never shown.
        if (tocList != null) {
            tocList.setAdapter(adapter);
            tocList.setOnItemClickListener(this);
        }
    }

    /**
     * Assumes the host activity is a ReaderActivity; any other host throws ClassCastException.
     * Once the fragment is detached, e.g. when the issue fails to load after the user left, it
     * does nothing.
     */
    public void openPage(Integer index) {
        ReaderActivity activity = (ReaderActivity) getActivity();
        if (activity != null) {
            activity.showPage(index);
        }
    }

    @Override
    public void onClick(View view) {
        openPage(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        XFormArticle article = (XFormArticle) parent.getItemAtPosition(position);
        // A null row item also passes a null page.
        openPage(article == null ? null : article.getPage());
    }

}
