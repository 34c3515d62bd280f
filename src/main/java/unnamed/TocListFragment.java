/*
 * TocFragment bound to the fragment_toc layout. The builder puts the issue id in the arguments,
 * and onCreate reads it under this fragment's OnViewChangedNotifier. onViewCreated then triggers
 * onViewChanged, which finds the sticky list and starts loadToc. showToc is routed to the main
 * thread whichever thread delivers the issue, and onDestroyView drops the list so a late result is
 * not shown.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.hifimusik.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.builder.FragmentBuilder;

public final class TocListFragment extends TocFragment implements HasViews, OnViewChangedListener {

    @SuppressWarnings("unused")
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private void setUp(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    /**
     * Create a new builder that can be used to configure creation of a new {@link TocListFragment}.
     */
    public static TocFragmentBuilder newBuilder() {
        return new TocFragmentBuilder();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        if (args.containsKey("mIssueId")) {
            // Only the issue id is read; without the key, issueId stays null and that null goes to
            // the cache request.
            issueId = args.getString("mIssueId");
        }
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the span from onCreateView to onDestroyView, so onViewChanged would
        // then get a null tocList.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    protected void showToc(final Issue issue) {
        // On the main thread the list is filled at once; from any other thread the call is posted
        // with zero delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showToc(issue);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    TocListFragment.super.showToc(issue);
                }
            }, 0L);
        }
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // tocList is assigned before loadToc, so an issue delivered at once can already reach the
        // list.
        tocList = finder.internalFindViewById(R.id.sticky_list);
        loadToc();
    }

    /**
     * Builder for the {@link TocListFragment}.
     */
    public static class TocFragmentBuilder
            extends FragmentBuilder<TocFragmentBuilder, TocFragment> {

        @Override
        public TocFragment build() {
            // Declared as TocFragment, but built as TocListFragment with the builder's arguments.
            TocListFragment fragment = new TocListFragment();
            fragment.setArguments(args);
            return fragment;
        }


        public TocFragmentBuilder issueId(String issueId) {
            // Same key that readArguments checks.
            args.putString("mIssueId", issueId);
            return this;
        }

    }

    private View rootView;

    /**
     * The injector swap brackets setUp and super.onCreate; the previous OnViewChangedNotifier is always restored
     * afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        TocListFragment.this.setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Inflated unattached; the fragment manager adds the view to the container.
            rootView = inflater.inflate(R.layout.fragment_toc, container, false);

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;

        // After this, a showToc that arrives late finds tocList null and skips setting the
        // adapter.
        tocList = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is set by now, so the lookups in onViewChanged see the new view.
        injector.notifyViewChanged(this);
    }

}
