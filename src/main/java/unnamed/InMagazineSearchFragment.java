/*
 * Adds layout inflation, argument reading and view lookup to SearchResultsFragment for the
 * in-magazine search screen. onCreate installs this instance's notifier while initialize and the
 * superclass onCreate run, so this fragment registers on it. onViewCreated notifies it, which
 * binds the results list and the close area and then loads the issue. bindIssue is routed to the
 * main thread whichever thread calls it.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.wl.hifimusik.R;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.builder.FragmentBuilder;

public final class InMagazineSearchFragment extends SearchResultsFragment implements HasViews, OnViewChangedListener
{
    /**
     * Root returned by onCreateView. internalFindViewById returns null while it is null.
     */
    private View rootView;
    /**
     * Per-instance notifier that onCreate makes current, so initialize registers this fragment on
     * it.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private void initialize(final Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Stores the model as a Parcelable and the id as a string under the keys that readArguments
     * reads. build returns an InMagazineSearchFragment.
     */
    public static class Builder extends FragmentBuilder<Builder, SearchResultsFragment>
    {
        public Builder setSearchModel(SearchInMagazineModel model)
        {
            args.putParcelable("mSearchData", model);
            return this;
        }

        public Builder setIssueId(String issueId)
        {
            args.putString("mIssueId", issueId);
            return this;
        }

        @Override
        public SearchResultsFragment build()
        {
            InMagazineSearchFragment frag = new InMagazineSearchFragment();
            frag.setArguments(args);
            return frag;
        }
    }

    /**
     * A missing key leaves its field unchanged.
     */
    private void readArguments()
    {
        final Bundle arguments = getArguments();

        if (arguments != null)
        {
            if (arguments.containsKey("mSearchData"))
            {
                searchModel = arguments.getParcelable("mSearchData");
            }
            if (arguments.containsKey("mIssueId"))
            {
                issueId = arguments.getString("mIssueId");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return rootView == null ? null : rootView.findViewById(id);
    }

    /**
     * The adapter and RecyclerView may only be touched on the main thread. Calls from other
     * threads are handed to UiThreadExecutor with a zero delay.
     */
    @Override
    protected void bindIssue(final Issue issue)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.bindIssue(issue);
        }
        else
        {
            // The task is posted with zero delay, so the binding happens on the main thread after
            // this call returns.
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run()
                {
                    InMagazineSearchFragment.super.bindIssue(issue);
                }
            }, 0);
        }
    }

    @Override
    public void onViewChanged(HasViews finder)
    {
        // resultsView must be bound before loadIssue, which sets its layout manager.
        resultsView = finder.internalFindViewById(R.id.recycler_view);
        View closeArea = finder.internalFindViewById(R.id.close_area);
        if (closeArea != null)
        {
            closeArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closing reports a null article id to the host.
                    closeArticle();
                }
            });
        }
        loadIssue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The previous notifier is put back after super.onCreate so later registrations go to it
        // again.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            // A view from the superclass wins; otherwise fragment_in_magazine_search is inflated
            // unattached.
            rootView = inflater.inflate(R.layout.fragment_in_magazine_search, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        rootView = null;
        // The superclass keeps its adapter and attaches it again on the next bind.
        resultsView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and loads the issue.
        injector.notifyViewChanged(this);
    }
}
