/*
 * Hosts the reader for one issue and routes taps on its hotspots to the right screen. The subclass
 * reads issueId and pageNumber from the intent before onCreate runs, and onCreate uses them to
 * build or restore the reader fragment in R.id.root_container. openLink dispatches on the hotspot
 * type: page jumps go to the reader fragment, articles to text or gallery overlays, and links and
 * videos to an email app, an external app or a web overlay. Each overlay is added on top of the
 * reader under a back-stack name equal to its tag, so onBackPressed and the show methods can pop
 * it by name. When the activity finishes, onDestroy saves the current page and clears the image
 * and issue caches.
 */
package com.valnomex.whitelabel.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.hifimusik.R;

import java.util.List;

import unnamed.ApiCalls;
import unnamed.ArticleGalleryBaseFragment;
import unnamed.ArticleGalleryFragment;
import unnamed.ArticlePagerFragment;
import unnamed.ArticlePlayerFragment;
import unnamed.BaseReaderFragment;
import unnamed.CacheCleaner;
import unnamed.DisplayOptions;
import unnamed.GoogleAnalyticsManager;
import unnamed.Hotspot;
import unnamed.ImageLoader;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.Logger;
import unnamed.MediaPlaybackManager;
import unnamed.OrientationSettings;
import unnamed.ReaderFragment;
import unnamed.SearchResultsFragment;
import unnamed.SettingsManager;
import unnamed.StringUtils;
import unnamed.TocFragment;
import unnamed.WebFragment;
import unnamed.WebReaderFragment;

public class ReaderActivity extends BaseActivity {

    /**
     * Key into IssueCache and into every fragment builder; it is filled from the intent extras and
     * stays null when no intent was given.
     */
    protected String issueId;
    /**
     * One-based page to open first; onCreate hands pageNumber - 1 to the reader as a zero-based
     * start index.
     */
    protected int pageNumber;
    /**
     * Set in onCreate, either restored by tag or newly built, so it is null before onCreate; every
     * other use checks it first.
     */
    private BaseReaderFragment readerFragment;

