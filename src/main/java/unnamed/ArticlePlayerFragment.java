/*
 * Shows the hotspot-linked articles of one issue in a ViewPager and drives audio of the current
 * article through MediaPlaybackManager. onCreate loads the issue by issueId, builds the filtered
 * article list and start position, registers as playback listener and starts a 500 ms position
 * poll. setUpViews, which needs all view fields bound, wires the controls and attaches the adapter
 * after a delay. Each page selection stops and disconnects playback, then connects again;
 * onConnected plays the current article. Playback callbacks, poll replies and seek results all end
 * in updateCurrentTime and updateMaxTime, which keep the seek bar in seconds and the labels in
 * mm:ss or hh:mm:ss.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.views.ArticleViewPager;
import com.valnomex.wl.hifimusik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.animation.AnimatorListenerAdapter;

public class ArticlePlayerFragment extends Fragment implements ArticleListener, MediaPlaybackManager.PlaybackListener, ViewPager.OnPageChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Static and created with the no-argument Handler constructor, so it posts to the looper of
     * the thread that first loads this class. The poller, the seek replies and the delayed refresh
     * all run through it. Posted callbacks outlive a fragment unless removed, as onDestroy does
     * for the poller.
     */
    private static Handler uiHandler = new Handler();
    protected ArticleViewPager pager;
    protected Toolbar toolbar;
    /**
     * Accumulated scroll delta from scrollControls, kept between 0 and 400.
     */
    private int toolbarOffset = 0;
    protected TextView title;
    protected ImageButton shareButton;
    protected ImageButton ttsButton;
    protected ImageButton playerBackButton;
    protected ImageButton playerPlayButton;
    protected ImageButton playerPauseButton;
    protected ImageButton playerStopButton;
    protected ImageButton playerSkipButton;
    protected LinearLayout playerBar;
    protected SeekBar seekBar;
    protected TextView currentTimeView;
    protected TextView maxTimeView;
    /**
     * Index into the filtered articles list, not into the issue's full article list.
     */
    protected int startPosition;
    protected String currentArticleId;
    /**
     * Changes only when a bar animation ends, so during the 150 ms slide it still holds the old
     * value.
     */
    protected boolean showingPlayerBar;
    protected XFormArticle currentArticle;

    private ArticlePagerAdapter pagerAdapter;
    /**
     * Filtered list that is also handed to pagerAdapter. It stays null when the issue, its
     * articles, its hotspots or currentArticleId is missing.
     */
    private List<XFormArticle> articles;
    private Issue issue;
    private String issueId;

    private boolean controlsVisible = true;
    /**
     * Set while a toolbar slide runs; scrollControls ignores deltas meanwhile.
     */
    private boolean controlsAnimating = false;
    /**
     * True while the user drags the seek bar. The poller then skips its query, so a polled
     * position cannot move the thumb under the finger.
     */
    private boolean userSeeking = false;

    /**
     * Reschedules itself every 500 ms from onCreate until onDestroy removes it. A missing activity
     * or controller skips only that round's query, never the rescheduling.
     */
    private final Runnable positionPoller = new Runnable()
    {
        @Override
        public void run()
        {
            if (userSeeking)
            {
                uiHandler.postDelayed(positionPoller, 500);
                return;
            }

            Activity activity = getHostActivity();
            if (activity != null)
            {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                if (controller != null)
                {
                    // The position comes back through a ResultReceiver, not from getPlaybackState.
                    // Its result is delivered on the main thread through uiHandler.
                    controller.sendCommand("poll_position", null, new ResultReceiver(uiHandler)
                    {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData)
                        {
                            super.onReceiveResult(resultCode, resultData);
                            // A null bundle leaves the display unchanged; a bundle without a
                            // position shows zero.
                            if (resultData != null)
                            {
                                updatePosition(ArticlePlayerFragment.this, resultData.getInt("position", 0));
                            }
                        }
                    });
                }
            }

            uiHandler.postDelayed(positionPoller, 500);
        }
    };

    // Seeks playback to the given position in milliseconds.
    private void seekTo(int positionMs)
    {
        // When the service answers, syncPositionOf rereads the controller's state so the labels
        // show the new position.
        MediaPlaybackManager.getInstance().seekTo(getHostActivity(), positionMs, new ResultReceiver(uiHandler)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                super.onReceiveResult(resultCode, resultData);
                ArticlePlayerFragment.syncPositionOf(ArticlePlayerFragment.this);
            }
        });
    }

    // Updates the current time in the UI.
    private void updateCurrentTime(long milliseconds)
    {
        long secondsTimeSinceStart = 0;
        String currentTimeString;

        if (milliseconds > 0)
        {
            //Calculate seconds from milliseconds
            secondsTimeSinceStart = milliseconds / 1000;
            if (seekBar != null)
            {
                // The seek bar counts seconds, with its max set by updateMaxTime, and a position
                // past that max is shown as zero. Example: max 180 and 200000 ms give 200 s, which
                // resets to 0.
                if (secondsTimeSinceStart > seekBar.getMax())
                {
                    secondsTimeSinceStart = 0;
                }
            }

            //Break down total seconds to hours, minutes and seconds
            long hours = secondsTimeSinceStart / 3600;
            // Example: 3725 s gives hours 1, remainder 125, minutes 2, seconds 5, shown as
            // 01:02:05. 125 s gives hours 0 and shows 02:05.
            long remainder = secondsTimeSinceStart % 3600;
            long minutes = remainder / 60;
            long seconds = remainder % 60;
            if (seekBar != null)
            {
                // Progress and text are written only when they differ from what is shown.
                if (seekBar.getProgress() != secondsTimeSinceStart)
                {
                    seekBar.setProgress((int) secondsTimeSinceStart);
                }
            }

            // A disabled label is left as it is, while the seek bar above still moves.
            if (currentTimeView != null && currentTimeView.isEnabled())
            {
                if (hours != 0)
                {
                    currentTimeString = String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds);
                    if (!currentTimeView.getText().equals(currentTimeString))
                    {
                        currentTimeView.setText(currentTimeString);
                    }
                }
                else
                {
                    currentTimeString = String.format(Locale.UK, "%02d:%02d", minutes, seconds);
                    if (!currentTimeView.getText().equals(currentTimeString))
                    {
                        currentTimeView.setText(currentTimeString);
                    }
                }
            }
            // Returning here skips the zero reset below, which applies only to zero or negative
            // positions.
            return;
        }
        else if (seekBar != null && seekBar.getProgress() != 0)
        {
            seekBar.setProgress(0);
        }

        if (currentTimeView != null)
        {
            currentTimeString = String.format(Locale.UK, "%02d:%02d", 0, 0);
            if (!currentTimeView.getText().equals(currentTimeString))
            {
                currentTimeView.setText(currentTimeString);
            }
        }
    }

    /**
     * Static entry used by the poller's reply; the position is in milliseconds.
     */
    public static void updatePosition(ArticlePlayerFragment player, long newPosition)
    {
        player.updateCurrentTime(newPosition);
    }

    /**
     * Slides the bar down by its own height to hide it, or back to 0 to show it, over 150 ms. A
     * request for the state already recorded in showingPlayerBar does nothing.
     */
    private void animatePlayerBar(final boolean show)
    {
        if (showingPlayerBar == show)
        {
            return;
        }

        BaseInterpolator interpolator;
        if (show)
        {
            interpolator = new DecelerateInterpolator();
        }
        else
        {
            interpolator = new AccelerateInterpolator();
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(playerBar, "translationY", show ? 0 : playerBar.getHeight());
        animation.setDuration(150);
        animation.setInterpolator(interpolator);
        animation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // GONE after hiding takes the bar out of layout. onAnimationStart makes it VISIBLE
                // first, so a slide-in can be seen.
                playerBar.setVisibility(show ? View.VISIBLE : View.GONE);
                showingPlayerBar = show;
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                playerBar.setVisibility(View.VISIBLE);
                // The TTS button's selected state flips when the slide starts. The layout listener
                // in setUpViews reads this state.
                ttsButton.setSelected(show);
            }
        });
        animation.start();
    }

    /**
     * Sets the seek bar max in whole seconds and formats the label the same way as
     * updateCurrentTime. Example: 61500 ms gives max 61 and 01:01. The max is updated even when
     * the label is null. Non-positive durations show 00:00 and leave the max as it was.
     */
    private void updateMaxTime(long milliseconds)
    {
        long durationSeconds = 0;
        String maxTimeString;

        if (milliseconds > 0)
        {
            //Calculate seconds from milliseconds
            durationSeconds = milliseconds / 1000;
            if (seekBar != null)
            {
                if (seekBar.getMax() != durationSeconds)
                {
                    seekBar.setMax((int) durationSeconds);
                }
            }

            if (maxTimeView == null)
            {
                return;
            }

            //Break down total seconds to hours, minutes and seconds
            long hours = durationSeconds / 3600;
            long remainder = durationSeconds % 3600;
            long minutes = remainder / 60;
            long seconds = remainder % 60;

            //Sets max duration in media controls
            if (hours != 0)
            {
                maxTimeString = String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds);
                if (!maxTimeView.getText().equals(maxTimeString))
                {
                    maxTimeView.setText(maxTimeString);
                }
            }
            else
            {
                maxTimeString = String.format(Locale.UK, "%02d:%02d", minutes, seconds);
                if (!maxTimeView.getText().equals(maxTimeString))
                {
                    maxTimeView.setText(maxTimeString);
                }
            }
        }
        else if (maxTimeView != null)
        {
            maxTimeString = String.format(Locale.UK, "%02d:%02d", 0, 0);
            if (!maxTimeView.getText().equals(maxTimeString))
            {
                maxTimeView.setText(maxTimeString);
            }
        }
    }

    private void updatePlaybackState(PlaybackStateCompat state)
    {
        if (state == null)
            return;

        if (playerPlayButton != null)
        {
            // Only STATE_PLAYING shows the pause button; every other state shows play.
            // playerPauseButton is used whenever playerPlayButton is bound.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING)
            {
                playerPlayButton.setVisibility(View.GONE);
                playerPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playerPlayButton.setVisibility(View.VISIBLE);
                playerPauseButton.setVisibility(View.GONE);
            }
        }

        updateCurrentTime(state.getPosition());
    }

    /**
     * Relative seek in milliseconds; the back and skip buttons pass -5000 and 5000.
     */
    private void skipBy(int positionDeltaMs)
    {
        MediaPlaybackManager.getInstance().seekRelative(getHostActivity(), positionDeltaMs, new ResultReceiver(uiHandler)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                super.onReceiveResult(resultCode, resultData);
                ArticlePlayerFragment.syncPositionOf(ArticlePlayerFragment.this);
            }
        });
    }

    public static void syncPositionOf(ArticlePlayerFragment player)
    {
        player.syncPosition();
    }

    /**
     * Requires currentArticle to be set, and does nothing for an article without an MP3 URL. The
     * playback state is read again 300 ms after the play request, so the play and pause buttons
     * follow the started playback.
     */
    private void playArticle()
    {
        if (TextUtils.isEmpty(currentArticle.getMp3Url()))
        {
            return;
        }

        MediaPlaybackManager.getInstance().playUri(getHostActivity(), currentArticle.getMp3Url(), issue, currentArticle == null ? null : currentArticle.getTitle());
        uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshPlaybackState();
            }
        }, 300);
    }

    private void play()
    {
        MediaPlaybackManager.getInstance().play(getHostActivity());
    }

    private void pause()
    {
        MediaPlaybackManager.getInstance().pause(getHostActivity());
    }

    private void stop()
    {
        MediaPlaybackManager.getInstance().stop(getHostActivity());
    }

    private void refreshPlaybackState()
    {
        Activity activity = getHostActivity();
        MediaControllerCompat controller;
        if (activity == null)
        {
            controller = null;
        }
        else
        {
            controller = MediaControllerCompat.getMediaController(activity);
        }

        // A null activity or controller passes null, which updatePlaybackState ignores.
        updatePlaybackState(controller != null ? controller.getPlaybackState() : null);
    }

    private void syncPosition()
    {
        Activity activity = getHostActivity();
        MediaControllerCompat controller;
        if (activity == null)
        {
            controller = null;
        }
        else
        {
            controller = MediaControllerCompat.getMediaController(activity);
        }

        if (controller != null && controller.getPlaybackState() != null)
        {
            // Reads the controller's cached playback state directly, unlike the poller, which
            // sends a command.
            updateCurrentTime(controller.getPlaybackState().getPosition());
        }
    }

    // Falls back to the application's current activity when the fragment has none.
    private Activity getHostActivity()
    {
        Activity activity = null;

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null)
        {
            activity = fragmentActivity;
        }

        if (activity == null)
        {
            activity = MainApplication.getCurrentActivity();
        }

        return activity;
    }

    @Override
    public void onConnected()
    {
        // Plays currentArticle once the connection is reported, then updates the buttons and the
        // position.
        playArticle();
        refreshPlaybackState();
        syncPosition();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata)
    {
        if (metadata != null)
        {
            long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            updateMaxTime(duration);

            // The player controls are enabled only once a positive duration arrives; setUpViews
            // and article changes disable them until then.
            if (duration > 0)
            {
                if (playerBar != null)
                {
                    StringUtils.setEnabledRecursive(playerBar, true);
                }
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state)
    {
        updatePlaybackState(state);
        // updatePlaybackState has already shown the state's position. This second call forces
        // 00:00 when the state is null or stopped.
        updateCurrentTime((state == null || state.getState() == PlaybackStateCompat.STATE_STOPPED) ? 0 : state.getPosition());
    }

    @Override
    public void setArticleScale(XFormArticle article, float scale)
    {
        // pagerAdapter is null when onCreate built no article list.
        pagerAdapter.updateFragments(article.getId(), scale);
    }

    /**
     * Must run before onCreate, which looks up the issue by issueId and the start page by
     * articleId.
     */
    protected void setIssueAndArticle(String _issueId, String articleId)
    {
        issueId = _issueId;
        currentArticleId = articleId;
    }

    @Override
    public void onConnectionSuspended()
    {
        refreshPlaybackState();
        updateCurrentTime(0);
    }

    /**
     * Positive dY builds up toward hiding and negative dY toward showing. Example: an offset of
     * 150 plus 60 gives 210, which hides the controls. Showing them again needs the offset to fall
     * below 0, which means at least 210 of upward scroll. The cap at 400 limits that distance.
     * hideControls returns at once when the controls are already hidden.
     */
    @Override
    public void scrollControls(int dY)
    {
        if (controlsAnimating)
        {
            return;
        }

        toolbarOffset += dY;
        if (toolbarOffset < 0)
        {
            toolbarOffset = 0;
            showControls();
        }
        else if (toolbarOffset >= 200)
        {
            hideControls();
        }

        if (toolbarOffset >= 400)
        {
            toolbarOffset = 400;
        }
    }

    /**
     * Called once every view field is bound. It disables the player bar, shows the start article
     * through onPageSelected, which needs articles and the views, wires the listeners, and then
     * sets the bar's visibility from showingPlayerBar.
     */
    protected void setUpViews()
    {
        StringUtils.setEnabledRecursive(playerBar, false);
        refreshPlaybackState();
        onPageSelected(startPosition);

        playerBackButton.setOnClickListener(this);
        playerPlayButton.setOnClickListener(this);
        playerPauseButton.setOnClickListener(this);
        playerStopButton.setOnClickListener(this);
        playerSkipButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        if (showingPlayerBar)
        {
            ttsButton.setSelected(true);
            playerBar.setVisibility(View.VISIBLE);
            StringUtils.setEnabledRecursive(playerBar, true);
        }
        else
        {
            ttsButton.setSelected(false);
            playerBar.setVisibility(View.GONE);
            StringUtils.setEnabledRecursive(playerBar, false);
        }

        playerBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // After the first layout, a hidden bar still at translation 0 is moved down by its
                // height at once, so the next show slides it up from below.
                if (!ttsButton.isSelected() && (int) playerBar.getTranslationY() == 0)
                {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(playerBar, "translationY", playerBar.getHeight());
                    animation.setDuration(0);
                    animation.start();
                }

                // removeOnGlobalLayoutListener exists from JELLY_BEAN on; older versions only have
                // removeGlobalOnLayoutListener. The listener removes itself after its first call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    playerBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    playerBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                refreshPlaybackState();
            }
        });

        ttsButton.setOnClickListener(this);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(this);

        // Swiping between pages follows the textmode swipe setting.
        pager.setPagingEnabled(SettingsManager.getInstance().getSettings(true).isSwipeBetweenTextmodeArticles());

        //Attaches the adapter after a short delay.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                pager.setAdapter(pagerAdapter);
                // The item is set after the adapter, so the pager opens on startPosition within
                // the new page set.
                pager.setCurrentItem(startPosition);
            }
        }, 350);

        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Pushes the pager down by the toolbar's height so the toolbar does not cover the
                // page. showControls and hideControls later move it between this value and 0.
                pager.setTranslationY(toolbar.getHeight());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Slides the toolbar back to 0 and the pager down by the toolbar's height over 150 ms. Only
     * the toolbar animation's listener updates the flags; the pager animates alongside it.
     */
    public void showControls()
    {
        if (controlsVisible) return;

        toolbar.animate().translationY(0).setInterpolator(new AccelerateInterpolator()).setDuration(150).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                controlsAnimating = false;
                controlsVisible = true;
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                controlsAnimating = true;
            }
        }).start();
        pager.animate().translationY(toolbar.getHeight()).setInterpolator(new AccelerateInterpolator()).setDuration(150).start();
    }

    /**
     * Moves the toolbar up by its own height and the pager to 0, so the page fills the freed
     * space.
     */
    public void hideControls()
    {
        if (!controlsVisible) return;

        toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new DecelerateInterpolator()).setDuration(150).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                controlsAnimating = false;
                controlsVisible = false;
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                controlsAnimating = true;
            }
        }).start();
        pager.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(150).start();
    }

    public String getIssueId()
    {
        return issueId;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.player_back_button:
                skipBy(-5000);
                break;
            case R.id.player_pause_button:
                pause();
                break;
            case R.id.player_play_button:
                play();
                break;
            case R.id.player_skip_button:
                skipBy(5000);
                break;
            case R.id.player_stop_button:
                stop();
                break;
            case R.id.tts_button:
                // Toggles the bar toward the opposite of the recorded state.
                animatePlayerBar(!showingPlayerBar);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Relies on issueId and currentArticleId having been set before this call.
        issue = IssueCache.getInstance().getIssue(issueId);
        if (issue != null)
        {
            List<XFormArticle> articlesToCheck = issue.getXFormArticles();
            if (articlesToCheck != null && !articlesToCheck.isEmpty())
            {
                List<Hotspot> hotspots = issue.getXFormHotspots();
                if (hotspots != null)
                {
                    if (currentArticleId != null)
                    {
                        articles = new ArrayList<>(issue.getXFormArticles().size());

                        // Keeps each article that at least one hotspot links to, in issue order;
                        // the break keeps each article only once. Example: articles A, B and C,
                        // hotspots pointing to A and C, and currentArticleId C give articles [A,
                        // C] and startPosition 1.
                        for (int i = 0; i < articlesToCheck.size(); i++)
                        {
                            XFormArticle article = articlesToCheck.get(i);
                            for (Hotspot hotspot : issue.getXFormHotspots())
                            {
                                if (article.getId().equals(hotspot.getTextModeArticleId()))
                                {
                                    articles.add(article);
                                    if (article.getId().equals(currentArticleId))
                                    {
                                        startPosition = articles.size() - 1;
                                        currentArticle = article;
                                    }
                                    break;
                                }
                            }
                        }

                        pagerAdapter = new ArticlePagerAdapter(getContext(), ArticlePlayerFragment.this, getFragmentManager(), articles);
                    }
                }
            }
        }
        // Records the article id for crash reports; onDestroy clears it and onPageSelected updates
        // it.
        Crashlytics.setString("CurrentArticleId", currentArticleId);

        MediaPlaybackManager.getInstance().addListener(ArticlePlayerFragment.this);
        // Starts the poll loop.
        uiHandler.postDelayed(positionPoller, 500);
    }

    @Override
    public void onDestroy()
    {
        Crashlytics.setString("CurrentArticleId", null);
        // Stops playback, unregisters from the manager and removes the pending poll. Because
        // uiHandler is static, the poller would otherwise keep rescheduling itself and keep
        // holding this fragment.
        MediaPlaybackManager.getInstance().stop(getHostActivity());
        MediaPlaybackManager.getInstance().removeListener(this);
        uiHandler.removeCallbacks(positionPoller);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {
    }

    @Override
    public void onPageSelected(int newIndex)
    {
        // Playback stops and disconnects first, and connects again at the end, so audio from the
        // previous page stops before the new article is set up.
        MediaPlaybackManager.getInstance().stopAndDisconnect(getHostActivity());

        XFormArticle newArticle = articles.get(newIndex);
        title.setText(newArticle.getTitle());
        // Only a different article disables the controls and resets the time. Reselecting the
        // current one, as setUpViews does with startPosition, leaves them as they are.
        if (!newArticle.getId().equals(currentArticleId))
        {
            //Disables the player controls and resets the shown position.
            StringUtils.setEnabledRecursive(playerBar, false);
            updateCurrentTime(0);
        }
        currentArticleId = newArticle.getId();
        currentArticle = newArticle;
        Crashlytics.setString("CurrentArticleId", currentArticleId);

        // The share button carries the URL, article id and page as view tags. It is hidden when
        // the issue has no share URL.
        if (issue != null && !TextUtils.isEmpty(issue.getShareUrl()))
        {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setTag(R.id.share_url, issue.getShareUrl());
            shareButton.setTag(R.id.share_article_id, newArticle.getId());
            shareButton.setTag(R.id.share_page, newArticle.getPage());
        }
        else
        {
            shareButton.setVisibility(View.GONE);
        }

        // An article without audio hides the TTS button and closes an open player bar.
        if (TextUtils.isEmpty(newArticle.getMp3Url()))
        {
            ttsButton.setVisibility(View.GONE);
            if (showingPlayerBar)
            {
                animatePlayerBar(false);
            }
        }
        else
        {
            ttsButton.setVisibility(View.VISIBLE);
        }

        MediaPlaybackManager.getInstance().connect();
        ArticleReaderFragment current = pagerAdapter.getFragment(newIndex);
        // Shows the toolbar when the new page is scrolled to its top; a null fragment is skipped.
        if (current != null && current.getWebScrollY() == 0)
        {
            showControls();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags update the label, turning progress in seconds into milliseconds;
        // programmatic progress changes are ignored here.
        if (fromUser)
        {
            updateCurrentTime(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        userSeeking = false;
        // Playback seeks only when the drag is released, at the progress converted to
        // milliseconds.
        seekTo(seekBar.getProgress() * 1000);
    }
}
