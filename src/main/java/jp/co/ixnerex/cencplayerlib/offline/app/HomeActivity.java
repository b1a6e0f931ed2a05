/*
 * Hosts the offline home screen: a swipeable tab pager, a navigation drawer kept in step with it,
 * and a headless download fragment added by tag. The set of pages depends on resource switches and
 * on SD card presence. The download fragment calls back through the listener methods, which switch
 * tabs, reopen settings, reload the visible list or run pending-intent handling. Lifecycle hooks
 * run an update check on each new intent and each resume, a date-time check on resume or start
 * depending on SDK level, and a language check against the value stored in default preferences.
 * Static DownloadState fields are shared with other code: initialized gates pending-intent
 * handling, and overwriteChoice is reset to 0 when the screen pauses or stops.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import base.HostActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import handlers.HomeDrawerToggle;
import handlers.TabChangeListener;

import app.offline.BaseOfflineListFragment;

import app.offline.DownloadState;
import app.offline.OfflineUtils;

import app.offline.support.CallbackDispatcher;
import app.offline.support.DeferredTask;

import app.ui.StorageDestinationDialog;
import app.ui.TabPagerController;

import app.update.UpdateLauncher;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;
import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDateTimeCheckRunnable;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;

import app.ui.StoragePagerAdapter;

public class HomeActivity extends HostActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   OfflineDownloadFragment.OfflineDownloadListener {

    public static final int DEFAULT_INDEX = 0;

    public DrawerLayout drawerLayout = null;
    public Toolbar toolbar = null;
    public TabPagerController pagerController;
    /**
     * Saved under "current_position" in onSaveInstanceState and read back in onCreate; a restore
     * with no stored value falls back to "frg_browser".
     */
    public String currentTab;
    /**
     * handlePendingIntent acts only while this is true and clears it before acting, so each
     * setting of the flag is handled at most once.
     */
    public boolean fromPendingIntent = false;
    /**
     * Set in onCreate before setupViews, and decides the library tabs, the hidden library drawer
     * item and whether isVisibleToUser shows the storage prompt.
     */
    public boolean hasSdCard = false;

    /* Sync with menu items */
    public final Map<String, Integer> menuIdByTab = new HashMap<String,Integer>() {{
            put("frg_browser", R.id.offline_menu_browse);
            put("frg_library", R.id.offline_menu_library);
            put("frg_libraryAll", R.id.offline_menu_all);
            put("frg_libraryInternal", R.id.offline_menu_builtin_storage);
            put("frg_libraryExternal", R.id.offline_menu_sd_card);
            put("frg_download", R.id.offline_menu_download);
            put("frg_help", R.id.offline_menu_help);
            put("frg_privacyPolicies", R.id.offline_menu_privacy_policy);
        }};
    public boolean restoredFromState = false;
    /**
     * UI-less fragment registered under its class's simple name, so that the same instance can be
     * found again after the activity is recreated.
     */
    public OfflineDownloadFragment offlineFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_activity);

        // On recreation the fragment manager has already restored the tagged fragment, so it is
        // looked up here; adding a new one would leave two.
        if (null != savedInstanceState) {
            currentTab = savedInstanceState.getString("current_position", "frg_browser");
            restoredFromState = true;
            offlineFragment = (OfflineDownloadFragment) getSupportFragmentManager().findFragmentByTag(OfflineDownloadFragment.class.getSimpleName());
        } else {
            offlineFragment = new OfflineDownloadFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added without a container, so it has no view in the layout; the tag is what the
            // restore branch searches for.
            fragmentTransaction.add(offlineFragment, OfflineDownloadFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }

        // Default preference values are set before the views read them.
        // The flag lives in its own preferences file, so the defaults are written only once until
        // app data is cleared.
        PreferenceManager.setDefaultValues(this, R.xml.offline_preferences, false);

        // Must run before setupViews, which reads hasSdCard to pick the tabs and drawer items.
        hasSdCard = OfflineUtils.isStorageAvailable(this);
        setupViews();
        // Routes the launch intent through the same path as later intents, so close_myself and the
        // update check also apply on first start.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A quit link (BuiltinLauncher's /activity/quit/) starts this activity with close_myself:
        // it closes itself instead of handling the intent.
        if (intent.getBooleanExtra("close_myself", false)) {
            finish();
            return;
        }

        // intent to check for new app build
        CallbackDispatcher dispatcher = new CallbackDispatcher(this, intent);
        synchronized (UpdateLauncher.class) {
            UpdateLauncher.launchUpdateCheck(this, dispatcher, false);
        }
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        SwipeControlPager pager = (SwipeControlPager) findViewById(R.id.view_pager);

        // List order is page order. Example: browser on, SD card present, help off and privacy on
        // give frg_browser, frg_libraryAll, frg_libraryInternal, frg_libraryExternal, frg_download
        // and frg_privacyPolicies, six pages in all.
        ArrayList<String> fragmentTags = new ArrayList<String>();
        if (getResources().getBoolean(R.bool.offline_use_browser)) {
            fragmentTags.add("frg_browser");
        }

        if (hasSdCard) {
            fragmentTags.add("frg_libraryAll");
            fragmentTags.add("frg_libraryInternal");
            fragmentTags.add("frg_libraryExternal");
        } else {
            fragmentTags.add("frg_library");
        }

        fragmentTags.add("frg_download");

        if (getResources().getBoolean(R.bool.offline_use_help)) {
            fragmentTags.add("frg_help");
        }

        if (getResources().getBoolean(R.bool.offline_use_privacy_policy)) {
            fragmentTags.add("frg_privacyPolicies");
        }

        // Pager controller for the tabs.
        TabChangeListener listener = new TabChangeListener(this);
        pagerController = new TabPagerController(fragmentManager, fragmentTags, pager, listener, null);

        // getting shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.pref_key_offline_enable_swiping);
        // Swiping defaults to enabled when the key is absent; onActivityResult reads the same key
        // again after settings closes.
        boolean isSwipeEnabled = sharedPreferences.getBoolean(key, true);
        pager.setSwipeEnabled(isSwipeEnabled);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        /** Drawer toggle, or a locked drawer when it is not used **/
        if (getResources().getBoolean(R.bool.USE_DRAWER)) {
            // The toggle is registered as a drawer listener and synced right away, so its
            // indicator matches the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new HomeDrawerToggle(
                    this, this, drawerLayout, toolbar,
                             R.string.navigation_drawer_open,
                             R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();

        } else {
            // Locked closed, the drawer stays shut when it is not used.
            drawerLayout.requestDisallowInterceptTouchEvent(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (null != navigationView) {
            navigationView.setNavigationItemSelectedListener(this);
            Menu menu = navigationView.getMenu();
            // Drawer entries follow the same boolean resources that decided which pages were added
            // above.
            menu.findItem(R.id.offline_menu_browse).setVisible(getResources().getBoolean(R.bool.offline_use_browser));
            menu.findItem(R.id.offline_menu_help).setVisible(getResources().getBoolean(R.bool.offline_use_help));
            menu.findItem(R.id.offline_menu_privacy_policy).setVisible(getResources().getBoolean(R.bool.offline_use_privacy_policy));

            /** hide the library item that does not match the storage layout **/
            menu.findItem(hasSdCard ? R.id.offline_menu_library : R.id.offline_menu_library_with_sd).setVisible(false);
        }

        /** Check tab position and selected navigation item **/
        int initPosition = pagerController.pager.getCurrentItem();
        // The adapter's pageKeys are indexed by pager position, so this turns the current page
        // into its tag and checks the matching drawer item.
        checkNavigationItem(pagerController.adapter.pageKeys.get(initPosition));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true so the menu is shown; no items are added in this method.
        return true;
    }

    /**
     * Reads the extras of the download fragment's activity intent. With extra_downloading set, the
     * listener's onContentDeleted runs. Otherwise, with extra_downloaded set, onRefreshRequested
     * runs and the item in extra_content_id is opened. When this activity is the listener, these
     * calls select frg_download and frg_libraryAll respectively.
     */
    public final void handlePendingIntent() {
        if (fromPendingIntent) {
            fromPendingIntent = false;
            // The flag is already cleared at this point, so while the fragment is detached the
            // pending intent is not handled later.
            if (offlineFragment.getActivity() != null) {
                if (offlineFragment.getActivity().getIntent().getBooleanExtra("extra_downloading", false)) {
                    OfflineDownloadFragment.OfflineDownloadListener listener = offlineFragment.listener;
                    if (listener != null) {
                        listener.onContentDeleted();
                    }
                } else {
                    if (offlineFragment.getActivity().getIntent().getBooleanExtra("extra_downloaded", false)) {
                        int contentId = offlineFragment.getActivity().getIntent().getIntExtra("extra_content_id", -1);
                        OfflineDownloadFragment.OfflineDownloadListener offlineListener = offlineFragment.listener;
                        if (offlineListener != null) {
                            offlineListener.onRefreshRequested();
                        }
                        // -1 is the default used when extra_content_id is absent, and in that case
                        // no item is opened.
                        if (-1 != contentId) {
                            offlineFragment.openItem(contentId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean languageChanged = false;
        synchronized (UpdateLauncher.class) {
            UpdateLauncher.launchUpdateCheck(this, null, true);
        }

        // On M and below the date-time check runs on every resume; above M it runs in onStart. The
        // overwriteChoice reset below follows the same split.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            runDateTimeCheck();
        }

        // Compares language codes. Example: with "ja" stored and the device now on "en", "en" is
        // stored, languageChanged is set and a DeferredTask is posted after 100 ms. When nothing
        // is stored yet, the current code is stored and no change is flagged.
        String currentLocale = Locale.getDefault().getLanguage();
        String preferLocale = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_key_offline_i18n_language), "");

        if (TextUtils.isEmpty(preferLocale)) {
            saveLanguage(currentLocale);
        } else {
            if (!preferLocale.equals(currentLocale)) {
                languageChanged = true;
                saveLanguage(currentLocale);

                new Handler().postDelayed(new DeferredTask(this), 100);
            }
        }

        // A language change skips pending-intent handling for this resume.
        if (!languageChanged) {
            // Pending intents are handled here only while the offline service is ready; otherwise
            // onCacheCleared triggers them.
            if (DownloadState.initialized) {
                this.handlePendingIntent();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (DownloadState.overwriteChoice != 0) {
                DownloadState.overwriteChoice = 0;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above M the date-time check moves here from onResume, so it runs once per start rather
        // than on every resume.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            runDateTimeCheck();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (DownloadState.overwriteChoice != 0) {
                DownloadState.overwriteChoice = 0;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_help).setVisible(getResources().getBoolean(R.bool.offline_use_help));
        menu.findItem(R.id.action_privacy_policy).setVisible(getResources().getBoolean(R.bool.offline_use_privacy_policy));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Both settings launches use SETTINGS_REQUEST_CODE, so onActivityResult reapplies the
        // swipe setting after either one.
        if (itemId == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
        } else if (itemId == R.id.action_help) {
            pagerController.selectPage("frg_help");
        } else if (itemId == R.id.action_privacy_policy) {
            pagerController.selectPage("frg_privacyPolicies");
        } else if (itemId == R.id.action_exit) {
            finish();
        }
        // Returns false even for handled items, which by the Activity contract lets normal menu
        // processing continue, for example to fragments.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_position", currentTab);
    }

    @Override
    public void onBackPressed() {
        if (closeDrawer()) {
            return; // Close drawer if exist.
        }
        boolean handled = false;
        StoragePagerAdapter adapter = pagerController.adapter;
        ViewPager pager = pagerController.pager;
        // instantiateItem followed by finishUpdate is the PagerAdapter way to get the fragment of
        // the current page.
        androidx.fragment.app.Fragment fragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        adapter.finishUpdate(pager);

        // go back in the browser history first
        if (fragment instanceof BrowserFragment) {
            BrowserFragment browserFragment = (BrowserFragment) fragment;
            if (browserFragment.webView.canGoBack()) {
                browserFragment.webView.goBack();
                handled = true;
            }
        }

        // Default Back handling runs only when no drawer was closed and the browser page had no
        // history to go back through.
        if (!handled) super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Every listed id overwrites this default; any unlisted id returns before the default is
        // used.
        String tag = "frg_privacyPolicies";
        int id = item.getItemId();

        /* check tag */
        if (id == R.id.offline_menu_browse) {
            tag = "frg_browser";
        } else if (id == R.id.offline_menu_library) {
            tag = "frg_library";
        } else if (id == R.id.offline_menu_all) {
            tag = "frg_libraryAll";
        } else if (id == R.id.offline_menu_builtin_storage) {
            tag = "frg_libraryInternal";
        } else if (id == R.id.offline_menu_sd_card) {
            tag = "frg_libraryExternal";
        } else if (id == R.id.offline_menu_download) {
            tag = "frg_download";
        } else if (id == R.id.offline_menu_help) {
            tag = "frg_help";
        } else if (id == R.id.offline_menu_privacy_policy) {
            tag = "frg_privacyPolicies";
        } else {
            // Any item not listed above, such as offline_menu_library_with_sd, only closes the
            // drawer and is still reported as handled.
            closeDrawer();
            return true;
        }

        showTab(tag);
        closeDrawer();
        return true;
    }

    public final void showTab(String tag) {
        final String currentTag = tag;
        // The page is selected 100 ms later on this thread's looper, so closeDrawer in
        // onNavigationItemSelected has already run. Each call posts its own runnable, so with
        // quick calls the last tag wins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pagerController.selectPage(currentTag);
            }
        }, 100);
    }

    public final boolean closeDrawer() {
        DrawerLayout drawer = this.drawerLayout;

        // Returns true only when an open drawer was closed, which lets onBackPressed consume the
        // Back press.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
            return true;
        }

        return false;
    }

    public final void checkNavigationItem(final String tag) {
        Integer menuId = 0;
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (null != navigationView) {
            // Without a navigation view, or for a tag missing from menuIdByTab, no item is
            // checked.
            menuId = menuIdByTab.get(tag);
            if (menuId != null) {
                navigationView.setCheckedItem(menuId);
            }
        }
    }

    /**
     * Request code for both SettingsActivity launches; onActivityResult keys on it and ignores the
     * result code.
     */
    private static final int SETTINGS_REQUEST_CODE = 1000;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SettingsFragment shows the swipe option only when USE_DRAWER is set, which matches this
        // check.
        if (SETTINGS_REQUEST_CODE == requestCode && getResources().getBoolean(R.bool.USE_DRAWER)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String key = getString(R.string.pref_key_offline_enable_swiping);

            boolean isSwipeEnabled = sharedPreferences.getBoolean(key, true);
            pagerController.pager.setSwipeEnabled(isSwipeEnabled);
        }
    }

    /**
     * Runs the check on a new thread but joins it at once, so the calling lifecycle method waits
     * until it finishes. An interrupt only prints a stack trace, and the caller then carries on.
     */
    public final void runDateTimeCheck() {
        if (OfflineUtils.isDateTimeSettingRequired(this)) {
            Thread thread = new Thread(new OfflineDateTimeCheckRunnable(this));
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveLanguage(String currentLocale) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.pref_key_offline_i18n_language), currentLocale);
        // apply writes in the background, but the next read of this key in the same process
        // already sees the new value.
        editor.apply();
    }

    @Override
    public void onContentDeleted() {
        showTab("frg_download");
    }

    @Override
    public void onRefreshRequested() {
        showTab("frg_libraryAll");
    }

    @Override
    public void onCacheCleared() {
        // Second route into pending-intent handling, for when DownloadState was not yet
        // initialized at onResume.
        this.handlePendingIntent();
    }

    /**
     * Checks whether the destination storage has been initialized; with an SD card present
     * and no choice made yet, the storage selector is shown.
     * @return false while the storage selector is shown, true otherwise.
     */
    @Override
    public boolean isVisibleToUser() {
        String key = getString(R.string.pref_key_offline_initialized_destination_storage);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Without an SD card there is nothing to choose, so true is returned even if no
        // destination was stored. With an SD card, each call made before a destination is stored
        // shows a new selector.
        if (sharedPreferences.getBoolean(key, false)) {
            return true;
        } else if (hasSdCard) {
            /* ask user, destination storage prompt */
            StorageDestinationDialog dialog = new StorageDestinationDialog();
            // Targets offlineFragment with request code 2000, so the dialog is tied to the
            // download fragment rather than to this activity.
            dialog.setTargetFragment(offlineFragment, 2000);
            dialog.show(getSupportFragmentManager(), "storage_selector");
            return false;
        }

        return true;
    }

    @Override
    public void onRetakeLicense() {
        // Uses the same request code as the settings menu item, so the swipe setting is read again
        // on return.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    @Override
    public void onListChanged() {
        StoragePagerAdapter adapter = pagerController.adapter;
        ViewPager pager = pagerController.pager;
        // Finds the current page as onBackPressed does; only list pages reload, and any other page
        // ignores the change.
        androidx.fragment.app.Fragment fragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        adapter.finishUpdate(pager);
        if (fragment instanceof BaseOfflineListFragment) {
            ((BaseOfflineListFragment) fragment).reloadList();
        }
    }
}
