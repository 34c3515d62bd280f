/*
 * Adds layout inflation, argument reading and view lookup to ArticlePlayerFragment. onCreate
 * installs this instance's own notifier only while initialize and the superclass onCreate run, so
 * this fragment registers on that notifier and no other. The issue and article ids are read before
 * super.onCreate because the superclass looks up the issue by the ids that setIssueAndArticle
 * stores. Once the view exists, onViewChanged fills every view field and then calls setUpViews.
 * onDestroyView clears those fields again.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.hifimusik.R;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Binds views and arguments for ArticlePlayerFragment. Views are resolved through OnViewChangedNotifier
 * once onViewCreated runs, and state is saved and restored under the "m..." keys.
 */
public final class ArticlePagerFragment extends ArticlePlayerFragment implements HasViews, OnViewChangedListener
{
    /**
     * Root returned by onCreateView. internalFindViewById searches only under it, so lookups
     * return null before onCreateView and after onDestroyView.
     */
    private View rootView;
    /**
     * Per-instance notifier. registerOnViewChangedListener in initialize attaches this fragment to
     * whichever notifier is current, which is why onCreate swaps this one in first.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * Order matters: readArguments runs before restoreState, so a saved currentArticleId overrides
     * the one from the arguments and a recreated fragment reopens the last viewed article.
     */
    private void initialize(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        // On a first creation the fields keep their argument values and defaults.
        if (savedInstanceState == null)
        {
            return;
        }

        startPosition = savedInstanceState.getInt("mStartPosition");
        currentArticleId = savedInstanceState.getString("mCurrentArticleId");
        showingPlayerBar = savedInstanceState.getBoolean("mShowingPlayerBar");
        currentArticle = savedInstanceState.getParcelable("mCurrentArticle");
    }

    public static ArticlePagerFragment.Builder newBuilder()
    {
        return new ArticlePagerFragment.Builder();
    }

    private void readArguments()
    {
        Bundle args = getArguments();
        if (args != null)
        {
            // A missing key passes null. The superclass onCreate then finds no issue or builds no
            // article list.
            setIssueAndArticle(args.containsKey("issueId") ? args.getString("issueId") : null, args.containsKey("articleId") ? args.getString("articleId") : null);
        }
    }

    /**
     * Puts both ids into the arguments Bundle. build creates an ArticlePagerFragment, not the
     * plain superclass, so the layout and view binding here apply.
     */
    public static class Builder extends FragmentBuilder<Builder, ArticlePlayerFragment>
    {
        public Builder setIssueAndArticle(String _issueId, String articleId)
        {
            args.putString("issueId", _issueId);
            args.putString("articleId", articleId);
            return this;
        }

        @Override
        public ArticlePlayerFragment build()
        {
            ArticlePagerFragment frag = new ArticlePagerFragment();
            frag.setArguments(args);
            return frag;
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder)
    {
        // setUpViews, called last, dereferences most of these fields, so every lookup must finish
        // before it runs.
        pager = finder.internalFindViewById(R.id.article_pages);
        toolbar = finder.internalFindViewById(R.id.toolbar);
        title = finder.internalFindViewById(R.id.title);
        shareButton = finder.internalFindViewById(R.id.share_button);
        ttsButton = finder.internalFindViewById(R.id.tts_button);
        playerBackButton = finder.internalFindViewById(R.id.player_back_button);
        playerPlayButton = finder.internalFindViewById(R.id.player_play_button);
        playerPauseButton = finder.internalFindViewById(R.id.player_pause_button);
        playerStopButton = finder.internalFindViewById(R.id.player_stop_button);
        playerSkipButton = finder.internalFindViewById(R.id.player_skip_button);
        playerBar = finder.internalFindViewById(R.id.player_bar);
        seekBar = finder.internalFindViewById(R.id.seekbar);
        currentTimeView = finder.internalFindViewById(R.id.textview_current_time);
        maxTimeView = finder.internalFindViewById(R.id.textview_max_time);
        this.setUpViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier returns the notifier that was current, and it is put back after
        // super.onCreate so later registrations elsewhere go to it again.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view from the superclass wins; otherwise fragment_article_pager is inflated without
        // attaching it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_article_pager, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cleared after super.onDestroyView so no views are held while the fragment outlives its
        // view, for example on the back stack. onViewChanged repopulates them for the next view.
        rootView = null;
        pager = null;
        toolbar = null;
        title = null;
        shareButton = null;
        ttsButton = null;
        playerBackButton = null;
        playerPlayButton = null;
        playerPauseButton = null;
        playerStopButton = null;
        playerSkipButton = null;
        playerBar = null;
        seekBar = null;
        currentTimeView = null;
        maxTimeView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match those read in restoreState; changing one side alone loses the
        // value on recreation.
        outState.putInt("mStartPosition", startPosition);
        outState.putString("mCurrentArticleId", currentArticleId);
        outState.putBoolean("mShowingPlayerBar", showingPlayerBar);
        outState.putParcelable("mCurrentArticle", currentArticle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass so the view is complete. The notification calls onViewChanged
        // on this fragment, which binds the views and runs setUpViews.
        injector.notifyViewChanged(this);
    }
}
