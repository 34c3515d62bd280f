package com.valnomex.whitelabel.main;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import com.google.android.material.snackbar.Snackbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.popup.LoginPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.SimpleWebViewPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.hifimusik.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import androidx.appcompat.app.AlertDialog;
import unnamed.ApiCalls;
import unnamed.ApiResponse;
import unnamed.AppSettings;
import unnamed.ButtonHolder;
import unnamed.CategoryFragment;
import unnamed.GalleryFragment;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.IssueListener;
import unnamed.ItemOffsetDecoration;
import unnamed.KdWebViewFragment;
import unnamed.LinkPreloader;
import unnamed.Logger;
import unnamed.LoginManager;
import unnamed.MainThreadStoreAdapter;
import unnamed.PageConfig;
import unnamed.PurchaseEvent;
import unnamed.PurchaseManager;
import unnamed.ResultCallback;
import unnamed.SettingsEvent;
import unnamed.SettingsManager;
import unnamed.StoreEvent;
import unnamed.StoreFetchManager;
import unnamed.StringUtils;

/**
 * Main screen: the store list, the settings' user pages, feedback and login buttons, and the
 * category and web pages stacked over the list. The store holders only tag their views; the
 * click handlers wired from their layouts are here.
 */
public class MainActivity extends BaseActivity implements Observer {

    protected WrapContentDraweeView expandedCover;

    private LinearLayout userButtons;
    private Button feedbackButton;
    private Button loginButton;
    private GridLayoutManager layoutManager;
    private MainThreadStoreAdapter storeAdapter;
    private LinkPreloader linkPreloader;
    /**
     * The next page of a store with a single category, whose magazines the list shows in full;
     * null when there is none or a page is being loaded.
     */
    private String nextUrl;

