/*
 * Reader fragment for one issue, with the issue id and start page taken from builder arguments.
 * onCreate runs setUp under its own OnViewChangedNotifier: setUp registers the fragment, reads the
 * arguments, restores the saved page index and the bar, search and start-page flags, then calls
 * loadIssue. Once the view exists, onViewCreated fires onViewChanged, which looks up the reader's
 * views, wires the close and search buttons and calls setupReader. Several base methods are
 * rerouted: UI updates run on the main thread, and setHotspots always runs as a background task.
 * onDestroyView clears every view reference that onViewChanged set.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.wl.hifimusik.R;

import java.util.List;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.builder.FragmentBuilder;

public final class ReaderFragment extends BaseReaderFragment implements HasViews, OnViewChangedListener {

    /**
     * Owned by this fragment; listeners registered while it is the current notifier are called
     * back when onViewCreated calls notifyViewChanged.
     */
    @SuppressWarnings("unused")
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();



    private void setUp(Bundle savedInstanceState) {
        // Binds this fragment through OnViewChangedNotifier before arguments and saved state are read, so any
        // injected members are set when setUp runs.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        restoreState(savedInstanceState);
        // Called last so it sees the issue id from the arguments and any restored page index.
        loadIssue();
    }

    private void restoreState(Bundle savedInstanceState) {
        // Null on a first creation, which leaves the fields at their defaults.
        if (savedInstanceState == null) {
            return;
        }
        // Each key here must match the one written in onSaveInstanceState, or the value comes back
        // as null or false.
        pageIndex = savedInstanceState.getParcelable("mIndex");
        barsVisible = savedInstanceState.getBoolean("mIsBarsVisible");
        searchVisible = savedInstanceState.getBoolean("mSearchBarIsVisible");
        startPageShown = savedInstanceState.getBoolean("mAdHasShown");
    }


    /**
     * Create a new builder that can be used to configure creation of a new {@link ReaderFragment}.
     */
    public static ReaderFragmentBuilder newBuilder() {
        return new ReaderFragmentBuilder();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        // The containsKey checks leave a field unchanged when the builder never put its key.
        if (args.containsKey("mIssueId")) {
            issueId = args.getString("mIssueId");
        }
        if (args.containsKey("mStartIndex")) {
            startPage = args.getInt("mStartIndex");
        }
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so every lookup in
        // onViewChanged would then yield null.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Any lookup may be null when the id is absent from the inflated layout; only the close
        // and search buttons are checked before use here.
        viewPager = finder.internalFindViewById(R.id.view_pager);
        searchButton = finder.internalFindViewById(R.id.search_button);
        topBar = finder.internalFindViewById(R.id.topbar);
        searchContainer = finder.internalFindViewById(R.id.searchbar);
        bottomBar = finder.internalFindViewById(R.id.bottombar);
        pageSeekBar = finder.internalFindViewById(R.id.slider);
        loadingBar = finder.internalFindViewById(R.id.progress_bar);
        tocStub = finder.internalFindViewById(R.id.stub_toc_button);
        hotspotStub = finder.internalFindViewById(R.id.stub_hotspot_button);
        shareStub = finder.internalFindViewById(R.id.stub_share_button);
        toggleStub = finder.internalFindViewById(R.id.stub_toggle_button);
        portraitSliderStub = finder.internalFindViewById(R.id.stub_preview_portrait);
        landscapeSliderStub = finder.internalFindViewById(R.id.stub_preview_landscape);
        searchField = finder.internalFindViewById(R.id.search_text_field);

        // The close button is not kept in a field; it only gets a listener that calls goBack.
        View closeButton = finder.internalFindViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSearch();
                }
            });
        }
        // Runs after every view field above has been assigned.
        setupReader();
    }

    @Override
    public void showSearchInMagazine(final SearchInMagazineModel model) {
        // Calls straight through on the main thread; any other thread posts the call through
        // UiThreadExecutor with zero delay, so it runs later, not before this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSearchInMagazine(model);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    ReaderFragment.super.showSearchInMagazine(model);
                }
            }, 0L);
        }
    }

    /**
     * The base call always runs as a BackgroundExecutor task, and any Throwable from it goes to the default
     * uncaught-exception handler instead of being swallowed inside the task.
     */
    @Override
    protected void setHotspots(final List<Hotspot> hotspots) {
        // The task is queued with zero delay on BackgroundExecutor instead of running on the
        // calling thread.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ReaderFragment.super.setHotspots(hotspots);
                } catch (Throwable throwable) {
                    final Thread.UncaughtExceptionHandler exceptionHandler
                            = Thread.getDefaultUncaughtExceptionHandler();
                    final Thread thread = Thread.currentThread();
                    exceptionHandler.uncaughtException(thread, throwable);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    @Override
    protected void setBarsVisible(final boolean visible, final boolean animate) {

        // Unlike the methods that test for the main thread, this always posts, so the bars change
        // only after this call returns, even when it is made on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ReaderFragment.super.setBarsVisible(visible, animate);
            }
        }, 0L);
    }

    @Override
    public void setSearchVisible(final boolean isVisible, final boolean animated,
            final Runnable onComplete) {
        // Also always posted, so onComplete cannot run before this method returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ReaderFragment.super.setSearchVisible(isVisible, animated, onComplete);
            }
        }, 0L);
    }

    @Override
    protected void showSliderPreview() {
        // A main-thread caller gets the base method synchronously; any other thread has it
        // deferred to the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSliderPreview();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    ReaderFragment.super.showSliderPreview();
                }
            }, 0L);
        }
    }

    @Override
    protected void hideSliderPreview() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideSliderPreview();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    ReaderFragment.super.hideSliderPreview();
                }
            }, 0L);
        }
    }

    @Override
    protected void updateProgressBar() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateProgressBar();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    ReaderFragment.super.updateProgressBar();
                }
            }, 0L);
        }
    }

    @Override
    protected void showDynamicButton() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDynamicButton();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    ReaderFragment.super.showDynamicButton();
                }
            }, 0L);
        }
    }

    /**
     * Builder for the {@link ReaderFragment}.
     */
    public static class ReaderFragmentBuilder
            extends FragmentBuilder<ReaderFragmentBuilder, BaseReaderFragment> {

        @Override
        public BaseReaderFragment build() {
            // The declared return type is the base class, but the instance is always a
            // ReaderFragment that carries the builder's argument Bundle.
            ReaderFragment fragment = new ReaderFragment();
            fragment.setArguments(args);
            return fragment;
        }


        public ReaderFragmentBuilder startIndex(int startIndex) {
            // These keys must match the ones readArguments looks for.
            args.putInt("mStartIndex", startIndex);
            return this;
        }

        public ReaderFragmentBuilder issueId(String issueId) {
            args.putString("mIssueId", issueId);
            return this;
        }

    }

    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches only this
     * view.
     */
    private View rootView;

    /**
     * The OnViewChangedNotifier swap brackets setUp and super.onCreate so injection during creation uses this
     * fragment's injector; the previous one is always put back afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        ReaderFragment.this.setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the base class is used if there is one; otherwise fragment_reader is
        // inflated unattached, because the fragment manager adds it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_reader, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the base teardown so the fragment keeps no views from the destroyed
        // hierarchy.
        rootView = null;
        viewPager = null;
        searchButton = null;
        topBar = null;
        searchContainer = null;
        bottomBar = null;
        pageSeekBar = null;
        loadingBar = null;
        tocStub = null;
        hotspotStub = null;
        shareStub = null;
        toggleStub = null;
        portraitSliderStub = null;
        landscapeSliderStub = null;
        searchField = null;
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page index is saved as a Parcelable under the same key that restoreState reads back.
        outState.putParcelable("mIndex", pageIndex);
        outState.putBoolean("mIsBarsVisible", barsVisible);
        outState.putBoolean("mSearchBarIsVisible", searchVisible);
        outState.putBoolean("mAdHasShown", startPageShown);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has stored rootView, so the lookups in onViewChanged resolve
        // against the new view.
        injector.notifyViewChanged(this);
    }

}
