/*
 * Shows one store category's magazines in a swipe-to-refresh grid and pages in more from the
 * server as the list scrolls. A subclass binds the views and sets categoryId, calls loadCategory
 * to take the title, page URLs and magazines from the cached category, then calls setupViews.
 * updateSpanCount creates the layout manager and adapter once and wires the adapter's load-more
 * hook to loadNextPage. firstUrl and nextUrl are shared by paging, pull-to-refresh and saved
 * state, and events from the store, purchase and settings managers redraw the list until
 * onDestroyView unregisters it.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    protected String categoryId;

    protected RecyclerView recyclerView;
    protected TextView titleView;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Taken from the cached category only when nothing was restored first; it seeds a newly
     * created adapter, and later pages go into the adapter, not into this array.
     */
    protected Magazine[] magazines;
    protected String categoryTitle;
    protected String firstUrl;
    /**
     * URL of the next page; null or empty means there is no further page, or that a request for it
     * is still in flight.
     */
    protected String nextUrl;

    private GridLayoutManager layoutManager;
    private BaseActivityAdapter adapter;

    /**
     * Fetches the page at nextUrl and appends its magazines to the adapter; does nothing when
     * nextUrl is null or empty. Clearing nextUrl before the request stops repeated load-more calls
     * from fetching the same page twice. The response then sets both URLs, so the next call
     * follows the server's next link.
     */
    private void loadNextPage() {
        final String url = nextUrl;
        if (url != null && url.length() != 0) {
            nextUrl = null;
            showRefreshing();
            ApiCalls.fetchCategory(url, new ResultCallback<ApiResponse<Category>>() {
                @Override
                public void onResult(ApiResponse<Category> response) {
                    Category category;
                    if (response.isSuccessful() && (category = response.getResponse()) != null) {
                        categoryTitle = category.getName();
                        firstUrl = category.getFirstUrl();
                        nextUrl = category.getNextUrl();
                        adapter.addMagazines(category.getMagazines());
                    } else {
                        // restore the page url so it can be requested again
                        nextUrl = url;
                    }
                    hideRefreshing();
                }
            });
        }
    }

    /**
     * Copies the cached category's name and page URLs, and copies its magazine list only when
     * magazines is still null. The store and purchase observers are registered only when the host
     * is a BaseActivity, while the settings observer is registered in every case.
     */
    protected void loadCategory() {
        if (getActivity() instanceof BaseActivity) {
            StoreFetchManager storeFetchManager = StoreFetchManager.getInstance();
            Category category = storeFetchManager.getCategory(categoryId);

            categoryTitle = category.getName();
            firstUrl = category.getFirstUrl();
            nextUrl = category.getNextUrl();
            if (magazines == null) {
                List<Magazine> magazineList = category.getMagazines();
                magazines = magazineList.toArray(new Magazine[magazineList.size()]);
            }
            StoreFetchManager.getInstance().addObserver(this);
            PurchaseManager.getInstance().addObserver(this);
        }
        SettingsManager.getInstance().addObserver(this);
    }


    /**
     * titleView, refreshLayout and recyclerView must already be bound; updateSpanCount here also
     * creates the grid layout manager and adapter on first use.
     */
    protected void setupViews() {
        titleView.setText(categoryTitle);

        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
        refreshLayout.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);
        refreshLayout.setOnRefreshListener(this);

        updateSpanCount();

        recyclerView.setHasFixedSize(true);
    }

    /**
     * Grid column count for the activity's screen; the main screen's store list uses it too.
     */
    public static int getSpanCount(Activity activity) {
        int spanCount = 2;
        if (StringUtils.isTablet(activity)) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            float width = displaymetrics.widthPixels;
            float height = displaymetrics.heightPixels;

            // Short side over long side, so the value is the same in either orientation. Example:
            // 1920x1200 gives 0.625, so 3 columns upright and 5 in landscape; 2048x1536 gives
            // 0.75, so 4 and 6. Non-tablets get 2.
            float ratio = width < height ? width / height : height / width;
            spanCount = ratio < 0.7f ? 3 : 4;

            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount = ratio < 0.7f ? 5 : 6;
            }
        }
        return spanCount;
    }

    /**
     * Runs from setupViews and on each configuration change. The layout manager and adapter are
     * created only once; later calls just change the column count, so the item decoration and
     * load-more callback are added a single time.
     */
    public void updateSpanCount() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        int spanCount = getSpanCount(activity);

        try {
            if (layoutManager == null) {
                layoutManager = new GridLayoutManager(activity, spanCount);
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(layoutManager);
                }
            } else {
                layoutManager.setSpanCount(spanCount);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (adapter == null) {
            adapter = GalleryAdapter.create(activity).withLoadMoreCallback(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                }
            });

            if (magazines != null) {
                adapter.setMagazines(Arrays.asList(magazines));
            }
            if (recyclerView != null) {
                final int spacing = (int) StringUtils.dpToPx(activity, 8.0f);
                recyclerView.addItemDecoration(new ItemOffsetDecoration(spacing, adapter));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public void showRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    public void hideRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pops the back stack down to and including the entry named with CategoryFragment's simple
     * class name; any exception thrown while popping is ignored.
     */
    protected void goBack() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack(CategoryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
        }
    }

    protected void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount();
    }

    /**
     * Unregisters from all three managers so no events reach a fragment without views; deleting an
     * observer that was never added does nothing on java.util.Observable.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        StoreFetchManager.getInstance().deleteObserver(this);
        SettingsManager.getInstance().deleteObserver(this);
        PurchaseManager.getInstance().deleteObserver(this);
    }

    /**
     * Pull-to-refresh: with no first-page URL it only redraws and stops the spinner. Otherwise it
     * reloads the first page and replaces the adapter's whole list, so paging restarts from that
     * page's next URL. A failed or empty response changes nothing and only stops the spinner.
     */
    @Override
    public void onRefresh() {
        if (TextUtils.isEmpty(firstUrl)) {
            notifyAdapter();
            hideRefreshing();
        } else {
            ApiCalls.fetchCategory(firstUrl, new ResultCallback<ApiResponse<Category>>() {
                @Override
                public void onResult(ApiResponse<Category> response) {
                    if (response.isSuccessful()) {
                        Category category = response.getResponse();
                        if (category != null) {
                            categoryTitle = category.getName();
                            firstUrl = category.getFirstUrl();
                            nextUrl = category.getNextUrl();

                            if (adapter != null) {
                                adapter.setMagazines(category.getMagazines());
                            }
                        }
                    }
                    hideRefreshing();
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // An issue unlock affects one magazine: the adapter's own instance is found by id, marked
        // owned and redrawn alone. Subscription and product unlocks can affect many items, so the
        // whole list is redrawn. Events with no state are ignored.
        if (o instanceof PurchaseEvent) {
            PurchaseEvent purchaseEvent = (PurchaseEvent) o;
            if (purchaseEvent.getState() == null) {
                return;
            }

            switch (purchaseEvent.getState()) {
                case PendingIssueUnlocked:
                case FreeIssueUnlocked:
                case PayedIssueUnlocked:
                case IssueAlreadyUnlocked:
                    if (adapter != null) {
                        Magazine magazine = purchaseEvent.getMagazine();
                        if (magazine == null) {
                            return;
                        }
                        magazine = adapter.findMagazine(magazine.getId());
                        if (magazine != null) {
                            magazine.setOwned(true);
                            adapter.notifyMagazineChanged(magazine.getId());
                        }
                    }
                    break;
                case PayedSubscriptionUnlocked:
                case PendingSubscriptionUnlocked:
                case PendingProductsUnlocked:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        } else if (o instanceof StoreEvent) {
            StoreEvent storeEvent = (StoreEvent) o;

            // Store event types 1 and 4 fall through to a full redraw, type 3 leaves the screen,
            // and any other type is ignored.
            switch (storeEvent.getType()) {
                case 1:
                case 4:
                    break;
                case 3:
                    goBack();
                    return;
                default:
                    return;
            }

            notifyAdapter();
        } else if (o instanceof SettingsEvent) {
            SettingsEvent settingsEvent = (SettingsEvent) o;
            // Settings events of type 2 are ignored; every other type redraws the list.
            if (settingsEvent.getType() == 2) {
                return;
            }

            notifyAdapter();
        }
    }

}
