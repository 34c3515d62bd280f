/*
 * Holds one issue's server metadata and tracks its local page assets, download progress and XForm
 * content, and reports changes to observers. Data arrives through Gson, the constructors, copyFrom
 * or the *Json setters. Download pages carry the server paths set by applyPageServices. Storage
 * pages carry local paths, found by scanning the issue directory or attached as files arrive.
 * startDownload lazily creates one PageDownloader; its listener updates progress, attaches each
 * arriving file to a storage page and notifies observers. startDownload also fires three XForm
 * requests, and the last of them to answer saves the issue through IssueCache; stopDownload and
 * removeIssue save state and drop the storage pages so the next access rescans disk.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue metadata deserialized by Gson, plus runtime download state. Observers receive IssueAsset,
 * ContentGroup, XFormArticleGroup and ContentSection objects, so every notify must be preceded by
 * setChanged or Observable drops it.
 */
public class Issue extends Observable
{
    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("page_width")
    private int mPageWidth;

    @Expose
    @SerializedName("page_height")
    private int mPageHeight;

    @Expose
    @SerializedName("publish_date")
    private String mPublishDate;

    /**
     * Page count; it sizes both page collections, and times three asset types it gives the
     * progress ceiling that startDownload checks.
     */
    @Expose
    @SerializedName("end_page")
    private int mEndPage;

    @Expose
    @SerializedName("xform_capable")
    private boolean mXFormCapable;

    @Expose
    @SerializedName("bookmark")
    private PageNumber mBookmark;

    /**
     * Raw map keyed by the 1-based page number as a string; applyPageServices casts each value to
     * String and uses it as the thumbnail path.
     */
    @Expose
    @SerializedName("preview_service")
    private Map mPreviewService;

    /**
     * Same keys as the preview map; the values become overlay paths.
     */
    @Expose
    @SerializedName("overlay_service")
    private Map mOverlayService;

    /**
     * Same keys as the preview map; the values become PDF paths.
     */
    @Expose
    @SerializedName("pdf_service")
    private Map mPDFService;

    @Expose
    @SerializedName("dynamic_content")
    private List<DynamicContent> mDynamicContent = new ArrayList<>();

    @Expose
    @SerializedName("share_url")
    private String mShareUrl;

    /**
     * Boxed so that an absent value can be seen; getAssetVersion treats null or anything below 1
     * as 1.
     */
    @Expose
    @SerializedName("asset_version")
    private Integer mAssetVersion;

    /**
     * Pages that carry server paths for downloading, built lazily from mEndPage or restored from
     * JSON; not exposed to Gson.
     */
    private List<Page> mDownloadPages;
    /**
     * Pages keyed by zero-based index that carry local file paths; set to null after a download
     * ends, stops or is removed, so the next getStoragePages call rescans the directory.
     */
    private SparseArray<Page> mStoragePages;

    private PageDownloader mDownloader;
    private boolean mIsDownloading;
    /**
     * Number of asset files known to be on disk, or the value the downloader reports; with three
     * file types per page, an issue is complete at mEndPage * 3.
     */
    private int mProgress;
    /**
     * Seconds since the epoch; boxed so getLastTimeRead can fill in the current time when it is
     * unset.
     */
    private Long mLastTimeRead;
    private final String TAG = "Issue";

    private List<XFormArticle> mXFormArticles;
    private List<XFormCategory> mXFormCategories;
    private List<Hotspot> mXFormHotspots;


    public Issue()
    {
    }


    /**
     * Builds an issue from stored data, then scans the issue directory so that progress and
     * storage page paths match the files already on disk.
     */
    public Issue(IssueData data)
    {
        mId = data.remoteId;
        mName = data.title;
        mEndPage = data.lastPage;
        mBookmark = new PageNumber(data.readingPage);
        mPageWidth = data.pageWidth;
        mPageHeight = data.pageHeight;

        mIsDownloading = false;
        mXFormCapable = false;
        mShareUrl = null;

        // Overlays are converted only when present; otherwise the field keeps its initial empty
        // list.
        if (data.overlays != null) {
            mDynamicContent = new ArrayList<>();
            for (PageOverlay overlay : data.overlays) {
                mDynamicContent.add(new DynamicContent(overlay));
            }
        }

        scanDownloadedFiles();
    }


