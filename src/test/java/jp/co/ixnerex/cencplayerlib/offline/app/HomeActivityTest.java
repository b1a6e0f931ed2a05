/*
 * Robolectric tests for HomeActivity's tab pager and its headless download fragment. One test maps
 * a drawer menu item to a ViewPager page through the adapter's ordered page keys. The other
 * recreates the activity through its controller and counts OfflineDownloadFragment instances in
 * the fragment manager.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.gigaadvance.mrdp.R;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Arrays;

import app.ui.DownloadFragment;
import app.ui.HelpFragment;
import app.ui.LibraryFragment;
import app.ui.StoragePagerAdapter;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void drawerItemsSwitchToTheirTabs() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.view_pager);
        StoragePagerAdapter adapter = (StoragePagerAdapter) pager.getAdapter();
        // The order of pageKeys fixes each tab's pager index, so the download drawer item must
        // land on index 2.
        assertEquals(Arrays.asList("frg_browser", "frg_library", "frg_download", "frg_help", "frg_privacyPolicies"), adapter.pageKeys);
        assertTrue(adapter.getItem(1) instanceof LibraryFragment);
        assertTrue(adapter.getItem(2) instanceof DownloadFragment);
        assertTrue(adapter.getItem(3) instanceof HelpFragment);

        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.offline_menu_download, 0);
        // The tab switch is posted, so 200 ms of simulated time pass before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(2, pager.getCurrentItem());
        assertEquals("frg_download", home.currentTab);
    }

    @Test
    public void theDownloadFragmentIsAddedOnceAndFoundAfterRecreation() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        OfflineDownloadFragment first = controller.get().offlineFragment;

        // recreate destroys the activity and builds a new one, restoring fragments from saved
        // state as a configuration change does.
        controller.recreate();

        HomeActivity recreated = controller.get();
        assertSame(recreated.offlineFragment, recreated.getSupportFragmentManager().findFragmentByTag("OfflineDownloadFragment"));
        // Counts the restored and the newly added fragments together; a count of one means the
        // restored fragment was found by tag and no second one was added.
        int headless = 0;
        for (Fragment fragment : recreated.getSupportFragmentManager().getFragments()) {
            headless += fragment instanceof OfflineDownloadFragment ? 1 : 0;
        }
        assertEquals(1, headless);
        // The recreated activity holds a different fragment object, so its field was set again
        // from the fragment manager.
        assertTrue(first != recreated.offlineFragment);
    }
}
