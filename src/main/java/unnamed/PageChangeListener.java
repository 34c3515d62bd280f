/*
 * Names the ViewPager page-change listener locally and adds no methods.
 */
package unnamed;

import androidx.viewpager.widget.ViewPager;

public interface PageChangeListener  extends ViewPager.OnPageChangeListener
{

}
