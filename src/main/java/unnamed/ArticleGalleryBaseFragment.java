package unnamed;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

/**
 * The images of an article of the cached issue in a pager; a tap on an image fades its caption.
 * A missing issue or article gives an empty pager.
 */
public class ArticleGalleryBaseFragment extends Fragment {

    protected String issueId;
    protected String articleId;

    protected void setIssueAndArticle(String _issueId, String _articleId) {
        issueId = _issueId;
        articleId = _articleId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looked up each time the view is created, so a recreated view shows the issue as it is
        // cached then.
        Issue issue = IssueCache.getInstance().getIssue(issueId);
        // No issue, no article id or no matching article all give null images and so an empty
        // pager.
        XFormArticle article = issue == null || articleId == null ? null : issue.getXFormArticle(articleId);
        ViewPager pager = new ViewPager(getContext());
        // getContext() is available here since onCreateView runs while attached.
        pager.setAdapter(MainThreadImageGalleryAdapter.create(getContext())
                .setImages(article == null ? null : article.getImages()));
        return pager;
    }
}