    /**
     * A null hotspot and any type not listed in the switch do nothing.
     */
    public void openLink(Hotspot hotspot) {
        if (hotspot == null)
            return;

        FragmentManager fragmentManager;
        switch (hotspot.getType()) {
            case Hotspot.TYPE_INTERNAL_LINK_HOT: // internal page link
                String link = hotspot.getLink();
                try {
                    // The link of an internal hotspot must be a decimal page number; a link such
                    // as "abc" throws here, so it is neither tracked nor navigated, only logged.
                    int number = Integer.parseInt(link);
                    GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Internal", link);

                    if (readerFragment != null) {
                        readerFragment.goToPage(number);
                    }
                } catch (NumberFormatException e) {
                    Logger.verboseCaught(e);
                    Crashlytics.logException(e);
                }
                break;
            case Hotspot.TYPE_REGULAR_HOT: // article
                openArticle(hotspot, Hotspot.TYPE_REGULAR_HOT);
                break;
            case Hotspot.TYPE_CUSTOM_HOT: // custom article
                openArticle(hotspot, Hotspot.TYPE_CUSTOM_HOT);
                break;
            case Hotspot.TYPE_LINK_HOT:
            case Hotspot.TYPE_EXTERNAL_LINK_HOT:
            case Hotspot.TYPE_EXTERNAL_LINK_HOTPIN:
                link = hotspot.getLink();
                if (!TextUtils.isEmpty(link)) {
                    // Mail links open an email app built from the parsed recipient, subject, body
                    // and cc, and return before any web page is opened; an empty or null link
                    // skips this whole branch.
                    if (link.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(link);
                        Intent intent = StringUtils.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(intent);
                        return;
                    }
                    try {
                        fragmentManager = getSupportFragmentManager();

                        // Popping any earlier web page first keeps at most one on the back
                        // stack, so back returns straight to the reader.
                        fragmentManager.popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        WebFragment webFragment = WebReaderFragment.newBuilder().url(link).build();
                        GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "External", link);

                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        // Only the enter and pop-exit animations are set, so the reader underneath
                        // does not move, and add rather than replace keeps the reader alive below
                        // the web page.
                        transaction.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                .add(R.id.root_container, webFragment, WebFragment.class.getSimpleName())
                                .addToBackStack(WebFragment.class.getSimpleName())
                                .commit();
                    } catch (Exception err) {
                        Logger.debugCaught(err);
                        Crashlytics.logException(err);
                    }
                }

                break;
            case Hotspot.TYPE_VIDEO_HOT: // movie
                // Video links are tracked before resolving, then opened by any app that can view
                // the URI; if none can, they fall back to the same single web overlay that
                // external links use.
                link = hotspot.getLink();
                GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Movie", link);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                // Resolved outside the try, so only starting the activity or the fragment
                // transaction is guarded.
                boolean canHandle = canHandleIntent(i);
                try {
                    if (canHandle) {
                        startActivity(i);
                    } else {
                        fragmentManager = getSupportFragmentManager();
                        fragmentManager.popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        WebFragment webFragment = WebReaderFragment.newBuilder().url(link).build();

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                .add(R.id.root_container, webFragment, WebFragment.class.getSimpleName())
                                .addToBackStack(WebFragment.class.getSimpleName())
                                .commit();
                    }
                } catch (Exception err) {
                    Logger.debugCaught(err);
                    Crashlytics.logException(err);
                }
                break;
        }
    }

    /**
     * Shows the text-mode article the hotspot points to, looked up in the cached current issue; a
     * missing issue, a null article list or no matching id ends here with nothing shown. The
     * hotspot's own type, not hotspotType, decides the analytics label further down.
     */
    protected void openArticle(Hotspot hotspot, int hotspotType) {
        String textModeArticleId = hotspot.getTextModeArticleId();
        Issue currentIssue = IssueCache.getInstance().getIssue(issueId);
        if (currentIssue == null)
            return;

        List<XFormArticle> xFormItems = currentIssue.getXFormArticles();
        if (xFormItems == null)
            return;

        XFormArticle currentXFormArticle = null;
        for (XFormArticle xFormArticle : xFormItems) {
            // The first article whose id equals the hotspot's text-mode id wins.
            if (xFormArticle.getId().equals(hotspot.getTextModeArticleId())) {
                currentXFormArticle = xFormArticle;
                break;
            }
        }

        if (currentXFormArticle != null) {
            boolean hasGallery = !currentXFormArticle.getImages().isEmpty();
            boolean isText = !TextUtils.isEmpty(currentXFormArticle.getDescription());

            // Text takes precedence: an article with a description and images opens as text, one
            // with images only opens as a gallery, and one with neither opens nothing.
            if (isText) {
                showTextArticle(hotspot, textModeArticleId);
            } else if (hasGallery) {
                showGalleryArticle(hotspot, textModeArticleId);
            }
        }
    }

    /**
     * Tracks the hotspot as an article, or as a custom article, and opens the article overlay.
     * Tracking has its own try, so a failure there still lets the article open.
     */
    public void showTextArticle(Hotspot hotspot, String textModeArticleId) {
        try {
            if (hotspot.getType() == Hotspot.TYPE_REGULAR_HOT) {
                GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Article Textmode", null);
            } else if (hotspot.getType() == Hotspot.TYPE_CUSTOM_HOT) {
                GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Custom Article Textmode", null);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Logger.debugCaught(e);
        }

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Popping the earlier article overlay keeps at most one on the back stack.
            fragmentManager.popBackStack(ArticlePlayerFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The fragment is built by ArticlePagerFragment, but it is tagged with the
            // ArticlePlayerFragment name, which is the tag onBackPressed looks for.
            ArticlePlayerFragment currentFragment = ArticlePagerFragment
                    .newBuilder()
                    .setIssueAndArticle(issueId, textModeArticleId)
                    .build();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                    .add(R.id.root_container, currentFragment, ArticlePlayerFragment.class.getSimpleName())
                    .addToBackStack(ArticlePlayerFragment.class.getSimpleName())
                    .commit();
        } catch (Exception e) {
            Logger.debugCaught(e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Closes search results, then hides the in-reader search and jumps to the hotspot only in the
     * callback, after the search is hidden. Without a reader fragment only the results are closed.
     */
    public void showArticleById(final String id) {
        getSupportFragmentManager().popBackStack(SearchResultsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (readerFragment != null) {
            readerFragment.setSearchVisible(false, true, new Runnable() {
                @Override
                public void run() {
                    readerFragment.goToHotspot(id);
                }
            });
        }
    }

    /**
     * Same flow as showArticleById, but jumps to a page number.
     */
    public void showPage(final int page) {
        getSupportFragmentManager().popBackStack(SearchResultsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (readerFragment != null) {
            readerFragment.setSearchVisible(false, true, new Runnable() {
                @Override
                public void run() {
                    readerFragment.goToPage(page);
                }
            });
        }
    }

    /**
     * Gallery counterpart of showTextArticle; it uses the ArticleGalleryBaseFragment name as tag
     * and back-stack name, which onBackPressed checks after the article tag. Here tracking sits
     * outside the try.
     */
    public void showGalleryArticle(Hotspot hotspot, String textModeArticleId) {
        if (hotspot.getType() == Hotspot.TYPE_REGULAR_HOT) {
            GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Article Gallery", null);
        } else if (hotspot.getType() == Hotspot.TYPE_CUSTOM_HOT) {
            GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Custom Article Gallery", null);
        }

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack(ArticleGalleryBaseFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ArticleGalleryBaseFragment currentFragment = ArticleGalleryFragment
                    .builder()
                    .setIssueAndArticle(issueId, textModeArticleId)
                    .build();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                    .add(R.id.root_container, currentFragment, ArticleGalleryBaseFragment.class.getSimpleName())
                    .addToBackStack(ArticleGalleryBaseFragment.class.getSimpleName())
                    .commit();
        } catch (Exception e) {
            Logger.debugCaught(e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Closes the table of contents and jumps straight to the page without touching the search; a
     * null page only closes the table of contents. Overloads are chosen by static type:
     * showPage(5) runs the int version, showPage(Integer.valueOf(5)) runs this one.
     */
    public void showPage(Integer page) {
        getSupportFragmentManager().popBackStack(TocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (page != null) {
            if (readerFragment != null) {
                readerFragment.goToPage(page);
            }
        }
    }

    protected boolean canHandleIntent(Intent webIntent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(webIntent, 0);
        // True when at least one installed activity resolves the intent.
        return activities.size() > 0;
    }

    /**
     * Called from the subclass before super.onCreate, so issueId and pageNumber are ready when
     * onCreate builds the reader.
     */
    protected void readIntentExtras() {
        Intent i = getIntent();
        if (i != null) {
            issueId = i.getStringExtra("reader_issue_id_extra_key");

            // get the bookmark if available and show this page
            int bookmarkPage = i.getIntExtra("reader_bookmark_extra_key", 1);

            // get the start page if available
            int startPage = i.getIntExtra("reader_start_page_extra_key", 1);
            // A start page beyond 1 wins over the bookmark, and both default to 1: start 3 with
            // bookmark 7 gives 3, while a missing start page with bookmark 7 gives 7.
            pageNumber = startPage > 1 ? startPage : bookmarkPage;

            // Crash reports then carry the issue and page; onDestroy resets these keys.
            Crashlytics.setString("IssueId", issueId);
            Crashlytics.setInt("PageNumber", pageNumber);

        } else
            Crashlytics.logException(new Exception("Showing ReaderActivity without providing an intent"));
    }

    /**
     * Back closes the topmost overlay in a fixed order (TOC, search, article, gallery, web
     * page), then the in-reader search, and finishes only when neither is open.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Each check pops only the first overlay found and consumes the press.
            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.findFragmentByTag(TocFragment.class.getSimpleName());
                if (fragment != null) {
                    fragmentManager.popBackStack(TocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }

                fragment = fragmentManager.findFragmentByTag(SearchResultsFragment.class.getSimpleName());
                if (fragment != null) {
                    fragmentManager.popBackStack(SearchResultsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }

                fragment = fragmentManager.findFragmentByTag(ArticlePlayerFragment.class.getSimpleName());
                if (fragment != null) {
                    // Closing an article or gallery also clears the article key in crash reports.
                    Crashlytics.setString("CurrentArticleId", null);
                    fragmentManager.popBackStack(ArticlePlayerFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                fragment = fragmentManager.findFragmentByTag(ArticleGalleryBaseFragment.class.getSimpleName());
                if (fragment != null) {
                    Crashlytics.setString("CurrentArticleId", null);
                    fragmentManager.popBackStack(ArticleGalleryBaseFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }

                fragment = fragmentManager.findFragmentByTag(WebFragment.class.getSimpleName());
                if (fragment != null) {
                    fragmentManager.popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }
        } catch (Exception err) {
            Logger.debugCaught(err);
            Crashlytics.logException(err);
        }

        // A true result from hideSearch consumes the press instead of finishing.
        if (readerFragment != null && readerFragment.hideSearch()) {
            return;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply the orientation settings
        OrientationSettings settings = SettingsManager.getInstance().getSettings(true).getOrientations();
        boolean portrait = settings.isPortraitAllowed(this);
        boolean landscape = settings.isLandscapeAllowed(this);
        // Locks only when free rotation is off and exactly one orientation is allowed: portrait
        // allowed and landscape not gives a portrait lock. If both or neither are allowed, or free
        // rotation is on, the sensor decides.
        if (!settings.getFreeRotateInReader() && portrait != landscape) {
            // can rotate, but only to one side -> lock orientation
            if (portrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            // portrait or landscape mode allowed -> set sensor
            int sensorOrientation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // SCREEN_ORIENTATION_FULL_USER exists only from API 18.
                sensorOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
            } else {
                sensorOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            }

            setRequestedOrientation(sensorOrientation);
        }

        // Released in onDestroy on every destroy, not only when finishing.
        MediaPlaybackManager.getInstance().initialize(this);

        // set up image loader. Validate, that screen width is the screen's larger side, even
        // if in portrait mode. Because display width will be equal to screen width, which will
        // be smaller. Resulting in a lower than intended pow 2 size.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ImageLoader.init(getApplicationContext())
                .setDisplayOptions(
                        new DisplayOptions.Builder()
                                .setFormat(Bitmap.CompressFormat.JPEG)
                                .setPriority(DisplayOptions.Priority.LOW)
                                .setConfig(Bitmap.Config.RGB_565)
                                .setMaxSize(StringUtils.nextPowerOfTwo(size.x > size.y ? size.x : size.y))
                                .build()
                );

        // After recreation the fragment manager has already restored the reader under this tag, so
        // it is reused and a new one is built only when none exists.
        readerFragment = (BaseReaderFragment) (getSupportFragmentManager()).findFragmentByTag(BaseReaderFragment.class.getSimpleName());
        if (readerFragment == null) {
            readerFragment = ReaderFragment.newBuilder()
                    .issueId(issueId)
                    .startIndex(pageNumber - 1)
                    .build();
        }

        // Only on a fresh start: after recreation the restored reader is already in the container,
        // and the magazine-opened event is tracked once per opening, not again on each rotation.
        if (savedInstanceState == null) {
            System.gc();

            dismissDialog();

            final Issue cachedIssue = IssueCache.getInstance().getIssue(issueId);
            if (cachedIssue != null)
                GoogleAnalyticsManager.getInstance().trackMagazineOpened(cachedIssue);
            else
                Logger.error("WARNING! getCachedIssue returned null! Analytics can't fully init the read now!");

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // replace clears anything else in the container; commit is asynchronous, so the
            // transaction runs after the subclass has set the layout.
            fragmentTransaction
                    .replace(R.id.root_container, readerFragment, BaseReaderFragment.class.getSimpleName())
                    .commit();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // isFinishing separates a real exit from a destroy caused by recreation, so the saved
            // page and the caches survive rotation.
            if (isFinishing()) {
                if (readerFragment != null && issueId != null) {
                    // The reader's page is zero-based and is saved one-based, which is the inverse
                    // of the pageNumber - 1 passed in onCreate; page index 4 is saved as 5.
                    ApiCalls.saveCurrentPage(issueId, readerFragment.getCurrentPage() + 1);
                }

                GoogleAnalyticsManager.getInstance().onStop();

                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                CacheCleaner.clearAll();

                Crashlytics.setString("IssueId", null);
                Crashlytics.setInt("PageNumber", 0);
                Crashlytics.setString("CurrentArticleId", null);
            }

            System.gc();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Outside the try, so playback is released even when the cleanup above throws.
        MediaPlaybackManager.getInstance().release(this);
    }

    /**
     * Pops the top back-stack entry, whatever overlay it is; the View parameter lets layouts bind
     * it as a click handler.
     */
    public void onFragmentBack(View view) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only delegates: the extras of a new intent are not read, so the open issue and page stay
        // as they are.
        super.onNewIntent(intent);
    }

    /**
     * Shares a link built from tags on the tapped view; without a String URL tag nothing is
     * shared.
     */
    public void onShareButton(View view) {
        if (view == null)
            return;

        Object tagObj = view.getTag(R.id.share_url);
        Object articleIdTagObj = view.getTag(R.id.share_article_id);
        Object pageTagObj = view.getTag(R.id.share_page);

        if (!(tagObj instanceof String))
            return;

        String page = null;

        // A page tag wins, otherwise the reader's current page is used one-based; with neither,
        // nothing is shared.
        if (pageTagObj instanceof Integer)
            page = String.valueOf(pageTagObj);
        else if (readerFragment != null)
            page = String.valueOf(readerFragment.getCurrentPage() + 1);

        if (page == null)
            return;

        // With URL template "issue/{page}/article/{text_mode_article_id}", page 5 and article id
        // "a1", the link becomes "issue/5/article/a1"; without an article id the article part is
        // removed, giving "issue/5/".
        String link = ((String) tagObj).replace("{page}", page);

        if (articleIdTagObj instanceof String)
            link = link.replace("{text_mode_article_id}", (String) articleIdTagObj);
        else
            link = link.replace("article/{text_mode_article_id}", "");


        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Add default text to intent
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        // Choose someone to send to
        try {
            // A chooser with no title lets the user pick the app; a failure to start it is only
            // logged.
            startActivity(Intent.createChooser(sendIntent, null));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
