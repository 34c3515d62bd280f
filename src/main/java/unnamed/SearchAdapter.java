/*
 * Lists SearchMagazine items in a RecyclerView, each bound into a MagazineViewHolder inflated from
 * the search item layout. The adapter keeps the list it is handed in setItems rather than a copy,
 * and a null list counts as empty, so getItemCount gives 0 and the id lookups return null or do
 * nothing. Id lookups compare getId with equals and stop at the first match.
 */
package unnamed;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.wl.hifimusik.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter {

    private List<SearchMagazine> items;
    protected Activity activity;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is passed on but not used to pick a layout, so every row gets the same
        // holder.
        return createHolder(parent, viewType);
    }

    public MagazineViewHolder createHolder(ViewGroup parent, int viewType) {
        return new MagazineViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_search_item_new, parent, false));
    }

    /**
     * Returning early when the list is already null avoids a full refresh that would change
     * nothing.
     */
    public void clearItems() {
        if (this.items == null) {
            return;
        }
        this.items = null;
        notifyDataChangedSafely();
    }

    /**
     * The notify helpers are protected, so a subclass can change how refreshes reach the
     * RecyclerView.
     */
    protected void notifyDataChangedSafely() {
        notifyDataSetChanged();
    }

    protected void notifyItemChangedSafely(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MagazineViewHolder) holder, position);
    }

    public void bindHolder(MagazineViewHolder holder, int position) {
        holder.bindMagazine(this.items.get(position), this.activity);
    }

    /**
     * Only the first item with the id is refreshed, and an unknown id refreshes nothing.
     */
    public void notifyItemChangedById(String magazineId) {
        if (this.items == null) {
            return;
        }
        for (int index = 0; index < this.items.size(); index++) {
            if (this.items.get(index).getId().equals(magazineId)) {
                notifyItemChangedSafely(index);
                return;
            }
        }
    }

    public void setItems(List<SearchMagazine> items) {
        this.items = items;
        notifyDataChangedSafely();
    }

    public SearchMagazine findMagazineById(String magazineId) {
        if (this.items == null) {
            return null;
        }

        for (SearchMagazine magazine : items) {
            if (magazine.getId().equals(magazineId)) {
                return magazine;
            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }
}
