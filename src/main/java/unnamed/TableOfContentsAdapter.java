package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The issue's text-mode articles under sticky category headers: categories by their order, the
 * articles of each in the order of its article ids; articles in no category are left out. context
 * must be set before the first view is made.
 */
public class TableOfContentsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    protected Context context;

    private final List<XFormArticle> articles = new ArrayList<>();
    // The category of the article at the same index.
    private final List<XFormCategory> categories = new ArrayList<>();

    public TableOfContentsAdapter setIssue(Issue issue) {
        articles.clear();
        // Cleared even for a null issue, which leaves the list empty.
        categories.clear();
        if (issue != null && issue.getXFormCategories() != null) {
            List<XFormCategory> sorted = new ArrayList<>(issue.getXFormCategories());
            // A copy is sorted, so the issue's own list keeps its order.
            Collections.sort(sorted);
            for (XFormCategory category : sorted) {
                // An id naming no article is skipped. An article listed in two categories appears
                // under each.
                for (String id : category.getTextmodeArticleIds()) {
                    XFormArticle article = issue.getXFormArticle(id);
                    if (article != null) {
                        articles.add(article);
                        // Both lists always grow together, so they keep the same length and index
                        // alignment.
                        categories.add(category);
                    }
                }
            }
        }
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public XFormArticle getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setIssue changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflated row must be a TextView, which the root of simple_list_item_1 is.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(articles.get(position).getTitle());
        return view;
    }

    /**
     * Headers are opaque, so the rows scrolling under a sticky header do not show through.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setBackgroundColor(Color.LTGRAY);
        view.setText(categories.get(position).getName());
        return view;
    }

    /**
     * The index of the category's first row: the rows of a category are contiguous.
     */
    @Override
    public long getHeaderId(int position) {
        // For example, categories A, A, B give header ids 0, 0, 2. indexOf uses equals, so two
        // categories that are equal share the first one's header.
        return categories.indexOf(categories.get(position));
    }
}
