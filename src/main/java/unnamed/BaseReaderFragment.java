/*
 * Runs the page reader for one cached issue. loadIssue fetches the issue and creates a PageIndex.
 * setupReader then inflates the optional buttons, groups hotspots by page and builds, through
 * setupSlider, a ViewPager adapter that shows single pages in portrait and two-page spreads in
 * landscape. As the user pages or drags the seek bar, the PageIndex, seek bar, pager and analytics
 * are kept in step, and the top and bottom bars and the search strip slide in and out with
 * matching animations. Search, table-of-contents and start-page web fragments are added to the
 * activity's fragment stack. As an observer of the Issue, update reacts to downloaded assets,
 * hotspot groups and article groups. setupReader reads issue and, through setupSlider, pageIndex,
 * so loadIssue is expected to run before it.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.helpers.PageIndex;
import com.valnomex.wl.hifimusik.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import android.animation.AnimatorListenerAdapter;

public class BaseReaderFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, Observer {

  /**
   * Initialization.
   */
  protected String issueId;
  /**
   * Page that the PageIndex starts on when loadIssue creates it; it has no effect once a PageIndex
   * exists.
   */
  protected int startPage;
  /**
   * Converts between page numbers, portrait pager indexes and landscape spread indexes. Its limit
   * is the issue's end page minus one, set in loadIssue and again on each asset update.
   */
  protected PageIndex pageIndex;

  /**
   * Widgets.
   */
  protected ViewPager viewPager;
  protected ImageButton searchButton;
  protected RelativeLayout topBar;
  protected LinearLayout searchContainer;
  protected LinearLayout bottomBar;
  protected SeekBar pageSeekBar;
  protected ProgressBar loadingBar;

  /**
   * Stubs.
   */
  protected ViewStub tocStub;
  /**
   * Each stub is inflated at most once: the matching view field below is checked for null before
   * inflate, and a ViewStub cannot be inflated a second time once it has left its parent.
   */
  protected ViewStub hotspotStub;
  protected ViewStub shareStub;
  protected ViewStub toggleStub;
  protected ViewStub portraitSliderStub;
  protected ViewStub landscapeSliderStub;

  /**
   * Views.
   */
  protected EditText searchField;
  /**
   * Set only after its stub is inflated, so a null value means the button is not shown.
   */
  private View tocView;
  private View hotspotView;
  private View shareView;
  private View toggleView;
  /**
   * The inflated slider preview for the current orientation. It is detached from its parent each
   * time setupSlider runs.
   */
  private View previewView;

  /**
   * Fields.
   */
  protected boolean barsVisible = true;
  /**
   * Set at the start of an animated search change, not at its end, so toggles made during the 150
   * ms animation see the new state.
   */
  protected boolean searchVisible = false;
  /**
   * Computed in setupReader and onConfigurationChanged. It picks single-page or spread mode for
   * the adapter, seek bar and pager index.
   */
  private boolean portrait;
  /**
   * Guards the start-page web content so that it opens at most once for this fragment instance.
   */
  protected boolean startPageShown = false;

  /**
   * Replaced by the instance carried in each matching IssueAsset notification in update.
   */
  private Issue issue;
  /**
   * Recreated on every setupSlider call. It is also registered as the pager's page-change
   * listener.
   */
  private IssuePagerAdapter sliderAdapter;
  private SimpleDraweeView previewImage;
  private SimpleDraweeView previewImageLeft;
  private SimpleDraweeView previewImageRight;
  private TextView sliderTextView;
  /**
   * Keyed by hotspot page number. It stays null until setHotspots receives a non-empty list.
   */
  private SparseArray<List<Hotspot>> hotspotsByPage;

  /**
   * The search request last started. It is cancelled by a new search, by toggleSearch and by every
   * setBarsVisible call.
   */
  private Call searchCall;

  /**
   * Registers this fragment as the issue's observer, which onDestroy undoes. The PageIndex is only
   * created when none exists, so an index set earlier keeps its page. Its limit is the end page
   * minus one: an issue ending at page 100 gets 99. On a cache miss the failure goes to
   * Crashlytics and the activity's back handling closes the reader.
   */
  protected void loadIssue() {
    issue = IssueCache.getInstance().getIssue(issueId);
    if (issue != null) {
      issue.addObserver(this);
      if (pageIndex == null) {
        pageIndex = new PageIndex(startPage, issue.getEndPage()-1);
      }
    } else {
      Exception exception = new Exception("Showing ReaderFragment but failed to get cached issue");
      Crashlytics.logException(exception);
      goBack();
    }
  }

  /**
   * Search In Magazine.
   */
  public void showSearchInMagazine(SearchInMagazineModel searchModel) {
    // The simple class name serves as both fragment tag and back-stack name, so a results fragment
    // already on screen is found and reused instead of a second one being stacked.
    String searchResultsTag = SearchResultsFragment.class.getSimpleName();
    SearchResultsFragment searchFragment = (SearchResultsFragment) getFragmentManager().findFragmentByTag(searchResultsTag);
    if (searchFragment == null) {
      SearchResultsFragment fragment = InMagazineSearchFragment.newBuilder()
        .setIssueId(issueId)
        .setSearchModel(searchModel)
        .build();
      getFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
        .add(R.id.root_container, fragment, searchResultsTag)
        .addToBackStack(searchResultsTag)
        .commit();
    } else {
      // The existing results fragment is given the new model in place, with no transaction or
      // animation.
      searchFragment.setSearch(issueId, searchModel);
    }
  }

  /**
   * Hotspots.
   */
  public void goToHotspot(String articleId) {
    // Pages are scanned in key order, and only the first hotspot whose text-mode article id
    // matches is opened. If nothing matches, or the issue has no hotspots, nothing happens.
    for (int p = 0; hotspotsByPage != null && p < hotspotsByPage.size(); p++) {
      for (Hotspot hotspot : hotspotsByPage.valueAt(p)) {
        if (hotspot.getTextModeArticleId().equals(articleId)) {
          goToPage(hotspot.getPage());
          ((ReaderActivity) getActivity()).showTextArticle(hotspot, articleId);
          return;
        }
      }
    }
  }

  /**
   * A null or empty list returns at once and leaves any earlier map untouched. A non-empty list
   * replaces the whole map. For example, hotspots on pages 3, 3 and 5 give key 3 with two entries
   * and key 5 with one.
   */
  protected void setHotspots(List<Hotspot> hotspots) {
    if (hotspots != null && !hotspots.isEmpty()) {
      hotspotsByPage = new SparseArray<>();
      for (Hotspot hotspot : hotspots) {
        List<Hotspot> pageHotspots = hotspotsByPage.get(hotspot.getPage());
        if (pageHotspots == null) {
          pageHotspots = new ArrayList<>();
        }
        pageHotspots.add(hotspot);
        // For a page seen before, this stores the same list object again. Only the first hotspot
        // of a page actually adds a key.
        hotspotsByPage.put(hotspot.getPage(), pageHotspots);
      }
      // Each page's hotspots are sorted in place once grouping is done. Pages that are on screen
      // or adjacent to it are refreshed, so that they pick up the new hotspot set.
      for (int i = 0; i < hotspotsByPage.size(); i++) {
        int pageNumber = hotspotsByPage.keyAt(i);
        List<Hotspot> pageHotspots = hotspotsByPage.get(pageNumber);
        if (pageHotspots != null) {
          // ZIndexComparator fixes the order of hotspots within a page. The per-page lists
          // returned by getHotspots keep this order.
          Collections.sort(pageHotspots, new Hotspot.ZIndexComparator());
        }
        // Before a page index exists, page 1 is treated as current, so only pages 1 and 2 can
        // trigger a refresh.
        int currentPage = (pageIndex == null) ? 1 : pageIndex.getPage();
        // The third test uses a pre-increment, so it compares against currentPage+1 after the two
        // earlier comparisons have already used the original value. Hotspot pages are 1-based,
        // while refreshMarkers takes a 0-based slot, hence pageNumber-1.
        if (sliderAdapter != null && (pageNumber == currentPage || pageNumber == currentPage-1 || pageNumber == ++currentPage)) {
          // With a current page of 4, hotspot pages 3, 4 and 5 pass the test, refreshing adapter
          // slots 2, 3 and 4.
          sliderAdapter.refreshMarkers(pageNumber-1);
        }
      }
    }
  }

  /**
   * Every call first cancels any running search request, so its results are never shown after the
   * bars change. Hiding while search is open closes the search first, and this method runs again
   * from the completion runnable. The early return stops the bars from moving in the same call. On
   * that path barsVisible changes only when the nested call runs, which is after the 150 ms search
   * animation when animated. Showing with search open re-applies the visible search state.
   */
  protected void setBarsVisible(final boolean visible, final boolean animated) {
    if (searchCall != null && !searchCall.isCanceled()) {
      searchCall.cancel();
    }
    if (!visible) {
      hideSliderPreview();
      if (searchVisible) {
        setSearchVisible(false, animated, new Runnable() {
          @Override
          public void run() {
            setBarsVisible(false, animated);
          }
        });
        return;
      }
    } else if (searchVisible) {
      setSearchVisible(true, animated, null);
    }
    // Without animation, views are placed directly: the toggle rotates to 180 degrees when hidden,
    // and each bar shifts by its own height, the top bar upward and the bottom bar downward. The
    // enabled state of each bar's whole subtree follows visibility.
    if (!animated) {
      if (toggleView != null) {
        toggleView.setPivotX(toggleView.getWidth() / 2);
        toggleView.setPivotY(toggleView.getHeight() / 2);
        toggleView.setRotation(visible ? 0.0f : 180.0f);
      }
      if (topBar != null) {
        float height = topBar.getHeight();
        topBar.setTranslationY(visible ? 0.0f : -height);
        StringUtils.setEnabledRecursive(topBar, visible);
      }
      if (bottomBar != null) {
        float height = bottomBar.getHeight();
        bottomBar.setTranslationY(visible ? 0.0f : height);
        StringUtils.setEnabledRecursive(bottomBar, visible);
      }
    } else {
      // Showing rotates the toggle from 180 to 0 degrees with acceleration. Hiding rotates it from
      // 0 to 180 with deceleration. The same interpolator drives all three animations.
      float fromDegrees = 0.0f;
      float toDegrees = 0.0f;
      BaseInterpolator interpolator;
      if (visible) {
        interpolator = new AccelerateInterpolator();
        fromDegrees = 180.0f;
      } else {
        interpolator = new DecelerateInterpolator();
        toDegrees = 180.0f;
      }
      if (toggleView != null) {
        // Taps on the toggle are ignored until its 250 ms rotation ends and the listener enables
        // it again.
        toggleView.setEnabled(false);
        RotateAnimation rotateAnim = new RotateAnimation(fromDegrees, toDegrees, toggleView.getWidth() / 2, toggleView.getHeight() / 2);
        rotateAnim.setDuration(250);
        rotateAnim.setFillAfter(true);
        rotateAnim.setInterpolator(interpolator);
        rotateAnim.setAnimationListener(new AnimationEndListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            toggleView.setEnabled(true);
          }
        });
        toggleView.startAnimation(rotateAnim);
      }
      if (topBar != null) {
        float height = topBar.getHeight();
        // For a 120 px top bar, showing slides from -120 to 0 and hiding slides from 0 to -120.
        // setFillAfter keeps the bar at the end offset after the animation.
        TranslateAnimation slideAnim = new TranslateAnimation(
          0, 0,
          visible ? -height : 0.0f,
          visible ? 0.0f : -height
        );
        slideAnim.setDuration(250);
        slideAnim.setFillAfter(true);
        slideAnim.setInterpolator(interpolator);
        slideAnim.setAnimationListener(new AnimationEndListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            // Enabled state changes when the slide begins, so a bar that is showing accepts input
            // as it appears and a bar that is hiding stops taking input at once.
            StringUtils.setEnabledRecursive(topBar, visible);
          }
        });
        topBar.startAnimation(slideAnim);
      }
      if (bottomBar != null) {
        float height = bottomBar.getHeight();
        // Mirrors the top bar, with a positive height, so the bottom bar leaves through the bottom
        // edge.
        TranslateAnimation slideAnim = new TranslateAnimation(
          0, 0,
          visible ? height : 0.0f,
          visible ? 0.0f : height
        );
        slideAnim.setDuration(250);
        slideAnim.setFillAfter(true);
        slideAnim.setInterpolator(interpolator);
        slideAnim.setAnimationListener(new AnimationEndListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            StringUtils.setEnabledRecursive(bottomBar, visible);
          }
        });
        bottomBar.startAnimation(slideAnim);
      }
    }
    barsVisible = visible;
  }

  @SuppressWarnings("ConstantConditions")
  public void setSearchVisible(final boolean visible, final boolean animated, final Runnable completion) {
    // The slide distance is the top bar's height less one dp in pixels, so the search strip rests
    // just under the top bar and overlaps it by that sliver.
    final float offset = topBar.getHeight() - StringUtils.dpToPx(getContext(), 1.0f);
    if (searchField != null) {
      // The field is cleared on every call, when showing and when hiding, so a reopened strip
      // never holds an old query.
      searchField.setText("");
    }
    if (!animated) {
      if (searchContainer != null) {
        searchContainer.setTranslationY(!visible ? 0f : offset);
        StringUtils.setEnabledRecursive(searchContainer, visible);
        searchContainer.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
      }
      // Without animation the completion runs at once. This is why the nested hide in
      // setBarsVisible moves the bars immediately in that case.
      if (completion != null) {
        completion.run();
      }
      searchVisible = visible;
      return;
    }
    BaseInterpolator interpolator;
    if (visible) {
      interpolator = new AccelerateInterpolator();
    } else {
      interpolator = new DecelerateInterpolator();
    }
    // Animates the translationY property from its current value to +offset when showing and to
    // -offset when hiding, over 150 ms.
    ObjectAnimator slideAnim = ObjectAnimator.ofFloat(searchContainer, "translationY", !visible ? -offset : offset);
    slideAnim.setDuration(150);
    slideAnim.setInterpolator(interpolator);
    slideAnim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // When the animation ends, a hidden strip becomes INVISIBLE, the completion runs, and the
        // keyboard opens for a strip that was shown.
        searchContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (completion != null) {
          completion.run();
        }
        if (visible) {
          StringUtils.showKeyboard(getContext(), searchField);
        }
      }

      @Override
      public void onAnimationStart(Animator animation) {
        // The strip is made visible and its enabled state set before it moves, so both the
        // sliding-in and the sliding-out motion can be seen.
        StringUtils.setEnabledRecursive(searchContainer, visible);
        searchContainer.setVisibility(View.VISIBLE);
      }
    });
    slideAnim.start();
    searchVisible = visible;
  }

  /**
   * Wires the search field, then reads the app settings. Three optional buttons are inflated from
   * settings: the alternate HUD toggle, the hotspot toggle (unless the xform toggle is hidden) and
   * the share button. Afterwards come the contents button, the hotspots, seek bar tinting,
   * orientation and the slider. Last, the bars are either scheduled to hide or applied as they
   * stand.
   */
  protected void setupReader() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (searchField != null) {
          StringUtils.showKeyboard(getContext(), searchField);
        }
      }
    };
    searchField.setOnEditorActionListener(this);
    searchField.setOnClickListener(listener);
    searchContainer.setOnClickListener(listener);

    AppSettings settings = SettingsManager.getInstance().getSettings(true);
    if (settings != null) {
      if (settings.isShowAlternateHudToggle() && toggleView == null && toggleStub != null) {
        toggleView = toggleStub.inflate();
        toggleView.setOnClickListener(this);
        // Right padding equal to one reader button keeps top-bar content clear of the inflated
        // toggle.
        topBar.setPadding(0, 0, (int) getResources().getDimension(R.dimen.reader_button_size), 0);
      }
      if (!settings.isHideReaderXformToggle() && hotspotView == null && hotspotStub != null) {
        hotspotView = hotspotStub.inflate();
        hotspotView.setOnClickListener(this);
        // Starts selected, which matches hotspots being shown; onClick flips this selection and
        // the adapter's visibility together.
        hotspotView.setSelected(true);
      }
      String shareUrl = issue.getShareUrl();
      if (!TextUtils.isEmpty(shareUrl) && shareView == null && shareStub != null) {
        shareView = shareStub.inflate();
        shareView.setOnClickListener(this);
        // The share button carries the share URL in its tags, and the article and page tags are
        // cleared. The activity's onShareButton receives this view.
        shareView.setTag(R.id.share_url, shareUrl);
        shareView.setTag(R.id.share_article_id, null);
        shareView.setTag(R.id.share_page, null);
        // Without a hotspot button, the share button is aligned to its RelativeLayout parent's end
        // edge; before API 17 the right edge is used.
        if (hotspotView == null) {
          ViewGroup.LayoutParams params = shareView.getLayoutParams();
          if (params instanceof RelativeLayout.LayoutParams) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
              ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
              ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
          } else {
            Logger.error("Oi! The fragment_reader.xml has changed and the shareButton is no longer located in a RelativeLayout!");
          }
        }
      }
    }
    showDynamicButton();
    setHotspots(issue.getXFormHotspots());
    if (pageSeekBar != null) {
      pageSeekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
      pageSeekBar.setOnSeekBarChangeListener(this);
    }
    // Must be set before setupSlider, which picks the slider stub, adapter mode and seek bar range
    // from it.
    portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    setupSlider();
    // When the HUD is not set to show on start, the bars are hidden 500 ms after the first layout,
    // unless the user has hidden them already. The wait for layout is needed because heights are
    // 0 before then, and the hide translates by those heights.
    if (settings == null || !settings.isShowHudOnStart()) {
      final View rootView = getView();
      if (rootView != null) {
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (barsVisible) {
                  setBarsVisible(false, true);
                }
              }
            }, 500);
          }
        });
      }
      // Start-page content is only considered on this branch, when the HUD is not shown on start.
      // The first START_PAGE entry whose URL matches Patterns.WEB_URL opens 500 ms later as a web
      // fragment, and the break skips all later entries. Any earlier web fragment with the same
      // tag is popped first, inclusively, so at most one stays on the stack. An exception during
      // the transaction is logged, not thrown.
      if (issue != null && !startPageShown) {
        startPageShown = true;
        List<DynamicContent> dynamicContent = issue.getDynamicContent();
        if (dynamicContent != null && !dynamicContent.isEmpty()) {
          for (DynamicContent content : dynamicContent) {
            final String url = content.getUrl();
            if (content.getType().equals(DynamicContent.START_PAGE) && !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  try {
                    getFragmentManager().popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    WebFragment fragment = WebReaderFragment.newBuilder().url(url).disableShareButton(true).build();
                    getFragmentManager().beginTransaction()
                      .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                      .add(R.id.root_container, fragment, WebFragment.class.getSimpleName())
                      .addToBackStack(WebFragment.class.getSimpleName())
                      .commit();
                  } catch (Exception e) {
                    Logger.debugCaught(e);
                    Crashlytics.logException(e);
                  }
                }
              }, 500);
              break;
            }
          }
        }
      }
    } else {
      // If the bars are visible, they are shown at once without animation. If they are already
      // hidden, the hide is replayed with animation.
      setBarsVisible(barsVisible, !barsVisible);
    }
    if (toggleView != null) {
      // Puts the toggle last in its parent's drawing order, above the views it shares space with.
      toggleView.bringToFront();
    }
    if (topBar != null) {
      topBar.invalidate();
    }
  }

  /**
   * Move to a specific page in portrait or landscape mode.
   */
  public void goToPage(int page) {
    // The pager moves to the single-page index in portrait and to the spread index in landscape,
    // both read from the PageIndex after setPage. Analytics receives the page as passed in, even
    // when no PageIndex exists.
    if (pageIndex != null) {
      pageIndex.setPage(page);
      if (viewPager != null) {
        viewPager.setCurrentItem(portrait ? pageIndex.getIndex() : pageIndex.getSpreadIndex());
      }
    }
    GoogleAnalyticsManager.getInstance().setCurrentPage(page);
  }

  /**
   * Returns null both when no hotspots are loaded and when the page has none. The key is the
   * hotspot page number used by setHotspots.
   */
  public List<Hotspot> getHotspots(int page) {
    if (hotspotsByPage == null) {
      return null;
    }
    return hotspotsByPage.get(page);
  }

  /**
   * The previous preview is detached first. A stub is inflated only while it has a parent, because
   * ViewStub removes itself from the hierarchy on inflate.
   */
  protected void setupSlider() {
    if (previewView != null) {
      ((ViewGroup) previewView.getParent()).removeView(previewView);
    }
    if (portrait) {
      if (portraitSliderStub.getParent() != null) {
        // Adding the stub back to the root view gives it a parent again, so a later call for this
        // orientation can inflate it afresh. As the last child, it also sits above the other
        // children.
        previewView = portraitSliderStub.inflate();
      }
      if (getView() != null) {
        ((ViewGroup) getView()).addView(portraitSliderStub); // make sure the slider gets added last
      }
      previewImage = previewView.findViewById(R.id.slider_preview_image);
    } else {
      if (landscapeSliderStub.getParent() != null) {
        previewView = landscapeSliderStub.inflate();
      }
      if (getView() != null) {
        ((ViewGroup) getView()).addView(landscapeSliderStub); // make sure the slider gets added last
      }
      previewImageLeft = previewView.findViewById(R.id.slider_preview_image_left);
      previewImageRight = previewView.findViewById(R.id.slider_preview_image_right);
    }
    sliderTextView = previewView.findViewById(R.id.slider_textView);

    /*
     * Setup slider adapter
     */
    viewPager.removeOnPageChangeListener(sliderAdapter);
    // The old adapter is removed as a page listener before the new one is built; otherwise both
    // would receive page changes. pageNumber in the callback is a pager position, a page index in
    // portrait and a spread in landscape. It is turned back into a page through the PageIndex and
    // then given to the issue's download index, the seek bar and analytics.
    sliderAdapter = new IssuePagerAdapter(this, issue, portrait);
    sliderAdapter.setPageChangeCallback(new ResultCallback<Integer>() {
      @Override
      public void onResult(Integer pageNumber) {
        Crashlytics.setInt("PageNumber", pageNumber);
        if (pageIndex != null) {
          if (portrait) {
            pageIndex.setIndex(pageNumber);
          } else {
            pageIndex.setSpread(pageNumber);
          }
          issue.updateDownloadIndex(pageIndex.getPage());
        }
        if (pageSeekBar != null) {
          pageSeekBar.setProgress(pageNumber);
        }
        GoogleAnalyticsManager.getInstance().setCurrentPage(pageIndex.getPage());
      }
    });
    viewPager.setAdapter(sliderAdapter);
    viewPager.addOnPageChangeListener(sliderAdapter);

    /*
     * Update appearance
     */
    pageSeekBar.setMax(portrait ? pageIndex.getLimit() : pageIndex.getSpreadLimit());
    // The seek bar's maximum is the page limit in portrait or the spread limit in landscape, so
    // each seek bar step is one pager position.
    pageSeekBar.setProgress(portrait ? pageIndex.getIndex() : pageIndex.getSpreadIndex());

    // Re-applying the current page keeps the same page on screen after the adapter is rebuilt, for
    // example after a rotation.
    goToPage(pageIndex == null ? 1 : pageIndex.getPage());
  }

  /**
   * Returns true only when the search strip was open and is now animating closed.
   */
  public boolean hideSearch() {
    if (searchVisible) {
      setSearchVisible(false, true, null);
      return true;
    }
    return false;
  }

  public void previousPage() {
    // Steps by one page even in landscape. goToPage then maps the page to its spread, so a step
    // may stay on the same spread.
    goToPage(pageIndex.getPage() - 1);
  }

  public void nextPage() {
    goToPage(pageIndex.getPage() + 1);
  }

  public void toggleBars() {
    setBarsVisible(!barsVisible, true);
  }

  /**
   * Goes through the activity's back handling. It does nothing when the fragment is no longer
   * attached.
   */
  public void goBack() {
    ReaderActivity activity = (ReaderActivity) getActivity();
    if (activity != null) {
      activity.onBackPressed();
    }
  }

  public void toggleSearch() {
    if (searchCall != null && !searchCall.isCanceled()) {
      searchCall.cancel();
    }
    // Cancels any pending search so that its results cannot open over a strip that is closing or
    // reopening.
    setSearchVisible(!searchVisible, true, null);
  }

  protected void showSliderPreview() {
    // The fade only starts when the preview is not yet visible, so repeated progress events during
    // a drag do not restart it.
    if (previewView != null && previewView.getVisibility() != View.VISIBLE) {
      AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
      alpha.setInterpolator(new DecelerateInterpolator());
      alpha.setDuration(250);
      alpha.setFillAfter(true);
      alpha.setAnimationListener(new AnimationEndListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          previewView.setVisibility(View.VISIBLE);
        }
      });
      previewView.startAnimation(alpha);
    }
  }

  protected void hideSliderPreview() {
    if (previewView != null && previewView.getVisibility() == View.VISIBLE) {
      // Fades from the view's current alpha. The view becomes INVISIBLE only when the 250 ms fade
      // ends.
      AlphaAnimation alpha = new AlphaAnimation(previewView.getAlpha(), 0.0f);
      alpha.setInterpolator(new AccelerateInterpolator());
      alpha.setDuration(250);
      alpha.setFillAfter(true);
      alpha.setAnimationListener(new AnimationEndListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          previewView.setVisibility(View.INVISIBLE);
        }
      });
      previewView.startAnimation(alpha);
    }
  }

  /**
   * Download status.
   */
  @SuppressWarnings("ConstantConditions")
  protected void updateProgressBar() {
    if (loadingBar == null) {
      return;
    }
    if (issue != null && issue.isDownloading()) {
      // The maximum is three times the end page, for example 120 for a 40-page issue, and
      // issue.getProgress() is shown against that scale.
      loadingBar.setMax(issue.getEndPage() * 3);
      loadingBar.setProgress(issue.getProgress());
      loadingBar.setVisibility(View.VISIBLE);
    } else {
      // GONE rather than INVISIBLE, so the bar takes no space when there is no download.
      loadingBar.setVisibility(View.GONE);
    }
  }

  protected void showDynamicButton() {
    // Returns when the issue has no xform articles. The article list is passed to analytics on
    // every call that gets past this check, while the contents button is inflated only once.
    if (issue == null || issue.getXFormArticles() == null || issue.getXFormArticles().isEmpty()) {
      return;
    }
    GoogleAnalyticsManager.getInstance().setArticles(issue.getXFormArticles());
    if (tocView == null && tocStub != null) {
      tocView = tocStub.inflate();
      tocView.setOnClickListener(this);
    }
  }

  public int getCurrentPage() {
    // Returns the portrait page index, not the page number, even in landscape. With no PageIndex
    // it returns 0.
    return pageIndex == null ? 0 : pageIndex.getIndex();
  }

  @Override
  public void onClick(View view) {
    // The keyboard is hidden before every button action, whichever button was tapped.
    StringUtils.hideKeyboard(getContext(), view);

    switch (view.getId()) {
      case R.id.hotspot_button:
        if (sliderAdapter != null) {
          // The selected state serves as the hotspot visibility flag: each tap flips it and passes
          // the new value to the adapter.
          view.setSelected(!view.isSelected());
          sliderAdapter.setVisible(view.isSelected());
        }
        break;
      case R.id.toc_button:
        // Pops any existing contents fragment at once, inclusively, before adding a new one, so at
        // most one stays on the back stack.
        getFragmentManager().popBackStackImmediate(TocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        TocFragment tocFragment = TocListFragment.newBuilder().issueId(issueId).build();
        getFragmentManager().beginTransaction()
          .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
          .add(R.id.root_container, tocFragment, TocFragment.class.getSimpleName())
          .addToBackStack(TocFragment.class.getSimpleName())
          .commit();
        break;
      case R.id.toggle_button:
        toggleBars();
        break;
      case R.id.share_button:
        FragmentActivity activity = getActivity();
        // Sharing is handed to the activity only when it is a ReaderActivity; otherwise the tap
        // does nothing.
        if (activity instanceof ReaderActivity) {
          ((ReaderActivity) activity).onShareButton(view);
        }
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The orientation is re-derived from the new configuration, and the slider, adapter, seek bar
    // range and pager position are rebuilt for it.
    portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
    setupSlider();
    if (toggleView != null) {
      toggleView.bringToFront();
    }
    if (topBar != null) {
      topBar.invalidate();
    }
  }

  @Override
  public void onDestroy() {
    if (issue != null) {
      // Pairs with addObserver in loadIssue, so the issue stops notifying this fragment.
      issue.deleteObserver(this);
    }
    super.onDestroy();
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
    // Returning false for other actions or an empty query leaves the key event to the default
    // handling.
    if (actionId != EditorInfo.IME_ACTION_SEARCH) {
      return false;
    }
    final String query = searchField.getText().toString();
    if (TextUtils.isEmpty(query)) {
      return false;
    }
    StringUtils.hideKeyboard(getContext(), searchField);
    if (searchCall != null && !searchCall.isCanceled()) {
      searchCall.cancel();
    }
    // Logs an analytics event with the issue name as category and the lowercased query as label.
    GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(new HitBuilders.EventBuilder(issue.getName(), "Search In Magazine").setLabel(query.toLowerCase()).build());
    searchCall = ApiCalls.searchInMagazine(new ResultCallback<ApiResponse<SearchInMagazineModel>>() {
      @Override
      public void onResult(ApiResponse<SearchInMagazineModel> response) {
        // Results are shown only on a SUCCESS status and only if searchCall, which is read when
        // the response arrives, has not been cancelled. A later toggleSearch or setBarsVisible
        // therefore suppresses results that are still pending.
        if (response != null && response.getStatusCode() == ApiResponse.SUCCESS && (searchCall == null || !searchCall.isCanceled())) {
          showSearchInMagazine(response.getResponse());
        }
      }
    }, issueId, query);
    return true;
  }

  @Override
  public void onProgressChanged(SeekBar seekbar, int index, boolean fromUser) {
    if (seekbar == null) {
      return;
    }
    // Only drags made by the user update the preview, and only when the reader scroll preview
    // setting is on. Progress set in code, such as from the page callback, changes nothing here.
    // Any exception is logged and swallowed.
    if (fromUser) {
      try {
        if (!SettingsManager.getInstance().getSettings(true).isReaderScrollPreview()) {
          return;
        }
        showSliderPreview();
        if (portrait) {
          /*
           * Portrait Mode
           */
          if (sliderTextView != null) {
            // The label is one-based: progress 0 shows "1". issue.getPage takes the raw progress
            // as its index.
            sliderTextView.setText(String.valueOf(seekbar.getProgress() + 1));
          }
          if (issue == null) {
            return;
          }
          Page page = issue.getPage(seekbar.getProgress());
          if (page == null || TextUtils.isEmpty(page.getThumbnailPath())) {
            return;
          }
          previewImage.setImageURI(Uri.fromFile(new File(page.getThumbnailPath())));
        } else {
          /*
           * Landscape Mode
           */
          if (sliderTextView != null) {
            // Landscape labels use even numbers for the first page of a spread. Index 0 shows
            // blank on the left, and a spread past the last page shows blank on the right. For
            // example, progress 2 gives the label "4 - 5".
            int firstIndex = seekbar.getProgress() * 2;
            int secondIndex = firstIndex + 1;
            String firstPageString = firstIndex > 0 ? String.valueOf(firstIndex) : " ";
            String secondPageString = secondIndex <= issue.getEndPage() ? String.valueOf(secondIndex) : " ";
            sliderTextView.setText(String.format("%s - %s", firstPageString, secondPageString));
          }
          if (issue == null) {
            return;
          }
          // Spread thumbnails use page indexes progress*2-1 and progress*2. Progress 2 gives
          // indexes 3 and 4, and progress 0 gives -1 and 0. A missing left thumbnail leaves the
          // previous image in place.
          int leftIndex = seekbar.getProgress() * 2 - 1;
          int rightIndex = leftIndex + 1;
          Page leftPage = issue.getPage(leftIndex);
          if (leftPage != null && !TextUtils.isEmpty(leftPage.getThumbnailPath())) {
            previewImageLeft.setImageURI(Uri.fromFile(new File(leftPage.getThumbnailPath())));
          }
          Page rightPage = issue.getPage(rightIndex);
          if (rightPage == null || TextUtils.isEmpty(rightPage.getThumbnailPath())) {
            return;
          }
          previewImageRight.setImageURI(Uri.fromFile(new File(rightPage.getThumbnailPath())));
        }
      } catch (Exception e) {
        Logger.verboseCaught(e);
        Crashlytics.logException(e);
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // ignored
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (portrait) {
      // The seek bar position is committed to the PageIndex only on release. During the drag only
      // the preview changes.
      pageIndex.setIndex(seekBar.getProgress());
    } else {
      pageIndex.setSpread(seekBar.getProgress());
    }
    goToPage(pageIndex.getPage());
    hideSliderPreview();
  }

  @Override
  public void update(Observable observable, Object object) {
    if (object instanceof IssueAsset) {
      IssueAsset asset = (IssueAsset) object;
      Issue observed = asset.getIssue();
      if (issueId.equals(observed.getId())) {
        /*
         * Update loading bar and page states
         */
        issue = observed;
        // The limit is refreshed on every matching asset, at the observed issue's end page minus
        // one.
        pageIndex.setLimit(issue.getEndPage() - 1);
        // Thumbnail assets never trigger an adapter reload. For other assets, pages around the
        // asset's page are reloaded when both the page and the adapter exist.
        if (asset.getType() != IssueAsset.AssetType.Thumbnail) {
          Integer page = asset.getPage();
          if (page != null && sliderAdapter != null) {
            sliderAdapter.reloadAdjacent(page);
          }
        }
        updateProgressBar();
      }
    } else if (object instanceof ContentGroup) {
      ContentGroup contentGroup = (ContentGroup) object;
      if (contentGroup.getId().equals(issueId) && contentGroup.getItems() != null) {
        // A new hotspot group replaces the whole hotspot map through setHotspots, provided its
        // items are non-null.
        setHotspots(contentGroup.getItems());
      }
    } else if (object instanceof XFormArticleGroup) {
      XFormArticleGroup articleList = (XFormArticleGroup) object;
      if (articleList.getId().equals(issueId)) {
        // Lets the contents button appear once the article list arrives after setupReader has
        // already run.
        showDynamicButton();
      }
    }
  }
}
