package unnamed;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

/**
 * One text-mode article in a WebView: the article JSON is put into the HTML template in place of
 * its {{ARTICLE_JSON}} token, and the template's script renders it. Scrolling and zooming are
 * reported to the listener.
 */
public class ArticleReaderFragment extends Fragment {

    protected String articleJson;
    protected String htmlTemplate;

    private XFormArticle article;
    private ArticleListener listener;
    private WebView webView;
    // The zoom to keep in step with the other articles; null until one is known.
    private Float zoom;

    protected void setContent(String _articleJson, String _htmlTemplate) {
        articleJson = _articleJson;
        htmlTemplate = _htmlTemplate;
        // The parsed article follows the JSON given here and is what getArticle returns.
        article = StringUtils.fromJson(articleJson, XFormArticle.class);
    }

    public void setListener(ArticleListener listener) {
        this.listener = listener;
    }

    /**
     * Null until the arguments are read in onCreate.
     */
    public XFormArticle getArticle() {
        return article;
    }

    public int getWebScrollY() {
        return webView == null ? 0 : webView.getScrollY();
    }

    /**
     * Zooms the page to the given scale; null keeps the scale last given, which is applied again,
     * as for a page that has just loaded.
     */
    @SuppressWarnings("deprecation")
    public void zoomWebView(Float scale) {
        if (scale != null) {
            zoom = scale;
        }
        // A page not laid out yet has no scale (0) and is zoomed once it has loaded.
        float shown = webView == null ? 0 : webView.getScale();
        // The 0.01 tolerance skips rounding differences; zoomBy is relative, so shown 1.5 and
        // wanted 2.0 give zoomBy(1.333...).
        if (zoom != null && shown > 0 && Math.abs(zoom - shown) > 0.01f) {
            webView.zoomBy(zoom / shown);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getContext()) {

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (listener != null) {
                    // Reports the change in scroll, not the position.
                    listener.scrollControls(t - oldt);
                }
            }
        };
        // The template's script renders the article, so JavaScript must be on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays; only the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Applies the stored zoom now that the page has a scale.
                zoomWebView(null);
            }

            /**
             * Only a zoom of the user's is passed on; the one zoomWebView asked for is not echoed.
             */
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                if (zoom == null || Math.abs(newScale - zoom) > 0.01f) {
                    // Stored before notifying, so a later change to this same scale is not passed
                    // on again.
                    zoom = newScale;
                    if (listener != null) {
                        listener.setArticleScale(article, newScale);
                    }
                }
            }
        });
        // Every occurrence of the token is replaced; with a null base URL, relative links in the
        // template resolve against no site.
        webView.loadDataWithBaseURL(null, htmlTemplate.replace("{{ARTICLE_JSON}}", articleJson), "text/html", "utf-8", null);
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so getWebScrollY returns 0 and zoomWebView only stores the zoom while there is
        // no view.
        webView = null;
    }
}
