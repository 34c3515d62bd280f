/*
 * loadResults replaces the list in place: article hits, each flagged with setArticle(true), then
 * page hits, then a full redraw. Each bound row shows its hit's title. Subclasses implement
 * onClick, which receives the row view.
 */
package unnamed;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * In-magazine search hits, the article hits first and then the page hits; each row is tagged with
 * its SearchInMagazineResult and clicks go to onClick.
 */
public abstract class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private final Context context;
    /**
     * Owned by the adapter and only cleared and refilled, never replaced.
     */
    private final List<SearchInMagazineResult> results = new ArrayList<>();

    public SearchResultsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Earlier hits are cleared first, so a null model, or null lists, leaves the adapter empty.
     * The article flag is set on the model's own result objects.
     */
    public void loadResults(Issue issue, SearchInMagazineModel model) {
        results.clear();
        if (model != null && model.getTextModeArticles() != null) {
            for (SearchInMagazineResult result : model.getTextModeArticles()) {
                result.setArticle(true);
                results.add(result);
            }
        }
        if (model != null && model.getPages() != null) {
            results.addAll(model.getPages());
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the adapter becomes
        // each new row's click listener once, at creation.
        View view = LayoutInflater.from(context).inflate(R.layout.holder_search_result, parent, false);
        view.setOnClickListener(this);
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchInMagazineResult result = results.get(position);
        // The tag is reset on every bind, so a recycled row gives onClick the hit it currently
        // shows.
        holder.itemView.setTag(result);
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(result.getTitle());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}
