package unnamed;

import android.support.v4.view.ViewPager;

/**
 * Gives this package its own type for ViewPager page-change callbacks, with no added members.
 */
public interface PageChangeListener  extends ViewPager.OnPageChangeListener
{

}