    /**
     * A store magazine carries no page size or publish date, so these are reset to empty defaults.
     */
    public Issue(Magazine magazine)
    {
        mId = magazine.getId();
        mName = magazine.getName();
        mEndPage = magazine.getPages();
        mXFormCapable = magazine.isXformCapable();

        mPublishDate = "";
        mPageWidth = 0;
        mPageHeight = 0;
        mShareUrl = null;
    }


    /**
     * Lazily creates one Page per page, numbered from 1; e.g. mEndPage 3 gives pages numbered 1, 2
     * and 3 at indexes 0 to 2. The list is built once, so a later change to mEndPage does not
     * resize it.
     */
    private List<Page> getDownloadPages()
    {
        if (mDownloadPages == null) {
            mDownloadPages = new ArrayList<>();

            for (int i = 0; i < mEndPage; ++i) {
                Page page = new Page();
                page.setPageNumber(i + 1);
                mDownloadPages.add(page);
            }
        }
        return mDownloadPages;
    }


    /**
     * Fetches hotspots, articles and categories and saves the issue once all three requests have finished
     */
    private void fetchXFormData()
    {
        // Starts at three, one per request. Each callback decrements it whether or not its request
        // succeeded, so the third callback to answer, reaching zero, is the one that saves the
        // issue.
        final AtomicInteger finishCount = new AtomicInteger();
        finishCount.set(3);

        // hotspots
        ApiCalls.fetchXFormAssets(new ResultCallback<ApiResponse<List<Hotspot>>>()
            {
                @Override
                public void onResult(ApiResponse<List<Hotspot>> result)
                {
                    if (result.isSuccessful()) {
                        mXFormHotspots = result.getResponse();

                        Issue.this.setChanged();
                        // Observers receive the hotspots tagged with the issue id.
                        notifyObservers(new ContentGroup(mId, mXFormHotspots));
                    }
                    else {
                        Logger.error("Error fetching hotspots: " + result.getStatusCode());
                    }

                    if (finishCount.decrementAndGet() <= 0) {
                        IssueCache.getInstance().saveIssue(Issue.this);
                    }
                }
            },
            new ResultCallback<ApiResponse<List<XFormArticle>>>()
            {
                @Override
                public void onResult(ApiResponse<List<XFormArticle>> result)
                {
                    if (result.isSuccessful()) {
                        mXFormArticles = result.getResponse();

                        Issue.this.setChanged();
                        // Observers receive the articles tagged with the issue id.
                        notifyObservers(new XFormArticleGroup(mId, mXFormArticles));
                    }
                    else {
                        Logger.error("Error fetching articles: " + result.getStatusCode());
                    }

                    if (finishCount.decrementAndGet() <= 0) {
                        IssueCache.getInstance().saveIssue(Issue.this);
                    }
                }
            },
            new ResultCallback<ApiResponse<List<XFormCategory>>>()
            {
                @Override
                public void onResult(ApiResponse<List<XFormCategory>> result)
                {
                    if (result.isSuccessful()) {
                        mXFormCategories = result.getResponse();

                        Issue.this.setChanged();
                        // Observers receive the categories tagged with the issue id.
                        notifyObservers(new ContentSection(mId, mXFormCategories));
                    }
                    else {
                        Logger.error("Error fetching categories: " + result.getStatusCode());
                    }

                    if (finishCount.decrementAndGet() <= 0) {
                        IssueCache.getInstance().saveIssue(Issue.this);
                    }
                }
            },
        mId);
    }


