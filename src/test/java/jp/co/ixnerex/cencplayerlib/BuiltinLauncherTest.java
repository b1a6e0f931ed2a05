/*
 * Robolectric tests for BuiltinLauncher, the activity that handles the app's builtin.web links.
 * Each test opens a link as an ACTION_VIEW intent and lets the activity run through setup. It then
 * reads either the stored home page from the default shared preferences or the next activity the
 * launcher started. Results are read only after open has returned, so every launch effect has
 * already happened.
 */
package jp.co.ixnerex.cencplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.gigaadvance.mrdp.R;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuiltinLauncherTest {
    /**
     * setup runs create, start and resume, so whatever the launcher does on launch is finished
     * when this returns.
     */
    private static BuiltinLauncher open(String link) {
        return Robolectric.buildActivity(BuiltinLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /**
     * Returns null when no home page was stored, so comparing it with an expected string fails
     * instead of matching an empty default.
     */
    private static String portal() {
        Application app = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_portal_uri), null);
    }

    @Test
    public void configLinkStoresTheHomePageAndOpensTheHomeScreen() {
        // The home value is percent-encoded, and the stored value is expected decoded: %3A becomes
        // ':' and %2F becomes '/'.
        BuiltinLauncher launcher = open("com.gigaadvance.mrdp:builtin.web:/config/?home=http%3A%2F%2F127.0.0.1%3A8080%2Fhelp.html");

        assertEquals("http://127.0.0.1:8080/help.html", portal());
        assertEquals(HomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aMalformedHomeStoresTheDefaultPage() {
        // 'nowhere' has no scheme or host, and the launcher is expected to store the app's default
        // page instead of the given value.
        open("com.gigaadvance.mrdp:builtin.web:/config/?home=nowhere");

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_default_page_uri), portal());
    }

    @Test
    public void startLinkOpensTheUriInTheNamedApp() {
        // The parameters of this link are separated by ';' rather than '&'.
        BuiltinLauncher launcher = open("com.gigaadvance.mrdp:builtin.web:/start/?package=org.example.viewer;uri=http%3A%2F%2F127.0.0.1%3A8080%2F");

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://127.0.0.1:8080/", next.getDataString());
        assertEquals("org.example.viewer", next.getPackage());
        // Besides the target package, the view intent carries the app's own id and a new-tab flag
        // as extras.
        assertEquals("com.gigaadvance.mrdp", next.getStringExtra("com.android.browser.application_id"));
        assertTrue(next.getBooleanExtra("create_new_tab", false));
    }

    @Test
    public void startLinkWithoutPackageOrAnUnknownAppOpensNothing() {
        // A link with no package and a link naming a package that is not installed both leave
        // nothing started.
        assertNull(shadowOf(open("com.gigaadvance.mrdp:builtin.web:/start/?uri=http%3A%2F%2F127.0.0.1%3A8080%2F")).getNextStartedActivity());
        assertNull(shadowOf(open("com.gigaadvance.mrdp:builtin.web:/start/?package=org.example.missing")).getNextStartedActivity());
    }

    @Test
    public void quitLinkClosesTheHomeScreen() {
        Intent quit = shadowOf(open("com.gigaadvance.mrdp:builtin.web:/activity/quit/")).getNextStartedActivity();
        assertTrue(quit.getBooleanExtra("close_myself", false));

        // The quit intent is fed to a real HomeActivity to check that the close_myself extra makes
        // it finish right after setup.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, quit).setup().get();
        assertTrue(home.isFinishing());
    }

    @Test
    public void systemLinkIsNotHandledHereAndOpensTheHomeScreen() {
        // A system link sent straight to BuiltinLauncher must not change the developer-options
        // setting; routing of system links is tested in LaunchActivityTest.
        BuiltinLauncher launcher = open("com.gigaadvance.mrdp:system:/config/?developer_options_enabled=true");

        // Reads the developer-options store under the file name PreferenceHelper gives, which need
        // not be the default preferences file.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                devoptions.PreferenceHelper.getPreferencesName(launcher), 0).contains(launcher.getString(R.string.pref_key_use_dev_options)));
        assertEquals(HomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
