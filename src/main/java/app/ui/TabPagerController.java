package app.ui;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;
import pager.PagerHost;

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
   * @param uriList         List of page keys.
   * @param pager           The pager on screen.
   * @param listener        Page change listener, may be null.
   * @param callback        Callback, not used here.
   */
  public TabPagerController(final FragmentManager fragmentManager,
                            final List uriList,
                            final SwipeControlPager pager,
                            final PagerHost.OnPageChangeListener listener,
                            final TabPagerCallback callback) {
    this.pager = pager;

    this.adapter = new StoragePagerAdapter(fragmentManager, uriList);
    pager.setAdapter(this.adapter);
    // Keeps every page alive off screen, so swiping never destroys and recreates a page's
    // fragment.
    pager.setOffscreenPageLimit(this.adapter.getCount());

    if (listener != null) {
      // The pager's listener list may not exist yet, so it is created before adding.
      if (pager.onPageChangeListeners == null) {
        pager.onPageChangeListeners = new ArrayList<>();
      }
      pager.onPageChangeListeners.add(listener);
    }
  }

  /**
   * Select specific page.
   * @param uri Target page key.
   */
  public void selectPage(final String uri) {
    // Unknown keys are ignored; for duplicate keys indexOf selects the first occurrence.
    if (this.adapter.pageUris.contains(uri)) {
      this.pager.setCurrentItem(this.adapter.pageUris.indexOf(uri));
    }
  }
}
