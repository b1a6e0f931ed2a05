/*
 * Robolectric tests for LaunchActivity. It takes a link in the app's scheme, finishes itself, and
 * starts one activity chosen by the part after the scheme: browse, download, streaming,
 * external.browse, system, or anything else. route opens a link and returns the started intent.
 * home runs that intent through a real HomeActivity, so a test can follow a link into the browser
 * tab or along the download path.
 */
package jp.co.ixnerex.cencplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import app.ui.BaseBrowserFragment;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.PrepareDownloadService;
import jp.co.ixnerex.cencplayerlib.player.PlayerHub;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devoptions.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /** Opens the link as the system does and returns the intent the router started, or null. */
    private static Intent route(String link) {
        // The whole routing happens during setup, and the router must be finishing in every case,
        // including when it started nothing.
        LaunchActivity router = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(router.isFinishing());
        return shadowOf(router).getNextStartedActivity();
    }

    private static HomeActivity home(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Gives work posted to the main thread 300 ms of simulated time, so tab switches and URL
        // loads made after create have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return home;
    }

    private static boolean devOptions() {
        return PreferenceHelper.isDevOptionsEnabled(RuntimeEnvironment.getApplication());
    }

    @Test
    public void browseLinkLoadsTheUrlInTheBrowserTab() {
        HomeActivity home = home(route("com.gigaadvance.mrdp:browse:http://127.0.0.1:8080/help.html"));

        // instantiateItem followed by finishUpdate makes the pager adapter attach page 0's
        // fragment now, so its WebView can be read.
        BaseBrowserFragment browser = (BaseBrowserFragment) home.pagerController.adapter.instantiateItem(home.pagerController.pager, 0);
        home.pagerController.adapter.finishUpdate(home.pagerController.pager);
        assertEquals("http://127.0.0.1:8080/help.html", browser.webView.getUrl());
        assertEquals(0, home.pagerController.pager.getCurrentItem());
    }

    @Test
    public void downloadLinkReachesTheDownloadFragment() throws InterruptedException {
        // The scheme is passed on as the offline_scheme extra for HomeActivity to act on.
        Intent intent = route("com.gigaadvance.mrdp:download:http://127.0.0.1:8080/movie.mpd");
        assertEquals("download", intent.getStringExtra("offline_scheme"));
        home(intent);

        // The request runs on an executor, then parses on an AsyncTask, then comes back through the offline_part broadcast.
        Intent prepare = null;
        // Polls up to 100 times. Each round advances the main looper 100 ms and sleeps 20 ms of
        // real time so background threads can progress. Every started service is drained each
        // round, and a PrepareDownloadService intent is kept when one appears.
        for (int i = 0; i < 100 && prepare == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (PrepareDownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    prepare = next;
                }
            }
        }
        // If no prepare intent appeared within the polling rounds, prepare is still null here and
        // this line throws.
        PlayerConfig params = (PlayerConfig) prepare.getSerializableExtra("extra_app_parameters");
        assertEquals("download", params.launchMode);
        assertEquals("http://127.0.0.1:8080/movie.mpd", params.getContentUrl());
    }

    @Test
    public void streamingLinkOpensThePlayerHub() {
        Intent intent = route("com.gigaadvance.mrdp:streaming:http://127.0.0.1:8080/movie.mpd");

        assertEquals(PlayerHub.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/movie.mpd", intent.getDataString());
    }

    @Test
    public void externalBrowseLinkOpensAViewIntent() {
        Intent intent = route("com.gigaadvance.mrdp:external.browse:http://127.0.0.1:8080/help.html");

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A null component leaves the choice of handling app to the system.
        assertNull(intent.getComponent());
        assertEquals("http://127.0.0.1:8080/help.html", intent.getDataString());
    }

    @Test
    public void systemConfigLinkSwitchesDeveloperOptionsOnAndOff() {
        Intent intent = route("com.gigaadvance.mrdp:system:/config/?developer_options_enabled=true");
        assertTrue(devOptions());
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());

        // This link also carries an unrelated parameter after ';', which must not stop the flag
        // from being read as false.
        route("com.gigaadvance.mrdp:system:/config/?developer_options_enabled=false;other=1");
        assertFalse(devOptions());
    }

    @Test
    public void unknownOrEmptyLinksOpenTheHomeScreenAndEmptySystemLinksNothing() {
        // The third link is a builtin.web quit link. Sent to the router instead of
        // BuiltinLauncher, it falls through to the home screen like an unknown link.
        for (String link : new String[] {"com.gigaadvance.mrdp:", "com.gigaadvance.mrdp:nonsense:x", "com.gigaadvance.mrdp:builtin.web:/activity/quit/"}) {
            Intent intent = route(link);
            assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
            // In each case the forwarded intent's data is an empty string, not the original link.
            assertEquals("", intent.getDataString());
        }
        // System links with no path, or with a path other than /config/, start nothing, while the
        // router still finishes.
        assertNull(route("com.gigaadvance.mrdp:system:"));
        assertNull(route("com.gigaadvance.mrdp:system:/other/"));
    }

}
