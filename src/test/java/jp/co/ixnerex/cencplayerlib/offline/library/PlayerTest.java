/*
 * Plays a WSDCF library item under Robolectric with ShadowSdCard. Tapping play records a
 * PlayerActivity intent, the test builds that activity from it, and then it runs the main looper
 * until a toast shows. It checks the player's initial bitrate and media URI and the message shown
 * when the file has no playable media. Finally, it checks what the library row's start_position
 * and duration read after the activity is destroyed.
 */
package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.gigaadvance.mrdp.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.time.Duration;

import app.offline.OfflineLibraryFragment;
import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.offline.PlayerActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class PlayerTest {
    private final Application app = Library.reset();
    private final File storage = app.getExternalFilesDirs(null)[0];

    @After
    public void unbind() {
        ShadowSdCard.forgetServices();
    }

    /** Runs the main looper until a toast shows, for at most ms on a busy machine. */
    private void idleUntilToast(long ms) throws InterruptedException {
        // Wall-clock deadline. Each pass sleeps 50 ms so background threads can move and advances
        // the main looper by 50 ms, stopping at the first toast text or at the deadline.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end);
    }

    @Test
    public void aWsdcfItemReachesThePlayerAndBackSavesItsPosition() throws Exception {
        Library.wsdcf(storage, "movie", "Zebra Plains");
        // The tap must record PlayerActivity as the next started activity, and its intent is
        // reused to build the player.
        Library.tapPlay(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        // Waits up to 20 s for the player to try the file and report its error as a toast.
        idleUntilToast(20000);
        assertNotNull(player.player.playerManager.player);
        // The movie's initial bitrate (a setting that differs from the player's default) came through the Intent to the player's settings.
        assertEquals(app.getResources().getInteger(R.integer.MAX_INITIAL_BITRATE), player.player.playerManager.settings.initialBitrate);
        // The media item's URI is the file URI of video/movie.wsdcf under storage.
        assertEquals(new File(storage, "video/movie.wsdcf").toURI().toString(),
                player.player.playerManager.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // ExoPlayer finds no media in the local file: its error reaches the screen as a message.
        assertEquals("Source error", ShadowToast.getTextOfLatestToast());

        // Nonzero values are written first so that reading 0|0 after destroy shows that closing
        // the player wrote both columns.
        Library.query("update library set start_position=77, duration=99");
        controller.pause().stop().destroy();
        assertEquals("0|0;", Library.query("select start_position, duration from library"));
    }
}
