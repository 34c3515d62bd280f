/*
 * Builds the gallery screen on top of CategoryFragment: it reads the category id argument,
 * restores saved paging state, binds the views of fragment_gallery and hands off to the base class
 * for loading and grid setup. onCreate runs setup with its own OnViewChangedNotifier installed, so
 * onViewCreated later triggers onViewChanged, which looks up the views and calls setupViews.
 * Refresh and redraw calls that arrive off the main thread are posted to it, and onDestroyView
 * drops the views so the base class's null checks skip them. builder() creates instances and
 * stores the category id in their arguments.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.bundle.BundleHelper;

public final class GalleryFragment extends CategoryFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier helper = new OnViewChangedNotifier();
    private View rootView;

    /**
     * Arguments and saved state must be read before loadCategory, which needs categoryId and keeps
     * any magazines already restored.
     */
    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        restoreState(savedInstanceState);
        loadCategory();
    }

    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("category_id")) {
            categoryId = arguments.getString("category_id");
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // These keys must match the ones written in onSaveInstanceState.
        magazines = BundleHelper.getParcelableArray(savedInstanceState, "mMagazineState", Magazine[].class);
        categoryTitle = savedInstanceState.getString("mCategoryTitle");
        firstUrl = savedInstanceState.getString("mFirstUrl");
        nextUrl = savedInstanceState.getString("mNextUrl");
    }

    // Off the main thread, the call is posted to the UI thread.
    @Override
    public void showRefreshing() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showRefreshing();
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Calls the base method explicitly, because calling showRefreshing here would
                // re-enter this override.
                GalleryFragment.super.showRefreshing();
            }
        }, 0L);
    }

    @Override
    public void hideRefreshing() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideRefreshing();
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryFragment.super.hideRefreshing();
            }
        }, 0L);
    }

    @Override
    protected void notifyAdapter() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.notifyAdapter();
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryFragment.super.notifyAdapter();
            }
        }, 0L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the array the adapter was seeded with, together with the title and page URLs, so
        // paging resumes from nextUrl after recreation.
        outState.putParcelableArray("mMagazineState", magazines);
        outState.putString("mCategoryTitle", categoryTitle);
        outState.putString("mFirstUrl", firstUrl);
        outState.putString("mNextUrl", nextUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        helper.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while initialize runs, so
        // registerOnViewChangedListener attaches to helper, then restores the previous notifier.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(helper);

        initialize(savedInstanceState);

        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previousHelper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // When the base class supplies no view, the gallery layout is inflated instead.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;
        // Clears view references so later callbacks and observer events skip view updates instead
        // of touching a destroyed view.
        refreshLayout = null;
        recyclerView = null;
        titleView = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        // Returns null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Runs once per view creation; these fields must be bound before setupViews, which uses
        // them without null checks.
        refreshLayout = viewFinder.internalFindViewById(R.id.swipe_refresh_layout);
        recyclerView = viewFinder.internalFindViewById(R.id.gallery_recycler_view);
        titleView = viewFinder.internalFindViewById(R.id.category_title);
        View view = viewFinder.internalFindViewById(R.id.back_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        setupViews();
    }

    public static class Builder extends FragmentBuilder<Builder, CategoryFragment> {
        /**
         * Returns a GalleryFragment carrying the arguments collected by the builder.
         */
        public CategoryFragment build() {
            GalleryFragment fragment = new GalleryFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public Builder setCategoryId(String categoryId) {
            args.putString("category_id", categoryId);
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

}
