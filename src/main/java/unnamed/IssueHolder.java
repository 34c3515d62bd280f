/*
 * Binds one magazine row: a title, a cover, and either the owned buttons with a progress bar or a
 * purchase button. It keeps the download state current by observing the matching Issue. bindItem
 * first unregisters from the previously observed issue, then looks the issue up through IssueCache
 * and registers on the main thread before calling updateProgress. Later IssueAsset notifications
 * arrive in update, which reposts to the main thread and calls updateProgress again. The magazine
 * is stored as a tag on the cover and on the buttons, and the cover's tag decides whether a late
 * callback still matches the current binding.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.hifimusik.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class IssueHolder extends StoreItemViewHolder implements Observer {

    private TextView title;
    private WrapContentDraweeView cover;
    private Button readButton;
    private Button purchaseButton;
    private Button moreButton;
    private LinearLayout ownedButtons;
    private ProgressBar progressBar;

    /**
     * The Issue this holder is registered on as an Observer; it is read and replaced in bindItem
     * and in the main-thread runnables.
     */
    private Issue observedIssue;

    public IssueHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.issue_title);
        cover = itemView.findViewById(R.id.cover_image);
        ownedButtons = itemView.findViewById(R.id.owned_issue_buttons);
        // readButton and moreButton are looked up inside ownedButtons, so they appear and
        // disappear with that container.
        readButton = ownedButtons.findViewById(R.id.issue_read_button);
        moreButton = ownedButtons.findViewById(R.id.issue_more_button);
        purchaseButton = itemView.findViewById(R.id.issue_purchase_button);
        progressBar = itemView.findViewById(R.id.issue_progressbar);
    }

    /**
     * The progress scale is endPage × 3. With endPage 20 the bar's maximum is 60 and progress 30
     * shows half. The "more" button's label and tint follow three states: idle with zero progress,
     * idle with full progress, and anything else.
     */
    protected void updateProgress(Issue issue) {
        if (issue == null) {
            return;
        }

        if (moreButton != null) {
            Integer color = null;

            // Idle with nothing downloaded: the label offers a download, tinted with the secondary
            // colour.
            if (!issue.isDownloading() && issue.getProgress() == 0.0f) {
                moreButton.setText(R.string.more_download);

                color = Color.parseColor(SettingsManager.getInstance().getSettings(true).getButtonStyling().getSecondaryColor());

                // The filter is reapplied only when the colour differs from the one cached in the
                // magazine_color tag, so repeated progress calls don't keep resetting it.
                Integer prevColor = (Integer) moreButton.getTag(R.id.magazine_color);
                if (prevColor == null || prevColor.intValue() != color.intValue()) {
                    moreButton.getBackground().setColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY);

                    moreButton.setTag(R.id.magazine_color, color);
                }
            } else if (!issue.isDownloading() && issue.getProgress() == issue.getEndPage() * 3) {
                AppSettings settings = SettingsManager.getInstance().getSettings(true);
                String removeButtonText = settings.getRemoveMagazineButtonLabel();
                if (TextUtils.isEmpty(removeButtonText)) {
                    moreButton.setText(R.string.more_delete);
                } else {
                    moreButton.setText(removeButtonText);
                }

                ButtonStyling styling = settings.getButtonStyling();
                String dangerColor = styling.getDangerColor();
                // A null danger colour falls back to the secondary colour.
                if (dangerColor == null) {
                    dangerColor = styling.getSecondaryColor();
                }
                color = Color.parseColor(dangerColor);

                Integer prevColor = (Integer) moreButton.getTag(R.id.magazine_color);
                if (prevColor == null || prevColor.intValue() != color.intValue()) {
                    moreButton.getBackground().setColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY);

                    moreButton.setTag(R.id.magazine_color, color);
                }
            } else {
                // Downloading or partly downloaded: the generic "more" label, tinted with the
                // secondary colour.
                moreButton.setText(R.string.button_more);

                color = Color.parseColor(SettingsManager.getInstance().getSettings(true).getButtonStyling().getSecondaryColor());
                Integer prevColor = (Integer) moreButton.getTag(R.id.magazine_color);
                if (prevColor == null || prevColor.intValue() != color.intValue()) {
                    moreButton.getBackground().setColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY);

                    moreButton.setTag(R.id.magazine_color, color);
                }
            }
        }

        if (progressBar != null) {
            // Uses the same endPage × 3 scale as the full-download test, so a full bar and the
            // remove label appear together.
            progressBar.setMax(issue.getEndPage() * 3);
            progressBar.setProgress(issue.getProgress());
        }
    }

    @Override
    public void bindItem(Object object, final Activity activity) {
        if (!(object instanceof Magazine)) {
            return;
        }

        // Holders are reused for other magazines, so the old registration is dropped first;
        // otherwise the previous issue's updates would keep reaching this row.
        if (observedIssue != null) {
            observedIssue.deleteObserver(this);
        }

        final Magazine magazine = (Magazine) object;

        title.setText(magazine.getName() == null ? "" : magazine.getName());

        // A stored thumbnail of the cached issue's first storage page is preferred when that file
        // exists; otherwise the remote URL from getThumbUrl is used.
        Issue issue = IssueCache.getInstance().getIssue(magazine.getId());
        File asset = null;
        if (issue != null) {
            // get(0) needs at least one storage page; an empty list throws here, and
            // StoreAdapter.bindHolder catches and logs it.
            Page page = issue.getStoragePages().get(0);
            if (page != null && page.getThumbnailPath() != null) {
                asset = new File(page.getThumbnailPath());
                if (!asset.exists()) {
                    asset = null;
                }
            }
        }

        Uri thumbUri;
        if (asset != null && asset.exists()) {
            thumbUri = Uri.fromFile(asset);
        } else {
            thumbUri = Uri.parse(magazine.getThumbUrl(activity));
        }

        cover.setImageURI(thumbUri);
        // Set before the asynchronous lookup, so its callback can recognise a result meant for an
        // earlier binding.
        cover.setTag(R.id.magazine_object, magazine);
        // The callback may run on another thread, so observedIssue is set and observed on the
        // main thread, and only while the holder is still bound to this magazine.
        IssueCache.getInstance().getIssueByOrder(magazine, 0, new IssueListener() {

            @Override
            public void onIssueReady(final Issue item) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Reference comparison: a rebind to a different Magazine object, even an
                        // equal one, makes this result stale.
                        if (cover.getTag(R.id.magazine_object) != magazine) {
                            return;
                        }
                        observedIssue = item;
                        IssueHolder.this.observedIssue.addObserver(IssueHolder.this);
                        updateProgress(IssueHolder.this.observedIssue);
                    }
                });
            }
        }, null);
        // Owned magazines show the read and more buttons plus progress. Unowned ones show the
        // price; INVISIBLE, unlike GONE, keeps the bar's space in the layout.
        if (magazine.isOwned()) {
            ownedButtons.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.GONE);
        } else {
            purchaseButton.setVisibility(View.VISIBLE);
            ownedButtons.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);

            purchaseButton.setText(magazine.getPriceInfo());
            purchaseButton.setTag(R.id.magazine_object, magazine);
        }
        readButton.setTag(R.id.magazine_object, magazine);
        moreButton.setTag(R.id.magazine_object, magazine);

        AppSettings settings = SettingsManager.getInstance().getSettings(true);

        boolean hideShoppingButtons = settings.isHidePurchaseButtons();
        // When settings hide purchase buttons, every button goes away and a long press on the
        // cover goes to MainActivity; the early return skips the styling below.
        if (hideShoppingButtons) {
            ownedButtons.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);
            cover.setLongClickable(true);
            cover.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returns false for any other activity, so the long press isn't consumed.
                    return activity instanceof MainActivity && ((MainActivity) activity).onCoverLongClick(v);
                }
            });
            return;
        }

        ButtonStyling buttonStyling = settings.getButtonStyling();
        // Color.parseColor throws IllegalArgumentException on a malformed string, which ends the
        // bind at this point.
        int primaryColor = Color.parseColor(buttonStyling.getPrimaryColor());
        Integer secondaryColorInt = Color.parseColor(buttonStyling.getSecondaryColor());

        if (buttonStyling.getDropShadow()) {
            StringUtils.addTextShadow(readButton);
            StringUtils.addTextShadow(purchaseButton);
            StringUtils.addTextShadow(moreButton);
        }

        readButton.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

        purchaseButton.getBackground().setColorFilter(secondaryColorInt.intValue(), PorterDuff.Mode.MULTIPLY);

        moreButton.getBackground().setColorFilter(secondaryColorInt.intValue(), PorterDuff.Mode.MULTIPLY);
        // Records the tint just applied, so the comparison in updateProgress starts from the
        // colour actually on the button.
        moreButton.setTag(R.id.magazine_color, secondaryColorInt);
    }

    /**
     * Called by the observed Issue, possibly off the main thread; only IssueAsset payloads are
     * handled, and the views are updated through a posted runnable.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        if (data instanceof IssueAsset) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // An update posted before a rebind is dropped.
                    if (observable != observedIssue) {
                        return;
                    }
                    // Progress is then read from the issue the asset carries.
                    observedIssue = ((IssueAsset) data).getIssue();
                    updateProgress(IssueHolder.this.observedIssue);
                }
            });
        }
    }
}
