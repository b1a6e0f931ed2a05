package app.ui;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;
import androidx.viewpager.widget.ViewPager;

/**
 * Controller for the tab pager.
 */
public class TabPagerController {

  /** Pager adapter. */
  public final StoragePagerAdapter adapter;
  /** The pager on screen. */
  public final SwipeControlPager pager;

  /**
   * Constructor.
   * @param fragmentManager Fragment manager.
   * @param pageKeys        List of page keys.
   * @param pager           The pager on screen.
   * @param listener        Page change listener, may be null.
   * @param callback        Callback, not used here.
   */
  public TabPagerController(final FragmentManager fragmentManager,
                            final List pageKeys,
                            final SwipeControlPager pager,
                            final ViewPager.OnPageChangeListener listener,
                            final TabPagerCallback callback) {
    this.pager = pager;

    this.adapter = new StoragePagerAdapter(fragmentManager, pageKeys);
    pager.setAdapter(this.adapter);
    // Keeps every page alive off screen, so swiping never destroys and recreates a page's
    // fragment.
    pager.setOffscreenPageLimit(this.adapter.getCount());

    if (listener != null) {
      pager.addOnPageChangeListener(listener);
    }
  }

  /**
   * Select specific page.
   * @param key Target page key.
   */
  public void selectPage(final String key) {
    // Unknown keys are ignored; for duplicate keys indexOf selects the first occurrence.
    if (this.adapter.pageKeys.contains(key)) {
      this.pager.setCurrentItem(this.adapter.pageKeys.indexOf(key));
    }
  }
}
