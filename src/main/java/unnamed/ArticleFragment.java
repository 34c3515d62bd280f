/*
 * Carries an ArticleReaderFragment's article JSON and HTML template in the fragment's arguments
 * Bundle, which Android keeps when it recreates the fragment. onCreate hands both values to
 * setContent before the base class creates itself.
 */
package unnamed;

import android.os.Bundle;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Reads the article JSON and the HTML template of ArticleReaderFragment from its arguments.
 */
public final class ArticleFragment extends ArticleReaderFragment {

    public static ArticleFragment.Builder newBuilder() {
        return new ArticleFragment.Builder();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            setContent(args.getString("articleJson"), args.getString("htmlTemplate"));
        }
    }

    public static class Builder extends FragmentBuilder<Builder, ArticleReaderFragment> {

        public Builder content(String articleJson, String htmlTemplate) {
            args.putString("articleJson", articleJson);
            args.putString("htmlTemplate", htmlTemplate);
            return this;
        }

        @Override
        public ArticleReaderFragment build() {
            // Returns the concrete subclass so that its onCreate reads the keys content stored.
            ArticleFragment frag = new ArticleFragment();
            frag.setArguments(args);
            return frag;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate, so the article is already parsed when
        // getArticle or onCreateView needs it; without arguments nothing is set.
        readArguments();
        super.onCreate(savedInstanceState);
    }
}
