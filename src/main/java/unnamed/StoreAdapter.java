/*
 * Flattens a StoreObject into one ordered list of rows and maps each row's class to a view type
 * and a holder. setStore and setColumns save their input and call rebuildRows, which publishes the
 * new list and then runs a callback that notifies the RecyclerView. Binding passes the row and the
 * activity to the holder's bindItem. The singleCategory flag set during a rebuild decides whether
 * appendMagazines accepts magazines and which category view type is used.
 */
package unnamed;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Panel;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; each element's class picks its view type. Null until the first clear
     * or rebuild, which getItemCount handles.
     */
    private ArrayList<Object> rows;
    private StoreObject store;
    private Runnable onLoadedListener;
    /**
     * Magazines per grid row; with several categories it limits how many magazines each one shows.
     */
    private int columns;
    private boolean singleCategory = false;
    /**
     * Passed to every bindItem; subclasses set it from their Context.
     */
    protected Activity activity;

    protected StoreAdapter() {}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Types 3 and 4 both build a CategoryHolder and differ only in whether its "more" button
     * shows. Any other type, including -1 from getItemViewType, gets an EmptyHolder over a bare
     * View.
     */
    public StoreItemViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new BannerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_banner, parent, false));
            case 1:
                return new LabelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_label, parent, false));
            case 2:
                return new StoreButtonsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_button_container, parent, false));
            case 3:
                return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category, parent, false), true);
            case 4:
                return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category, parent, false), false);
            case 5:
                return new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_issue, parent, false));
            case 6:
                return new PanelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_panel, parent, false));
            default:
                return new EmptyHolder(new View(parent.getContext()));
        }
    }

    /**
     * Leaves an empty list rather than null and notifies at once.
     */
    public void clear() {
        this.store = null;
        this.rows = new ArrayList<>();
        notifyDataChanged();
    }

    /**
     * Example: 7 magazines, 3 columns and 2 rows per category give min(7, 6) = 6 magazine rows.
     */
    private int countVisible(Category category, int rowsPerCategory) {
        return Math.min(category.getMagazines().size(), this.columns * rowsPerCategory);
    }

    /**
     * Compares with columns alone: 4 magazines with 3 columns show the button, 3 do not.
     */
    private boolean hasMore(Category category) {
        return category.getMagazines().size() > this.columns;
    }

    public StoreAdapter setOnLoadedListener(Runnable onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
        return this;
    }

    /**
     * Rebuilds from the current store; with no store the rows become empty and no notification is
     * sent.
     */
    public void setColumns(int newColumns) {
        this.columns = newColumns;
        rebuildRows(new Runnable() {
            @Override
            public void run() {
                StoreAdapter.this.notifyDataChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StoreItemViewHolder) holder, position);
    }

    /**
     * A holder's exception is logged and the bind continues, so one bad row doesn't stop the list.
     */
    public void bindHolder(StoreItemViewHolder holder, int position) {
        try {
            holder.bindItem(this.rows.get(position), this.activity);
        } catch (Exception e) {
            Logger.verboseCaught(e);
        }
        // The listener runs each time the last row is bound, not just once.
        if (this.onLoadedListener != null && position == getItemCount() - 1) {
            this.onLoadedListener.run();
        }
    }

    public void setStore(StoreObject store) {
        setStore(store, null);
    }

    /**
     * A null columns keeps the current count. A null store keeps the current rows and
     * sends no notification.
     */
    public void setStore(StoreObject store, Integer columns) {
        if (columns != null) {
            this.columns = columns;
        }
        if (store == null) {
            return;
        }
        this.store = store;
        rebuildRows(new Runnable() {
            @Override
            public void run() {
                StoreAdapter.this.notifyDataChanged();
            }
        });
    }

    public void appendMagazines(List<Magazine> magazines) {
        // Accepted only for a single category, whose rows list every magazine; a null list adds
        // nothing.
        if (magazines == null || !this.singleCategory) {
            return;
        }
        // New magazines go after the existing rows, which in single-category mode end with that
        // category's magazines.
        rows.addAll(magazines);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    protected void rebuildRows(Runnable callback) {
        // The rows are built in a list of their own and published in one step. A null store
        // leaves an empty list and the callback is not run.
        ArrayList<Object> rows = new ArrayList<>();
        if (this.store == null) {
            this.rows = rows;
            return;
        }
        int rowsPerCategory;
        List<Panel> panels = this.store.getPanels();
        // Row order is panels, then headers, then buttons, then categories.
        if (!(panels == null || panels.isEmpty())) {
            rows.addAll(panels);
        }
        Headers header = this.store.getHeaders();
        if (header != null) {
            rows.add(header);
        }
        if (this.store.hasButtons()) {
            rows.add(this.store.getButtons());
        }
        List<Category> categories = this.store.getNonEmptyCategories();
        if (!(categories == null || categories.isEmpty())) {
            // A single category lists all its magazines with no row limit, so appendMagazines can
            // extend it at the end.
            if (categories.size() == 1) {
                this.singleCategory = true;
                Category category = categories.get(0);
                rows.add(category);
                for (Magazine magazine : category.getMagazines()) {
                    rows.add(magazine);
                }
            } else {
                this.singleCategory = false;
                rowsPerCategory = SettingsManager.getInstance().getSettings(true).getRowsPerStoreCategory();
                // A zero or negative setting is treated as 1 row per category.
                if (rowsPerCategory <= 0) {
                    rowsPerCategory = 1;
                }
                for (Category category : categories) {
                    rows.add(category);
                    int visibleCount = countVisible(category, rowsPerCategory);
                    for (int index = 0; index < visibleCount; index++) {
                        rows.add(category.getMagazines().get(index));
                    }
                }
            }
        }
        this.rows = rows;
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public int getItemCount() {
        // Null before the first clear or rebuild.
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end, or a failed read, maps to -1 and so to an EmptyHolder.
        if (position >= this.rows.size()) {
            return -1;
        }
        Object object;
        try {
            object = this.rows.get(position);
        } catch (Exception e) {
            return -1;
        }

        if (object instanceof Panel) {
            return 6;
        }

        if (object instanceof Headers) {
            return 0;
        }

        if (object instanceof String) {
            return 1;
        }

        if (object instanceof Buttons) {
            return 2;
        }

        if (object instanceof Category) {
            // Only in multi-category mode does a category with more magazines than columns get
            // type 3 with its "more" button; a single category always gets 4.
            if (hasMore((Category) object) && !this.singleCategory) {
                return 3;
            }
            return 4;
        }

        if (object instanceof Magazine) {
            return 5;
        }

        return -1;
    }
}
