/*
 * Runs a heartbeat link through LaunchActivity against a loopback server. Its /m.mp4 path serves a
 * tiny media body, and its /hb/ path records each posted report with its Authorization header and
 * answers with the status field. Reports travel from the app's pool database (t_notify rows,
 * counted by pooled) to the server. The tests check that an accepted report leaves the pool, that
 * a refused one stays and is resent, that dates keep ASCII digits, and that each postPendingNotify
 * call posts one report. runUntil advances the main looper and builds every activity the app
 * starts, and tearDown destroys those activities and the SenderService before clearing shared
 * state.
 */
package jp.co.ixnerex.cencplayerlib.player.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;
import jp.co.ixnerex.cencplayerlib.player.core.PlaybackReporter;

/** A streaming link with a heartbeat URL: the player's reports go from pool.db to the heartbeat server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class HeartbeatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<String> auths = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private HttpServer server;
    /**
     * The response code /hb/ gives every report. A test must set it before play.
     */
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        // PlaybackReporter keeps a static instance, so it is cleared for each test to get a fresh
        // reporter instead of one left from an earlier test.
        PlaybackReporter.instance = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.mp4", exchange -> {
            byte[] media = new byte[64];
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : media);
            }
        });
        // Reports arrive on the server's thread, so auths and reports are appended together under
        // the reports lock, and the test thread reads them only through the reports() copy.
        server.createContext("/hb/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (reports) {
                auths.add(exchange.getRequestHeaders().getFirst("Authorization"));
                reports.add(new String(body, StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        PlaybackReporter reporter = PlaybackReporter.instance;
        // The reporter or its logger can be null, as in the test that builds SenderService
        // directly without a play, and then no service is destroyed here.
        SenderService sender = reporter == null || reporter.logger == null ? null : reporter.logger.service;
        for (ActivityController<? extends Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        // On a device the unbound, stopped service is destroyed; the host keeps a bound one alive.
        if (sender != null) {
            sender.onDestroy();
        }
        ShadowSdCard.forgetServices();
        server.stop(0);
    }

    @Test
    public void aPlayedLinksReportsArePostedWithBasicAuthAndLeavePoolDb() throws Exception {
        play();
        // Waits until the first report has arrived and its row has also left t_notify.
        runUntil(() -> !reports().isEmpty() && pooled(reports().get(0)) == 0);

        assertEquals("Basic dXNlcjpwYXNzd29yZA==", auths.get(0)); // user:password
        JSONObject report = new JSONObject(reports().get(0));
        assertEquals("t1", report.getJSONObject("start_param").getString("session_code"));
        assertEquals(url("/hb/"), report.getJSONObject("start_param").getString("heartbeat_url"));
        assertEquals("preparing", report.getJSONObject("current_info").getString("state"));
        assertEquals(0, pooled(reports().get(0)));
    }

    @Test
    public void aRefusedReportStaysInPoolDbAndIsPostedAgain() throws Exception {
        // Every /hb/ answer is 500, so the same first report must be posted at least twice and
        // still sit in the pool exactly once.
        status = 500;
        play();
        runUntil(() -> reports().size() >= 2);

        assertEquals(reports().get(0), reports().get(1));
        assertEquals(1, pooled(reports().get(0)));
    }

    @Test
    public void aReportsDatetimeKeepsAsciiDigitsOnADeviceWithNativeDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // A locale with its own digits. The pattern below accepts only 0-9, and the finally block
        // restores the default for other tests.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            play();
            runUntil(() -> !reports().isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
        String datetime = new JSONObject(reports().get(0)).getJSONObject("current_info").getString("datetime");
        assertTrue(datetime, datetime.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}[+-][0-9]{4}"));
    }

    @Test
    public void severalPendingReportsArePostedOneByOneAndNoneIsLost() throws Exception {
        // Only the URL setting is given, and two rows go straight into t_notify. Each
        // postPendingNotify call must send exactly one report, in the order inserted, so two calls
        // give both and lose none.
        SenderService service = Robolectric.setupService(SenderService.class);
        service.settings.values = new JSONObject().put("URL", url("/hb/"));
        SQLiteDatabase db = SenderController.LogDatabase.openDatabase(app);
        db.execSQL("insert into t_notify (date,notify) values ('1','{\"n\":1}'),('2','{\"n\":2}')");
        db.close();
        service.postPendingNotify();
        service.postPendingNotify();
        assertEquals("[{\"n\":1}, {\"n\":2}]", reports().toString());
    }

    /** Opens the link as another app would, and starts the activities the app starts. */
    private void play() throws Exception {
        // session_code t1 and the /hb/ URL are what the first test later finds in the report's
        // start_param.
        String link = "com.gigaadvance.mrdp:streaming:fancy://127.0.0.1/heartbeat/?media_url=" + encode(url("/m.mp4"))
                + ";heartbeat_url=" + encode(url("/hb/")) + ";heartbeat_interval=1;session_code=t1";
        activities.add(Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** How many rows of pool.db's t_notify hold this report. */
    private int pooled(String report) {
        SQLiteDatabase db = SenderController.LogDatabase.openDatabase(app);
        // Matches the whole report text, so a row stored with any change would not be counted.
        try (Cursor cursor = db.rawQuery("select count(*) from t_notify where notify=?", new String[] {report})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    private void runUntil(BooleanSupplier condition) throws Exception {
        // Gives up to a minute, advancing looper time by 50 ms and sleeping 50 ms of real time
        // each round so the sender's background work can progress. Each round also builds every
        // activity the app has started, since Robolectric does not create them by itself.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                activities.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            }
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails here with a message instead of in a
        // later assertion.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