    /**
     * Returns the cached downloader, or creates it once with a listener that turns each file event
     * into progress, page paths and notifications.
     */
    private PageDownloader getDownloader()
    {
        if (mDownloader != null) {
            return mDownloader;
        }

        // The last call reads the issue through a weak reference, so a last call after the issue is
        // gone skips the save.
        final WeakReference<Issue> weakReference = new WeakReference<>(this);

        mDownloader = new PageDownloader(this, new FileReadyListener()
        {
            @Override
            public void onFileReady(int progress, File file, boolean isLast)
            {
                // Events that arrive after stopDownload has cleared the flag are ignored, so a
                // stopped download changes neither progress nor pages.
                if (!mIsDownloading) {
                    return;
                }

                setProgress(progress);
                // The downloading flag stays true until the event flagged as last.
                setDownloading(!isLast);

                if (isLast) {
                    Issue weakObject = weakReference.get();
                    if (weakObject != null) {
                        IssueCache.getInstance().saveIssue(weakObject);
                        // Cleared after the last call so the next access rebuilds the pages from disk.
                        mStoragePages = null;
                    }
                }

                // An event with a file attaches the file to its storage page and announces that
                // page; an event without one only announces the issue status.
                if (file != null) {
                    attachPageFile(file);
                    notifyPageFile(file);
                }
                else {
                    notifyStatus();
                }
            }
        });

        return mDownloader;
    }


    /**
     * Announces the state of the whole issue, with no page, through an IssueAsset.
     */
    private void notifyStatus()
    {
        setChanged();
        notifyObservers(new IssueAsset(this));
    }


