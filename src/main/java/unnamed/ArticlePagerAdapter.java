/*
 * Supplies one article-reader fragment per article to a ViewPager. Each fragment is built from the
 * article's JSON and an HTML template that is read once from a raw resource. Fragments are cached
 * by position from getFragment until destroyItem drops them, so updateFragments can reach every
 * live page. setArticles swaps the list and posts notifyDataSetChanged to the main thread, and
 * getCount reports zero until a list is set.
 */
package unnamed;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.hifimusik.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.androidannotations.api.UiThreadExecutor;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by pager position, not article id; an entry lives from its first getFragment call
     * until destroyItem for that position.
     */
    private SparseArray<ArticleReaderFragment> fragments = new SparseArray<>();
    private List<XFormArticle> articles;
    private Context context;
    private ArticleListener listener;

    /**
     * Static, so after one successful read the template text is shared by every adapter instance.
     */
    private static String htmlTemplate;

    public ArticlePagerAdapter(Context context, ArticleListener listener, FragmentManager fm, List<XFormArticle> articles) {
        super(fm);
        this.context = context;
        this.listener = listener;
        if (articles != null) {
            setArticles(articles);
        }
    }

    private String loadTemplate() {
        if (htmlTemplate != null) {
            return htmlTemplate;
        }
        // Bytes are copied one read() call at a time until -1 marks the end of the stream;
        // toString() then decodes them with the platform default charset.
        InputStream inputStream = context.getResources().openRawResource(R.raw.html_template);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The empty result is not cached, so the next call tries the resource again; meanwhile
            // the fragment is built with an empty template.
            return "";
        }
        htmlTemplate = byteArrayOutputStream.toString();
        return htmlTemplate;
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }

    public ArticleReaderFragment getFragment(int i) {
        ArticleReaderFragment fragment = fragments.get(i);
        // Needs articles set and i in 0..size-1, otherwise List.get throws.
        XFormArticle article = articles.get(i);
        if (fragment == null) {
            fragment = ArticleFragment.newBuilder().content(StringUtils.toJson(article), loadTemplate()).build();
            fragment.setListener(listener);
            fragments.put(i, fragment);
        }
        // Runs on every call, for a cached or a new fragment, and passes a null scale to every
        // other live fragment, skipping only the one for this article's id.
        updateFragments(article.getId(), null);
        return fragment;
    }

    /**
     * Fragments whose article id equals ignoreArticleId are skipped; one failing fragment is logged
     * without stopping the loop.
     */
    public void updateFragments(String ignoreArticleId, Float webScale) {
        int fragmentsCount = fragments.size();
        // SparseArray.valueAt walks entries in key order, so i here is an index into the cache,
        // not a pager position.
        for (int i = 0; i < fragmentsCount; i++) {
            ArticleReaderFragment fragment = fragments.valueAt(i);
            if (fragment != null) {
                try {
                    XFormArticle article = fragment.getArticle();
                    if (article != null && !article.getId().equals(ignoreArticleId)) {
                        fragment.zoomWebView(webScale);
                    }
                } catch (Exception e) {
                    Logger.verboseCaught(e);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return articles == null ? 0 : articles.size();
    }

    public void setArticles(List<XFormArticle> articles) {
        this.articles = articles;
        // The notification is posted with zero delay, so getCount already reflects the new list
        // but the pager learns of it only on a later main-thread pass.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ArticlePagerAdapter.this.notifyDataSetChanged();
            }
        }, 0L);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // With the cache entry gone, a page scrolled back into range gets a fresh fragment from
        // getFragment.
        fragments.remove(position);
    }

}