    /**
     * Shows why an issue could not be loaded; a failure without a message is taken as offline.
     */
    private final ResultCallback<String> issueErrorCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String error) {
            MainActivity.this.onResult(error, R.string.no_internet_connection);
        }
    };

    /**
     * Called once the content view is set, as the views only exist from then on.
     */
    protected void setupViews() {
        userButtons = findViewById(R.id.user_buttons);
        feedbackButton = findViewById(R.id.feedback_button);
        loginButton = findViewById(R.id.login_button);

        // The same column count goes to both the layout manager and the adapter, so rows and spans
        // agree.
        int columns = CategoryFragment.getSpanCount(this);
        storeAdapter = MainThreadStoreAdapter.create(this);
        // Binding the last row asks for the next page.
        storeAdapter.setOnLoadedListener(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        });
        // Assigned before the span lookup below, which reads this field each time the list is laid
        // out.
        layoutManager = new GridLayoutManager(this, columns);
        // Magazines fill one column each; every other row spans the whole width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return storeAdapter.getItemViewType(position) == 5 ? 1 : layoutManager.getSpanCount();
            }
        });

        RecyclerView storeList = findViewById(R.id.store_list);
        storeList.setLayoutManager(layoutManager);
        // The 8 dp gap is converted to pixels for this screen; the (int) cast drops any fraction
        // of a pixel.
        storeList.addItemDecoration(new ItemOffsetDecoration((int) StringUtils.dpToPx(this, 8.0f), storeAdapter));
        storeList.setAdapter(storeAdapter);

        // Observing starts before the store is read, so no event between the two is missed.
        StoreFetchManager storeFetchManager = StoreFetchManager.getInstance();
        storeFetchManager.addObserver(this);
        SettingsManager.getInstance().addObserver(this);
        PurchaseManager.getInstance().addObserver(this);
        linkPreloader = new LinkPreloader(this);

        // Shows a store that was already fetched, which may be null; later stores arrive through
        // update.
        showStore(storeFetchManager.getStore(), columns);
        showSettings();
    }

    /**
     * columns may be null to keep the current count.
     */
    private void showStore(StoreObject store, Integer columns) {
        // A null store leaves categories null, so nextUrl is cleared and no page is asked for.
        List<Category> categories = store == null ? null : store.getNonEmptyCategories();
        // Paging only applies to a store with exactly one non-empty category; with none or
        // several, nextUrl stays null.
        nextUrl = categories != null && categories.size() == 1 ? categories.get(0).getNextUrl() : null;
        storeAdapter.setStore(store, columns);
    }

    /**
     * Appends the next page of the single category; does nothing when there is none.
     */
    private void loadNextPage() {
        // Kept in a final local so the callback can put it back when the page fails.
        final String url = nextUrl;
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Cleared while the page loads, so binding the last row again does not ask twice.
        nextUrl = null;
        ApiCalls.fetchCategory(url, new ResultCallback<ApiResponse<Category>>() {
            @Override
            public void onResult(ApiResponse<Category> response) {
                Category category;
                // A successful answer without a body is handled like a failure and asked for again
                // later.
                if (response.isSuccessful() && (category = response.getResponse()) != null) {
                    // A null next URL from the last page ends the paging.
                    nextUrl = category.getNextUrl();
                    storeAdapter.appendMagazines(category.getMagazines());
                } else {
                    // The page is asked for again the next time the last row is bound.
                    nextUrl = url;
                }
            }
        });
    }

    /**
     * Lays out the user page buttons, the feedback button and the login button from the current
     * settings. Main thread only.
     */
    private void showSettings() {
        AppSettings settings = SettingsManager.getInstance().getSettings(true);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Cleared first, since this runs again on every settings event and would otherwise add the
        // buttons twice.
        userButtons.removeAllViews();
        for (PageConfig page : settings.getUserButtons()) {
            ButtonHolder holder = new ButtonHolder(inflater.inflate(R.layout.holder_store_button, userButtons, false));
            holder.bind(page.getLabel());
            // onStoreButtonClick reads these two tags to decide what the button opens.
            holder.itemView.setTag(R.id.button_type, "page");
            holder.itemView.setTag(R.id.button_value, page);
            userButtons.addView(holder.itemView);
        }

        // An empty label leaves the feedback button hidden.
        new ButtonHolder(feedbackButton).bind(settings.getFeedbackButtonLabel());
        loginButton.setVisibility(settings.isHideLoginButton() ? View.GONE : View.VISIBLE);
        // A logged-in user's button takes the settings' colour, a guest's keeps the normal style.
        loginButton.getBackground().setColorFilter(LoginManager.getInstance().isUserLoggedIn()
            ? new PorterDuffColorFilter(settings.getLoggedInButtonColor(), PorterDuff.Mode.MULTIPLY) : null);
    }

    /**
     * Opens a link as asked: mail links in a mail app, otherwise in a popup or in a web page over
     * the store, each with the plain (simple) browser or the one that loads the page through the
     * API client.
     */
    private void openPage(String url, boolean simpleBrowser, boolean popup, boolean zoom) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Mail links never open in a web view. Without a mail app nothing opens, and the failure
        // is only logged.
        if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            try {
                startActivity(StringUtils.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
            } catch (ActivityNotFoundException e) {
                Logger.debugCaught(e);
            }
            return;
        }

        if (popup) {
            if (simpleBrowser) {
                new SimpleWebViewPopup.Builder(this).setUrl(url).show();
            } else {
                new WebViewPopup.Builder(this).setUrl(url).show();
            }
            return;
        }

        WebViewFragment fragment = simpleBrowser ? new KdWebViewFragment() : new WebViewFragment();
        fragment.setZoomEnabled(zoom);
        fragment.loadUrl(url, true);
        // The page is added over the list rather than replacing anything, so back pops just this
        // page.
        getSupportFragmentManager().beginTransaction()
            .add(R.id.container, fragment)
            .addToBackStack(WebViewFragment.class.getSimpleName())
            .commit();
    }

    private void openCategory(String categoryId) {
        CategoryFragment fragment = GalleryFragment.builder().setCategoryId(categoryId).build();
        // CategoryFragment.goBack pops the stack by this name.
        getSupportFragmentManager().beginTransaction()
            .add(R.id.container, fragment)
            .addToBackStack(CategoryFragment.class.getSimpleName())
            .commit();
    }

    /**
     * Downloads with the issue as the server has it now, so the page files are known.
     */
    private void downloadMagazine(Magazine magazine) {
        IssueCache.getInstance().getIssueByOrder(magazine, 4, new IssueListener() {
            @Override
            public void onIssueReady(Issue issue) {
                issue.startDownload();
            }
        }, issueErrorCallback);
    }

    private void confirmRemove(final Issue issue) {
        AppSettings settings = SettingsManager.getInstance().getSettings(true);
        String title = settings.getRemoveMagazinePopupLabel();

        new AlertDialog.Builder(this)
            .setTitle(TextUtils.isEmpty(title) ? getString(R.string.more_delete) : title)
            .setMessage(settings.getRemoveMagazinePopupText())
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting the files can take a while, so it runs off the main thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            issue.removeIssue();
                        }
                    });
                }
            })
            .show();
    }

    /**
     * Marks the magazine owned in every category of the store that lists it.
     */
    private void setMagazineOwned(String magazineId) {
        StoreObject store = StoreFetchManager.getInstance().getStore();
        if (store == null) {
            return;
        }

        for (Category category : store.getNonEmptyCategories()) {
            for (Magazine magazine : category.getMagazines()) {
                if (magazine.getId().equals(magazineId)) {
                    magazine.setOwned(true);
                }
            }
        }
    }

    /**
     * Opens the issue in the reader at its bookmark. The reader shows the pages as they download
     * and needs the XForm data, so the download is started (or just the XForm data fetched, when
     * all pages are there).
     */
    protected void onDataLoaded(Issue issue) {
        issue.startDownload();
        ReaderActivity_.intentBuilder(this)
            .extra("reader_issue_id_extra_key", issue.getId())
            .extra("reader_bookmark_extra_key", issue.getBookmark().getPage())
            .start();
    }

    /**
     * Loads the issue from the server, or from the cache when that fails, and opens it. view is
     * the view the user tapped and may be null.
     */
    protected void openMagazine(View view, Magazine magazine) {
        IssueCache.getInstance().getIssueByOrder(magazine, 4, new IssueListener() {
            @Override
            public void onIssueReady(Issue issue) {
                onDataLoaded(issue);
            }
        }, issueErrorCallback);
    }

    /**
     * An owned magazine is opened, any other one is offered for purchase.
     */
    public void onMagazineSelected(Magazine magazine) {
        if (magazine.isOwned()) {
            openMagazine(null, magazine);
        } else {
            PurchaseManager.getInstance().purchaseMagazine(magazine);
        }
    }

    /**
     * Shows message in a snackbar or, when it is empty, the string messageId; with neither nothing
     * is shown.
     */
    public void onResult(String message, Integer messageId) {
        Snackbar snackbar = null;
        if (!TextUtils.isEmpty(message)) {
            snackbar = makeSnackbar(message, Snackbar.LENGTH_LONG);
        } else if (messageId != null) {
            snackbar = makeSnackbar(messageId, Snackbar.LENGTH_LONG);
        }

        if (snackbar != null) {
            snackbar.show();
        }
    }

    /**
     * With purchase buttons hidden, a long press on a cover shows the magazine's large cover over
     * the screen; a tap on it or back hides it again.
     */
    public boolean onCoverLongClick(View view) {
        // Returning false leaves the long press unconsumed when there is no cover overlay in this
        // layout or purchase buttons are shown.
        if (expandedCover == null || !SettingsManager.getInstance().getSettings(true).isHidePurchaseButtons()) {
            return false;
        }

        // The tag is set by the store holder on the cover view; any other tag is ignored.
        Object magazine = view.getTag(R.id.magazine_object);
        if (!(magazine instanceof Magazine)) {
            return false;
        }

        String url = ((Magazine) magazine).getHighResCoverUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        expandedCover.setImageURI(Uri.parse(url));
        expandedCover.setVisibility(View.VISIBLE);
        return true;
    }

    public void onExpandedCoverClick(View view) {
        // The view tapped is the expanded cover itself.
        view.setVisibility(View.GONE);
    }

    public void onCoverClick(View view) {
        Object magazine = view.getTag(R.id.magazine_object);
        if (magazine instanceof Magazine) {
            onMagazineSelected((Magazine) magazine);
        }
    }

    public void onReadClick(View view) {
        Object magazine = view.getTag(R.id.magazine_object);
        if (magazine instanceof Magazine) {
            openMagazine(view, (Magazine) magazine);
        }
    }

    /**
     * Follows the more button's label: stops a running download, removes a complete one after
     * asking, and otherwise downloads.
     */
    public void onMoreClick(View view) {
        Object tag = view.getTag(R.id.magazine_object);
        if (!(tag instanceof Magazine)) {
            return;
        }

        final Magazine magazine = (Magazine) tag;
        Issue issue = IssueCache.getInstance().getIssue(magazine.getId());

        // A running download is checked first, so an issue that is still downloading is stopped
        // rather than removed.
        if (issue != null && issue.isDownloading()) {
            issue.stopDownload();
        } else if (issue != null && issue.getProgress() != 0 && issue.getProgress() == issue.getEndPage() * 3) {
            confirmRemove(issue);
        } else {
            // The download is passed to ensureFreeSpace as a callback instead of being started
            // here.
            StringUtils.ensureFreeSpace(this, new Runnable() {
                @Override
                public void run() {
                    downloadMagazine(magazine);
                }
            });
        }
    }

    public void onPurchaseClick(View view) {
        Object magazine = view.getTag(R.id.magazine_object);
        if (magazine instanceof Magazine) {
            PurchaseManager.getInstance().purchaseMagazine((Magazine) magazine);
        }
    }

    public void onBannerClick(View view) {
        Object link = view.getTag();
        if (link instanceof String) {
            // Banners always open as a zoomable page over the store, using the browser that loads
            // through the API client.
            openPage((String) link, false, false, true);
        }
    }

    public void onCategoryMoreClick(View view) {
        Object categoryId = view.getTag();
        if (categoryId instanceof String) {
            openCategory((String) categoryId);
        }
    }

    /**
     * The store's subscribe and external buttons and the settings' user page buttons.
     */
    public void onStoreButtonClick(View view) {
        Object type = view.getTag(R.id.button_type);
        Object value = view.getTag(R.id.button_value);

        if ("subscription".equals(type) && value instanceof Buttons) {
            final List<Subscription> subscriptions = ((Buttons) value).getSubscriptions();
            // With no subscriptions nothing happens, one is bought at once, and several are
            // offered by price.
            if (subscriptions.size() == 1) {
                PurchaseManager.getInstance().purchaseSubscription(subscriptions.get(0));
            } else if (subscriptions.size() > 1) {
                String[] prices = new String[subscriptions.size()];
                // The prices keep list order, so which in the dialog picks the matching
                // subscription.
                for (int index = 0; index < prices.length; index++) {
                    prices[index] = subscriptions.get(index).getAndroidPrice();
                }
                new AlertDialog.Builder(this)
                    .setTitle(R.string.button_subscribe)
                    .setItems(prices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseManager.getInstance().purchaseSubscription(subscriptions.get(which));
                        }
                    })
                    .show();
            }
        } else if ("external".equals(type) && value instanceof ExternalButton) {
            ExternalButton button = (ExternalButton) value;
            // External buttons always open in a popup; only the browser kind and zoom come from
            // the button.
            openPage(button.getUrl(), button.isUseSimpleBrowser(), true, button.isZoomControlsEnabled());
        } else if ("page".equals(type) && value instanceof PageConfig) {
            PageConfig page = (PageConfig) value;
            openPage(page.getUrl(), page.isUseSimpleBrowser(), page.isShowInPopupModal(), page.isZoomControlsEnabled());
        }
    }

    public void onFeedbackClick(View view) {
        String address = SettingsManager.getInstance().getSettings(true).getFeedbackAddress();
        // The address may be given with or without its mailto: scheme.
        openPage(address.startsWith("mailto:") ? address : "mailto:" + address, false, false, false);
    }

    public void onLoginClick(View view) {
        LoginPopup popup = new LoginPopup(this, new LoginPopup.Options(false, null));
        popup.loadLoginPage();
        popup.show();
    }

    @Override
    public void onBackPressed() {
        // An open expanded cover is closed first, and that press goes no further.
        if (expandedCover != null && expandedCover.getVisibility() == View.VISIBLE) {
            expandedCover.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receipts that failed verification are tried again whenever the store shows.
        PurchaseManager.getInstance().resumePendingVerifications(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // storeAdapter stays null until setupViews has run. Span count and adapter columns change
        // together so rows fit the new width.
        if (storeAdapter != null) {
            int columns = CategoryFragment.getSpanCount(this);
            layoutManager.setSpanCount(columns);
            storeAdapter.setColumns(columns);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every observer added in setupViews is removed, so the managers' observer lists no longer
        // hold this activity.
        StoreFetchManager.getInstance().deleteObserver(this);
        SettingsManager.getInstance().deleteObserver(this);
        PurchaseManager.getInstance().deleteObserver(this);
        // Only deregistered when setupViews created it.
        if (linkPreloader != null) {
            StoreFetchManager.getInstance().deleteObserver(linkPreloader);
            SettingsManager.getInstance().deleteObserver(linkPreloader);
        }
    }

    /**
     * Events may arrive on any thread; they are handled on the main thread, where the store list
     * is laid out.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        // Off the main thread the event is posted there and handled by this same method.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update(observable, data);
                }
            });
            return;
        }
        if (data instanceof StoreEvent) {
            StoreEvent event = (StoreEvent) data;
            switch (event.getType()) {
                case 1:
                    // An unchanged store is already shown.
                    if (!event.isSameOrCached()) {
                        showStore(event.getStoreObject(), null);
                    }
                    break;
                case 2:
                    onResult(null, R.string.no_internet_connection);
                    break;
                case 3:
                    // Cleared along with the list, so a page of the old store is never appended.
                    nextUrl = null;
                    storeAdapter.clear();
                    break;
                case 4:
                    // Only a cached store read just now is new to the list.
                    if (event.isSameOrCached()) {
                        showStore(event.getStoreObject(), null);
                    }
                    onResult(null, R.string.no_internet_connection);
                    break;
                default:
                    break;
            }
        } else if (data instanceof SettingsEvent) {
            // This already runs on the main thread, so runOnUiThread runs it at once. showSettings
            // only runs while isActive() is true.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActive()) {
                        showSettings();
                    }
                }
            });
            // Button styling and the hidden purchase buttons are read when rows are bound.
            storeAdapter.notifyDataChanged();
        } else if (data instanceof PurchaseEvent) {
            PurchaseEvent event = (PurchaseEvent) data;
            // An event without a state changes nothing.
            if (event.getState() == null) {
                return;
            }

            switch (event.getState()) {
                case PendingIssueUnlocked:
                case FreeIssueUnlocked:
                case PayedIssueUnlocked:
                case IssueAlreadyUnlocked:
                    // Without a magazine, no row is marked and no refresh is asked for.
                    if (event.getMagazine() != null) {
                        // The row is marked owned at once, so the list changes before the
                        // refreshed store arrives.
                        setMagazineOwned(event.getMagazine().getId());
                        storeAdapter.notifyDataChanged();
                        StoreFetchManager.getInstance().refresh();
                    }
                    break;
                default:
                    // Subscriptions and pending products can unlock any magazine, which only a
                    // new store shows.
                    StoreFetchManager.getInstance().refresh();
                    break;
            }
        }
    }
}
