package unnamed;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Magazine tiles of a category page, each an IssueHolder of view type 5. setMagazines and
 * addMagazines may be called from any thread: they build a new list and leave it to load, which
 * the generated subclass runs on the main thread, to show it and notify.
 */
public class BaseActivityAdapter extends RecyclerView.Adapter {

    /**
     * The list the RecyclerView sees; only replaced in load.
     */
    private List<Magazine> magazines = new ArrayList<>();
    /**
     * The newest list, shown by the next load.
     */
    private volatile List<Magazine> loadedMagazines = new ArrayList<>();
    private Runnable loadMoreCallback;
    protected Activity activity;

    protected BaseActivityAdapter() {}

    /**
     * The callback runs each time the last tile is bound.
     */
    public BaseActivityAdapter withLoadMoreCallback(Runnable loadMoreCallback) {
        this.loadMoreCallback = loadMoreCallback;
        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every tile uses the same layout, matching the single view type.
        return new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_issue, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding errors are logged and skipped so one bad tile cannot stop the list.
        try {
            ((StoreItemViewHolder) holder).bindItem(magazines.get(position), activity);
        } catch (Exception e) {
            Logger.verboseCaught(e);
        }
        // Runs on every bind of the last position, rebinds included, so the callback must cope
        // with repeated calls.
        if (loadMoreCallback != null && position == getItemCount() - 1) {
            loadMoreCallback.run();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 5;
    }

    @Override
    public int getItemCount() {
        return magazines.size();
    }

    /**
     * A null list empties the page.
     */
    public void setMagazines(List<Magazine> newMagazines) {
        // Copied so later changes to the caller's list do not reach the adapter.
        loadedMagazines = newMagazines == null ? new ArrayList<Magazine>() : new ArrayList<>(newMagazines);
        load();
    }

    public void addMagazines(List<Magazine> moreMagazines) {
        // Null adds nothing and triggers no reload.
        if (moreMagazines == null) {
            return;
        }
        // Built from loadedMagazines, not magazines, so additions not yet shown are kept; a new
        // list, never an in-place append, since magazines may be the same object the RecyclerView
        // reads.
        List<Magazine> all = new ArrayList<>(loadedMagazines);
        all.addAll(moreMagazines);
        loadedMagazines = all;
        load();
    }

    /**
     * Returns null when no magazine has the id.
     */
    public Magazine findMagazine(String magazineId) {
        // Searches the newest list, which may hold magazines not shown yet.
        for (Magazine magazine : loadedMagazines) {
            if (magazine.getId().equals(magazineId)) {
                return magazine;
            }
        }
        return null;
    }

    public void notifyMagazineChanged(String magazineId) {
        redrawMagazine(magazineId);
    }

    public void load() {
        // Must run on the main thread: it swaps the list the RecyclerView reads.
        magazines = loadedMagazines;
        notifyDataSetChanged();
    }

    public void loadItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Looks up the shown position of the magazine and redraws that tile; no match redraws nothing.
     */
    public void redrawMagazine(String magazineId) {
        // Searches the shown list, since positions must match what the RecyclerView has.
        List<Magazine> shown = magazines;
        for (int index = 0; index < shown.size(); index++) {
            if (shown.get(index).getId().equals(magazineId)) {
                loadItem(index);
                return;
            }
        }
    }
}