    // file names have the form <type>_<page index>.<extension>
    private void scanDownloadedFiles()
    {
        // An issue with no pages has nothing to scan and keeps its current progress.
        if (mEndPage == 0) {
            return;
        }

        File issueDirectory = getDownloader().getIssueDirectory();

        // A missing directory means nothing has been downloaded, so progress resets to 0.
        if (issueDirectory == null || !issueDirectory.exists()) {
            setProgress(0);
            return;
        }

        File[] assetFiles = issueDirectory.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // Partial .tmp downloads and the generated squared thumbnail are not page assets,
                // so they are not counted.
                return !filename.endsWith(".tmp") && !filename.startsWith("squared_thumbnail");
            }
        });

        if (assetFiles == null || assetFiles.length == 0) {
            setProgress(0);
            return;
        }

        int totalCount = 0;

        for (File assetFile : assetFiles) {
            String filename = assetFile.getName();
            if (TextUtils.isEmpty(filename)) {
                continue;
            }

            // Example: thumbnail_4.jpg gives index 4, which is the page numbered 5, and type
            // thumbnail.
            int index = Integer.valueOf(filename.substring(filename.indexOf('_') + 1, filename.indexOf('.')));
            Page page = getStoragePages().get(index);

            // An index outside 0 to mEndPage-1 has no page, so the file is skipped and not
            // counted.
            if (page == null) {
                continue;
            }

            switch (filename.substring(0, filename.indexOf('_'))) {
                case "pdf":
                    page.setPdfPath(assetFile.getPath());
                    break;
                case "overlay":
                    page.setOverlayPath(assetFile.getPath());
                    break;
                case "thumbnail":
                    page.setThumbnailPath(assetFile.getPath());
                    break;
                // An unknown type prefix skips the count increment.
                default:
                    continue;
            }

            ++totalCount;
        }

        // Progress becomes the number of recognised files; e.g. 10 pages with all pdf, overlay and
        // thumbnail files give 30, which startDownload treats as complete.
        setProgress(totalCount);
    }


    /**
     * Sets the local path on the storage page named by a newly downloaded file, using the same
     * <type>_<index> naming as the directory scan. A name whose index cannot be parsed is logged
     * and ignored.
     */
    private void attachPageFile(File file)
    {
        String name = file.getName();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        Page page = null;

        try {
            page = getStoragePages().get(Integer.valueOf(name.substring(name.indexOf('_') + 1, name.indexOf('.'))));
        }
        catch (Exception e) {
            Logger.verboseException(String.format(Locale.UK,
                "%s %s (%s)", TAG, mName == null ? "" : mName, mId == null ? "" : mId), e);
        }

        if (page == null) {
            return;
        }

        switch (name.substring(0, name.indexOf('_'))) {
            case "pdf":
                page.setPdfPath(file.getPath());
                break;
            case "overlay":
                page.setOverlayPath(file.getPath());
                break;
            case "thumbnail":
                page.setThumbnailPath(file.getPath());
                // Unknown type prefixes leave the page unchanged.
                break;
        }
    }


    /**
     * Announces one downloaded file to observers. If the index cannot be parsed, the notice still
     * goes out, with page -1 and a null type.
     */
    private void notifyPageFile(File file)
    {
        String name = file.getName();
        String pageType = null;
        int page = -1;

        try {
            page = Integer.valueOf(name.substring(name.indexOf('_') + 1, name.indexOf('.')));
            pageType = name.substring(0, name.indexOf('_'));
        }
        catch (Exception e) {
            Logger.debugException(String.format(Locale.UK,
                "%s %s (%s)", TAG, mName == null ? "" : mName, mId == null ? "" : mId), e);
        }

        setChanged();
        notifyObservers(new IssueAsset(this, page, pageType));
    }


    /**
     * Copies server URLs from the three service maps onto the download pages, looking each page up
     * by its 1-based number as a string; e.g. index 0 uses key "1". A page with no entry keeps its
     * current path.
     */
    public void applyPageServices()
    {
        List<Page> pages = getDownloadPages();

        for (int i = 0, pageCount = pages.size(); i < pageCount; ++i) {
            Page page = pages.get(i);
            String number = String.valueOf(i + 1);

            if (mPreviewService != null && mPreviewService.containsKey(number)) {
                page.setThumbnailPath((String) mPreviewService.get(number));
            }

            if (mOverlayService != null && mOverlayService.containsKey(number)) {
                page.setOverlayPath((String) mOverlayService.get(number));
            }

            if (mPDFService != null && mPDFService.containsKey(number)) {
                page.setPdfPath((String) mPDFService.get(number));
            }
        }
    }


    /**
     * Overwrites this issue with another issue's metadata and shares that issue's lists and page
     * collections by reference. The bookmark and last-read time are read through getters, so unset
     * values arrive already filled with defaults.
     */
    public Issue copyFrom(Issue issue)
    {
        mId = issue.mId;
        mName = issue.mName;
        mEndPage = issue.mEndPage;
        mXFormCapable = issue.mXFormCapable;
        mPublishDate = issue.mPublishDate;
        mPageWidth = issue.mPageWidth;
        mPageHeight = issue.mPageHeight;
        mBookmark = issue.getBookmark();
        mLastTimeRead = issue.getLastTimeRead();
        mShareUrl = issue.getShareUrl();

        mPreviewService = issue.mPreviewService;
        mOverlayService = issue.mOverlayService;
        mPDFService = issue.mPDFService;
        mDynamicContent = issue.mDynamicContent;

        mDownloadPages = issue.getDownloadPages();
        // Calling getStoragePages on the source may build and scan its pages before they are
        // shared.
        mStoragePages = issue.getStoragePages();

        int newAssetVersion = issue.getAssetVersion();

        // Both sides go through getAssetVersion, so an unset version counts as 1; e.g. a stored 1
        // against an incoming 2 discards local files, while null against 1 counts as a match.
        if (getAssetVersion() != newAssetVersion) {
            // the asset version changed, so the downloaded files are discarded

            setProgress(0);
            setDownloading(false);
            // removeIssue stops the download, deletes cached files, resets progress and saves, all
            // before the new version is recorded on the next line.
            removeIssue();
            setAssetVersion(newAssetVersion);
        }
        else {
            setProgress(issue.mProgress);
            setDownloading(issue.mIsDownloading);
        }

        // Observers hear about the merged state once, whichever branch ran.
        notifyStatus();
        return this;
    }


    public String getId()
    {
        return mId;
    }


    /**
     * Creates/gets an equal-sized version of the thumbnail image where content is centered
     * and background area is set to a default color.
     *
     * @param context  Context object
     * @return  path to the created/existing file, or null if it cannot be created
     */
    public String createSquaredThumbnail(Context context)
    {
        // Locks on the issue so that two callers do not draw and write the same file at the same
        // time.
        synchronized (this) {
            File issueDirectory = getDownloader().getIssueDirectory();

            if (issueDirectory == null || !issueDirectory.exists()) {
                return null;
            }

            File thumbnailFile = new File(issueDirectory, "squared_thumbnail.jpg");

            // An existing file is returned as it is, without checking it against the current page
            // thumbnail.
            if (thumbnailFile.exists()) {
                Logger.logDebug(TAG, "SquaredThumbnail exists! Returning: " + thumbnailFile.getAbsolutePath());
                return thumbnailFile.getAbsolutePath();
            }

            // Only the first page's thumbnail is used, decoded from its local path.
            Page page = getPage(0);
            if (page == null) {
                return null;
            }

            Bitmap original = BitmapFactory.decodeFile(page.getThumbnailPath());

            if (original == null) {
                return null;
            }

            // The side of the square is the longer edge; e.g. a 300x400 thumbnail gives a 400x400
            // canvas with the image drawn 50 pixels from the left and 0 from the top.
            int size = Math.max(original.getWidth(), original.getHeight());
            Bitmap squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(squared);

            // Context.getColor exists only from API 23; older versions use the Resources method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canvas.drawColor(context.getColor(R.color.notification_background));
            }
            else {
                canvas.drawColor(context.getResources().getColor(R.color.notification_background));
            }

            canvas.drawBitmap(original, (size - original.getWidth()) / 2, (size - original.getHeight()) / 2, null);

            // write it to a file
            FileOutputStream out = null;
            boolean written = false;
            try {
                out = new FileOutputStream(thumbnailFile.getAbsolutePath());
                // JPEG quality is 90; written records whether compress reported success.
                written = squared.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            catch (IOException e) {
                Logger.debugCaught(e);
            }
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A failed write leaves no partial file behind, so a later call tries again.
            if (!written) {
                thumbnailFile.delete();
                return null;
            }

            Logger.logDebug(TAG, "SquaredThumbnail created! Returning: " + thumbnailFile.getAbsolutePath());

            return thumbnailFile.getAbsolutePath();
        }
    }


    public void setAssetVersion(int assetVersion)
    {
        mAssetVersion = assetVersion;
    }


    public void setLastTimeRead(long lastTimeRead)
    {
        mLastTimeRead = lastTimeRead;
    }


    public void setBookmark(PageNumber bookmark)
    {
        mBookmark = bookmark;
    }


    public void setId(String id)
    {
        mId = id;
    }


    public void setXFormCapable(boolean xFormCapable)
    {
        mXFormCapable = xFormCapable;
    }


    public String getName()
    {
        return mName;
    }


    public void setEndPage(int endPage)
    {
        mEndPage = endPage;
    }


    public void setName(String name)
    {
        mName = name;
    }


    public void setDownloading(boolean downloading)
    {
        mIsDownloading = downloading;
    }


    /**
     * Turns a missing, zero or negative version into 1 and stores it, so callers always get at
     * least 1.
     */
    public int getAssetVersion()
    {
        if (mAssetVersion == null || mAssetVersion < 1) {
            mAssetVersion = 1;
        }

        return mAssetVersion;
    }


    public void setPageWidth(int pageWidth)
    {
        mPageWidth = pageWidth;
    }


    public void setPublishDate(String publishDate)
    {
        mPublishDate = publishDate;
    }


    public int getEndPage()
    {
        return mEndPage;
    }


    public void setPageHeight(int pageHeight)
    {
        mPageHeight = pageHeight;
    }


    public void setDynamicContentJson(String dynamicContentJson)
    {
        // Null JSON leaves the current list as it is.
        if (dynamicContentJson == null) {
            return;
        }

        mDynamicContent = StringUtils.fromJson(dynamicContentJson,
            new TypeToken<List<DynamicContent>>(){}.getType());
    }


    /**
     * Gets a list of dynamic content items of the desired type
     *
     * @param type  Type id of the dynamic content
     * @return  list of matching items, or null if the issue has no dynamic content
     */
    public List<DynamicContent> getDynamicContentOfType(String type)
    {
        // Returns null, not an empty list, when the issue has no dynamic content at all, but
        // returns an empty list when items exist and none match.
        if (mDynamicContent == null || mDynamicContent.size() == 0) {
            return null;
        }

        List<DynamicContent> list = new ArrayList<>();

        for (DynamicContent dynamicContent : mDynamicContent) {
            // Calling equals on type lets items with a null type simply not match; type itself
            // must not be null.
            if (type.equals(dynamicContent.getType())) {
                list.add(dynamicContent);
            }
        }

        return list;
    }


    public void setXFormHotspotsJson(String xFormHotspotsJson)
    {
        if (xFormHotspotsJson == null) {
            return;
        }

        mXFormHotspots = StringUtils.fromJson(xFormHotspotsJson,
            new TypeToken<List<Hotspot>>(){}.getType());
    }


    public boolean isXFormCapable()
    {
        return mXFormCapable;
    }


    /**
     * Gets later downloaded (or cached) article by id
     *
     * @param id  Article id
     * @return    Article or null if not yet available
     */
    public XFormArticle getXFormArticle(String id)
    {
        // Returns null until articles have been fetched or restored; otherwise a linear search
        // returns the first article with a matching id.
        if (mXFormArticles == null) {
            return null;
        }

        for (XFormArticle article : mXFormArticles) {
            if (id.equals(article.getId())) {
                return article;
            }
        }

        return null;
    }


    public String getPublishDate()
    {
        return mPublishDate;
    }


    public void setProgress(int progress)
    {
        mProgress = progress;
    }


    public int getPageWidth()
    {
        return mPageWidth;
    }


    public Page getPage(int index)
    {
        return getStoragePages().get(index);
    }


    public void setXFormArticlesJson(String xFormArticlesJson)
    {
        if (xFormArticlesJson == null) {
            return;
        }

        mXFormArticles = StringUtils.fromJson(xFormArticlesJson,
            new TypeToken<List<XFormArticle>>(){}.getType());
    }


    public int getPageHeight()
    {
        return mPageHeight;
    }


    public Page getDownloadPage(int index)
    {
        return getDownloadPages().get(index);
    }


    public void setXFormCategoriesJson(String xFormCategoriesJson)
    {
        if (xFormCategoriesJson == null) {
            return;
        }

        mXFormCategories = StringUtils.fromJson(xFormCategoriesJson,
            new TypeToken<List<XFormCategory>>(){}.getType());
    }


    public String getShareUrl()
    {
        // An empty value or the literal "false" is turned into null and stored, so callers test
        // only for null.
        if (TextUtils.isEmpty(mShareUrl) || mShareUrl.equals("false")) {
            mShareUrl = null;
        }

        return mShareUrl;
    }

    public void setShareUrl(String shareUrl)
    {
        mShareUrl = shareUrl;
    }


    /**
     * Updates the page download priority.
     *
     * @param page  Current page
     */
    public void updateDownloadIndex(int page)
    {
        // Only an active download can be reprioritised; otherwise the call does nothing.
        if (!mIsDownloading) {
            return;
        }

        getDownloader().prioritizePages(page);
    }


    public void setDownloadPagesJson(String downloadPagesJson)
    {
        if (downloadPagesJson == null) {
            return;
        }

        mDownloadPages = StringUtils.fromJson(downloadPagesJson,
            new TypeToken<List<Page>>(){}.getType());
    }


    public List<DynamicContent> getDynamicContent()
    {
        return mDynamicContent;
    }


    public String getDynamicContentJson()
    {
        // Passes "[]" as the fallback text to toJsonOr.
        return StringUtils.toJsonOr(mDynamicContent, new TypeToken<List<DynamicContent>>(){}.getType(), "[]");
    }


    public List<Hotspot> getXFormHotspots()
    {
        return mXFormHotspots;
    }


    public String getXFormHotspotsJson()
    {
        return StringUtils.toJsonOr(mXFormHotspots, new TypeToken<List<Hotspot>>(){}.getType(), "[]");
    }


    public List<XFormArticle> getXFormArticles()
    {
        return mXFormArticles;
    }


    public String getXFormArticlesJson()
    {
        return StringUtils.toJsonOr(mXFormArticles, new TypeToken<List<XFormArticle>>(){}.getType(), "[]");
    }


    public List<XFormCategory> getXFormCategories()
    {
        return mXFormCategories;
    }


    public String getXFormCategoriesJson()
    {
        return StringUtils.toJsonOr(mXFormCategories, new TypeToken<List<XFormCategory>>(){}.getType(), "[]");
    }


    public PageNumber getBookmark()
    {
        // Creates a default PageNumber on first use, so callers never get null.
        if (mBookmark == null) {
            mBookmark = new PageNumber();
        }

        return mBookmark;
    }


    public int getProgress()
    {
        return mProgress;
    }


    public boolean isDownloading()
    {
        return mIsDownloading;
    }


    public long getLastTimeRead()
    {
        // An unset time becomes the current time in whole seconds and is kept.
        if (mLastTimeRead == null) {
            mLastTimeRead = System.currentTimeMillis() / 1000;
        }

        return mLastTimeRead;
    }


    /**
     * Lazy-loads the list of pages that will contain the image assets. As opposed
     * to getDownloadPages, this method detects if assets have already been downloaded.
     *
     * @return  list of pages with attached images
     */
    public SparseArray<Page> getStoragePages()
    {
        if (mStoragePages == null) {
            mStoragePages = new SparseArray<>();

            for (int i = 0; i < mEndPage; ++i) {
                Page page = new Page();
                page.setPageNumber(i + 1);
                // Keys are zero-based indexes, while page numbers are 1-based.
                mStoragePages.put(i, page);
            }

            // The array is assigned before scanning, because scanDownloadedFiles reads it back
            // through this method.
            scanDownloadedFiles();
        }

        return mStoragePages;
    }


    public String getDownloadPagesJson()
    {
        return StringUtils.toJsonOr(getDownloadPages(), new TypeToken<List<Page>>(){}.getType(), "[]");
    }


    /**
     * Starts downloading the issue files if not all are present and fetches the XForm data
     */
    public void startDownload()
    {
        Logger.verbose(String.format("Download started for issue %s with id %s", mName, mId));

        // Complete means three files per page; e.g. 12 pages need progress 36. An issue at 36 that
        // is not downloading, or one already downloading, does not start the downloader again.
        if (!mIsDownloading && mProgress < mEndPage * 3) {
            mLastTimeRead = System.currentTimeMillis() / 1000;
            getDownloader().start();
        }

        // XForm data is requested on every call, even when no page download starts.
        fetchXFormData();
    }


    /**
     * Stops the download and saves the data
     */
    public void stopDownload()
    {
        Logger.verbose(String.format("Download stopped for issue %s with id %s", mName, mId));

        getDownloader().stop();
        // Clearing the flag makes the downloader listener ignore any later file events.
        mIsDownloading = false;

        notifyStatus();
        IssueCache.getInstance().saveIssue(this);

        // Dropped so that the next getStoragePages call rebuilds the pages from disk.
        mStoragePages = null;
    }


    /**
     * Stops and erases all files
     */
    public void removeIssue()
    {
        Logger.verbose(String.format("Issue %s with id %s removed", mName, mId));

        // stopDownload also notifies, saves and drops the storage pages before the files are
        // deleted.
        stopDownload();
        getDownloader().deleteCachedFiles();
        // Dropped again after deletion, so the next access scans the now emptied directory.
        mStoragePages = null;

        setProgress(0);
        // Saved again, or the next start reads the progress saved by stopDownload.
        IssueCache.getInstance().saveIssue(this);
        notifyStatus();
    }
}
