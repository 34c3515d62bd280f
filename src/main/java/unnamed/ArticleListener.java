package unnamed;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

/**
 * What an article page tells its player: how far it scrolled, and its new zoom for the other
 * articles to follow.
 */
public interface ArticleListener {

    /**
     * dY is the new scroll top minus the old: positive scrolling down, negative scrolling back up.
     */
    void scrollControls(int dY);

    void setArticleScale(XFormArticle article, float scale);
}
