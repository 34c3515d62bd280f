/*
 * Carries an ArticleGalleryBaseFragment's issue and article ids in the fragment's arguments
 * Bundle, which Android keeps when it recreates the fragment. onCreate hands the ids to the base
 * class before it creates itself.
 */
package unnamed;

import android.os.Bundle;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Reads the issue and article ids of ArticleGalleryBaseFragment from its arguments.
 */
public final class ArticleGalleryFragment extends ArticleGalleryBaseFragment {

    public static Builder builder() {
        return new Builder();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            setIssueAndArticle(args.getString("issueId"), args.getString("articleId"));
        }
    }

    public static class Builder extends FragmentBuilder<Builder, ArticleGalleryBaseFragment> {

        /**
         * These keys must match the ones readArguments reads, issueId and articleId.
         */
        public Builder setIssueAndArticle(String _issueId, String articleId) {
            args.putString("issueId", _issueId);
            args.putString("articleId", articleId);
            return this;
        }

        @Override
        public ArticleGalleryBaseFragment build() {
            ArticleGalleryFragment frag = new ArticleGalleryFragment();
            frag.setArguments(args);
            return frag;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ids are read before super.onCreate, so they are in place when onCreateView looks up
        // the issue; with no arguments the article id stays null and the pager is empty.
        readArguments();
        super.onCreate(savedInstanceState);
    }
}
