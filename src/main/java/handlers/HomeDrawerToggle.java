/*
 * Attaches the home screen's navigation drawer to its toolbar button. Each time the drawer
 * finishes opening, it checks the drawer item of the activity's current tab.
 */
package handlers;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/**
 * Drawer toggle of the home screen; an opened drawer shows the current tab's item as checked.
 */
public final class HomeDrawerToggle extends ActionBarDrawerToggle {
    public final HomeActivity homeActivity;

    public HomeDrawerToggle(Activity activity, HomeActivity homeActivity, DrawerLayout drawerLayout,
                            Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.homeActivity = homeActivity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The base call moves the toolbar icon to its open state and sets its content description.
        // Without it, the icon would stay as it was.
        super.onDrawerOpened(drawerView);
        // Reads currentTab when the drawer opens rather than caching it, because TabChangeListener
        // rewrites that field on every page change.
        homeActivity.checkNavigationItem(homeActivity.currentTab);
    }
}
