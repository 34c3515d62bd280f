/*
 * Lists search hits for one issue in a RecyclerView and opens the chosen hit in the hosting
 * ReaderActivity. loadIssue or setSearch fetches the issue from IssueCache by issueId, and
 * bindIssue loads the hits into an adapter created once and reused. A missing issue is logged and
 * reported to the host as a null article id.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.whitelabel.reader.ReaderActivity;

public class SearchResultsFragment extends Fragment
{
    protected SearchInMagazineModel searchModel;
    protected String issueId;
    protected RecyclerView resultsView;
    private SearchResultsAdapter resultsAdapter;

    private void onResultSelected(SearchInMagazineResult result)
    {
        if (result == null)
        {
            return;
        }

        // Article hits open by id. Other hits open their page number, parsed from a string, which
        // throws NumberFormatException if it is not an integer.
        if (result.isArticle())
        {
            openArticle(result.getArticleId());
        }
        else
        {
            openPage(Integer.parseInt(result.getPage()));
        }
    }

    protected void loadIssue()
    {
        Issue issue = IssueCache.getInstance().getIssue(issueId);
        bindIssue(issue);
        // Set after binding; in the subclass, binding can be posted to run later, so the adapter
        // may arrive after the layout manager.
        resultsView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    protected void bindIssue(Issue issue)
    {
        if (issue == null)
        {
            Logger.logError(SearchResultsFragment.class.getSimpleName(), "Issue == null");
            openArticle(null);
            return;
        }

        // Each click reads the hit from the clicked view's tag.
        if (resultsAdapter == null)
        {
            resultsAdapter = new SearchResultsAdapter(getContext())
            {
                @Override
                public void onClick(View v)
                {
                    onResultSelected((SearchInMagazineResult) v.getTag());
                }
            };
        }

        resultsAdapter.loadResults(issue, searchModel);
        // resultsView is null when setSearch runs before the view exists; the adapter is then
        // attached on the next bind.
        if (resultsView != null)
        {
            resultsView.setAdapter(resultsAdapter);
        }
    }

    /**
     * Requires the host activity to be a ReaderActivity; otherwise the cast throws.
     */
    public void openArticle(String id)
    {
        ((ReaderActivity) getActivity()).showArticleById(id);
    }

    /**
     * Replaces the issue and the search, then rebinds at once.
     */
    public void setSearch(String _issueId, SearchInMagazineModel newValue)
    {
        issueId = _issueId;
        searchModel = newValue;

        Issue issue = IssueCache.getInstance().getIssue(issueId);
        bindIssue(issue);
    }

    public void closeArticle()
    {
        openArticle(null);
    }

    public void openPage(int page)
    {
        ((ReaderActivity) getActivity()).showPage(page);
    }
}
