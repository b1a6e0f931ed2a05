package handlers;

import androidx.viewpager.widget.ViewPager;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/**
 * Page change listener of the home screen's tab pager: the selected page becomes the current tab,
 * which is saved with the state, and its drawer item is checked.
 */
public final class TabChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final HomeActivity activity;

    public TabChangeListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentTab = activity.pagerController.adapter.pageKeys.get(position);
        activity.checkNavigationItem(activity.currentTab);
    }
}
