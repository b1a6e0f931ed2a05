/*
 * Robolectric tests of the home activity's web tabs. Each test builds and sets up a HomeActivity,
 * then pulls a tab fragment out of the pager adapter by its page key. The tests check which page
 * each tab loads, and that a stored portal address wins over the default. They also check that the
 * back and forward menu items walk the WebView history and finally leave the activity. The last
 * test checks that only links in the app's own scheme go to BuiltinLauncher.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.gigaadvance.mrdp.R;

import jp.co.ixnerex.cencplayerlib.BuiltinLauncher;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    /**
     * Returns the fragment for a page key. Its webView exists only after the adapter's pending
     * fragment transaction is run.
     */
    private static BaseBrowserFragment tab(HomeActivity home, String key) {
        StoragePagerAdapter adapter = home.pagerController.adapter;
        BaseBrowserFragment fragment = (BaseBrowserFragment) adapter.instantiateItem(home.pagerController.pager, adapter.pageKeys.indexOf(key));
        // finishUpdate commits the transaction started by instantiateItem. Without it the fragment
        // has no view yet, and webView would be null.
        adapter.finishUpdate(home.pagerController.pager);
        return fragment;
    }

    @Test
    public void tabsLoadThePortalHelpAndPrivacyPages() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Robolectric's WebView reports the last URL passed to loadUrl, so this checks what each
        // tab loaded at creation.
        assertEquals(home.getString(R.string.app_default_page_uri), tab(home, "frg_browser").webView.getUrl());
        assertEquals(home.getString(R.string.app_help_default_page_uri), tab(home, "frg_help").webView.getUrl());
        assertEquals(home.getString(R.string.app_privacy_policy_page_url), tab(home, "frg_privacyPolicies").webView.getUrl());
    }

    @Test
    public void aStoredPortalPageWinsOverTheDefault() {
        // commit writes synchronously, so the value is in place before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_portal_uri), "http://127.0.0.1:8080/links.html").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("http://127.0.0.1:8080/links.html", tab(home, "frg_browser").webView.getUrl());
        // The stored value changes only the portal tab; the help tab keeps its resource default.
        assertEquals(home.getString(R.string.app_help_default_page_uri), tab(home, "frg_help").webView.getUrl());
    }

    @Test
    public void menuWalksTheWebHistoryThenLeavesTheActivity() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BaseBrowserFragment browser = tab(home, "frg_browser");
        WebView web = browser.webView;
        // After these two pushes the history holds two entries, and the current one is help.html.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8080/");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8080/help.html");

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertEquals("http://127.0.0.1:8080/", web.getUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward));
        assertEquals("http://127.0.0.1:8080/help.html", web.getUrl());

        // The first back returns to the root page. The second finds no history left, so it
        // finishes the activity.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertTrue(home.isFinishing());
    }

    @Test
    public void appLinksInAPageGoToTheBuiltinLauncherAndOthersStayInTheTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = tab(home, "frg_browser").webView;

        // An http URL's scheme is not the package name, so false lets the WebView load it in the
        // tab.
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/help.html"));
        // The scheme equals the app's package name, so the client starts BuiltinLauncher with the
        // whole URL and returns true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.gigaadvance.mrdp:builtin.web:/activity/quit/"));
        // The started intent is read from the home activity.
        Intent launch = shadowOf(home).getNextStartedActivity();
        assertEquals(BuiltinLauncher.class.getName(), launch.getComponent().getClassName());
        assertEquals(Uri.parse("com.gigaadvance.mrdp:builtin.web:/activity/quit/"), launch.getData());
    }
}
