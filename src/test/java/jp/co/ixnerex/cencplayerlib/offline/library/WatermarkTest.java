package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.watermark.WatermarkService;
import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.offline.PlayerActivity;
import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The watermark overlay of the player: the timetable comes from the web stand-in over TLS on this machine's port 443,
 * where the build's hosts file sends the app's watermark host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class WatermarkTest {
    private final Application app = Library.reset();
    private final File storage = app.getExternalFilesDirs(null)[0];
    private Process server;
    private File serverLog;

    @After
    public void stop() throws Exception {
        ShadowSdCard.forgetServices();
        if (server != null) {
            server.destroy();
            server.waitFor();
            serverLog.delete();
        }
    }

    private void startServer() throws Exception {
        serverLog = File.createTempFile("web", ".log");
        server = new ProcessBuilder("python3", new File("stubs/web/server.py").getAbsolutePath(), "18090", "443").redirectErrorStream(true)
                .redirectOutput(serverLog).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    private PlayerActivity play() throws Exception {
        Library.wsdcf(storage, "movie", "Zebra Plains");
        Library.tapPlay(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idleUntil(() -> player.player.playerManager != null && player.player.playerManager.player != null);
        return player;
    }

    /** The timetable requests that the web stand-in has logged. */
    private long requests() throws Exception {
        return Files.readAllLines(serverLog.toPath()).stream().filter(line -> line.contains("GET /player/")).count();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 10000);
    }

    /** Runs the main looper, the clock and the app's threads until done holds (ms at most). */
    private static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The first poll of the watermark service runs one interval (60 s) after the player's start. */
    private static void firstPoll(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(done);
    }

    /** What the timetable host answers for the request of the app's watermark service. */
    private JSONObject timetable() throws Exception {
        WatermarkService[] service = new WatermarkService[1];
        app.bindService(new Intent(app, WatermarkService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((WatermarkService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(new String(Util.toByteArray(new URL(service[0].apiParams.url).openStream()), "UTF-8"));
    }

    private static int color(JSONObject item) throws Exception {
        JSONObject c = item.getJSONObject("style").getJSONObject("color");
        return Color.argb((int) (c.getDouble("a") * 255.0), c.getInt("r"), c.getInt("g"), c.getInt("b"));
    }

    @Test
    public void theOverlayShowsTheTimetablesWatermarkAtItsTimesAndFollowsSeeks() throws Exception {
        startServer();
        PlayerActivity player = play();
        JSONObject timetable = timetable();
        OverlayView overlay = player.player.overlayView;
        firstPoll(() -> overlay.textView != null && overlay.textView.getVisibility() == View.VISIBLE);
        // The player's bind (and the test's) started no service: a start hands the service an intent without api_params.
        assertFalse(shadowOf(app).getAllStartedServices().stream().anyMatch(
                intent -> WatermarkService.class.getName().equals(intent.getComponent().getClassName())));

        TextView text = overlay.textView;
        assertEquals(timetable.getJSONObject("default").getString("text"), text.getText().toString());
        assertEquals(color(timetable.getJSONArray("items").getJSONObject(0)), text.getCurrentTextColor());

        // A seek into the second range shows its cue; past the last range's end the text is hidden.
        int second = color(timetable.getJSONArray("items").getJSONObject(1));
        player.player.playerManager.player.seekTo(15000);
        idleUntil(() -> text.getCurrentTextColor() == second);
        assertEquals(second, text.getCurrentTextColor());
        assertEquals(View.VISIBLE, text.getVisibility());
        player.player.playerManager.player.seekTo(65000);
        idleUntil(() -> text.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, text.getVisibility());

        // The result ends the polling: the next minute asks the host nothing more (its one request and the test's).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> false, 3000);
        assertEquals(2, requests());
    }

    @Test
    public void closingThePlayerBeforeTheFirstPollEndsIt() throws Exception {
        startServer();
        Library.wsdcf(storage, "movie", "Zebra Plains");
        Library.tapPlay(app);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idleUntil(() -> controller.get().player.playerManager != null && controller.get().player.playerManager.player != null);
        // Its pending poll would otherwise hand its result to a fragment without an activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> false, 3000);
        assertEquals(0, requests());
    }

    @Test
    public void aFailedTimetableFetchClosesThePlayer() throws Exception {
        // No timetable host runs: the fetch fails, and the empty timetable it hands on is no timetable.
        PlayerActivity player = play();
        assertFalse(player.isFinishing());
        firstPoll(player::isFinishing);
        assertTrue(player.isFinishing());
    }
}
