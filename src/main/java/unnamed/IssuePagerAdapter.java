package unnamed;

import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.renderer.OverlayView;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.hifimusik.R;

import java.util.List;

/**
 * The reader's pager of an issue. Each item is a reader_page view, a PageView with an OverlayView
 * of hotspot markers over it. In portrait an item is one page; in landscape it is a spread as
 * PageIndex counts them: spread s holds page indexes 2s-1 and 2s, so spread 0 has page 1 alone on
 * the right. Positions are the portrait index or the spread index, as the page change callback
 * gets them.
 */
public class IssuePagerAdapter extends PagerAdapter implements PageChangeListener {

    private final BaseReaderFragment readerFragment;
    private final Issue issue;
    private final boolean portrait;
    private final int count;

    /**
     * Items the pager holds, by position: the current one and those next to it. Only touched on
     * the main thread.
     */
    private final SparseArray<View> items = new SparseArray<>();
    /**
     * Moves work from other threads onto the main thread, where items may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ResultCallback<Integer> pageChangeCallback;
    /**
     * Applied in load, so a new item follows the current marker visibility.
     */
    private boolean visible = true;

    public IssuePagerAdapter(BaseReaderFragment readerFragment, Issue issue, boolean portrait) {
        this.readerFragment = readerFragment;
        this.issue = issue;
        this.portrait = portrait;

        // Fixed once, since the pager throws when the count changes without notifyDataSetChanged.
        // 6 pages give 4 spreads: [-, 0], [1, 2], [3, 4], [5, -].
        int pages = issue.getEndPage();
        // Without the zero check an empty issue would get one blank spread.
        count = portrait || pages == 0 ? pages : pages / 2 + 1;
    }

    public void setPageChangeCallback(ResultCallback<Integer> callback) {
        pageChangeCallback = callback;
    }

    /**
     * Gives the item showing the 0-based page index the page's current hotspots. May be called
     * from any thread; an item the pager does not hold takes them when it is created.
     */
    public void refreshMarkers(final int index) {
        // Posted because items may only be touched on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int position = getPosition(index);
                View item = items.get(position);
                if (item != null) {
                    setMarkers(position, (OverlayView) item.findViewById(R.id.overlay_view));
                }
            }
        });
    }

    /**
     * Reloads the items the pager holds at and next to the one showing the freshly downloaded
     * 0-based page index, so that they show the new files. May be called from any thread.
     */
    public void reloadAdjacent(final int page) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int position = getPosition(page);
                // Only held items are reloaded; those created later load the new files anyway.
                for (int i = position - 1; i <= position + 1; i++) {
                    View item = items.get(i);
                    if (item != null) {
                        load(i, item);
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the hotspot markers; hidden hotspots still answer taps.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;

        // Only held items change here; new items read the flag in load.
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).findViewById(R.id.overlay_view)
                    .setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private int getPosition(int index) {
        // Same as PageIndex.getSpreadIndex: indexes 1 and 2 give spread 1.
        return portrait ? index : (index + 1) / 2;
    }

    /**
     * 0-based index of the item's left (or only) page; -1 for the first spread.
     */
    private int getFirstIndex(int position) {
        // Spread 2 gives 3, so it shows page indexes 3 and 4.
        return portrait ? position : position * 2 - 1;
    }

    private void load(int position, View item) {
        final int first = getFirstIndex(position);
        final PageView pageView = item.findViewById(R.id.page_view);
        final OverlayView overlay = item.findViewById(R.id.overlay_view);
        // Read on every load, so a changed zoom setting applies to reloaded items.
        pageView.setMaxZoom(SettingsManager.getInstance().getSettings(true).getMaxZoom());

        // Issue.getPage gives null for an index outside the issue, which leaves that side blank.
        pageView.createBuilder(issue.getPage(first), portrait ? null : issue.getPage(first + 1))
                .withSize(issue.getPageWidth(), issue.getPageHeight())
                .withAnimatedListener(overlay::setViewport)
                .withSingleClickListener(new SingleClickListener() {
                    @Override
                    public boolean onSingleClick(float x, float y, int page) {
                        // page is 0 for the left side, so first + page is the tapped page's index.
                        return openHotspot(first + page, overlay.findTargetAt(x, y, page));
                    }
                })
                .load();
        pageView.startRendering();

        setMarkers(position, overlay);
        overlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setMarkers(int position, OverlayView overlay) {
        // Hotspot pages are 1-based.
        int first = getFirstIndex(position);
        // For spread 0 the left side is index -1, so page 0 is asked for.
        overlay.setMarkers(0, readerFragment.getHotspots(first + 1));
        if (!portrait) {
            // The right page is index first + 1, which is 1-based page first + 2.
            overlay.setMarkers(1, readerFragment.getHotspots(first + 2));
        }
        overlay.invalidate();
    }

    /**
     * Opens the tapped hotspot of the 0-based page index; a tap that hits none shows or hides the
     * bars.
     */
    private boolean openHotspot(int index, String id) {
        // With no hotspots for the page any tap toggles the bars.
        List<Hotspot> hotspots = readerFragment.getHotspots(index + 1);
        FragmentActivity activity = readerFragment.getActivity();

        // Links open only inside ReaderActivity; elsewhere the tap toggles the bars.
        if (id != null && hotspots != null && activity instanceof ReaderActivity) {
            for (Hotspot hotspot : hotspots) {
                if (id.equals(hotspot.getId())) {
                    ((ReaderActivity) activity).openLink(hotspot);
                    return true;
                }
            }
        }

        readerFragment.toggleBars();
        // Every tap counts as handled.
        return true;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View item = LayoutInflater.from(container.getContext())
                .inflate(R.layout.reader_page, container, false);
        container.addView(item);
        // Kept by position so refreshMarkers and reloadAdjacent can find it.
        items.put(position, item);
        load(position, item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View item = (View) object;
        // Removed first, so a posted refresh or reload no longer reaches this item.
        items.remove(position);
        // Leaving the window recycles the PageView.
        container.removeView(item);
        ((OverlayView) item.findViewById(R.id.overlay_view)).recycleMarkers();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The items are the views themselves, as instantiateItem returns them.
        return view == object;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ignored
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeCallback != null) {
            // position is the portrait index or the spread index, not a page index.
            pageChangeCallback.onResult(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ignored
    }
}
