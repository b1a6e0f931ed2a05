/*
 * Drives one download from end to end under Robolectric. A local HttpServer serves a small WSDCF
 * package over HEAD and ranged GET, and a download link opens LaunchActivity. runUntil then pumps
 * the main looper and builds each activity and service the app asks to start. The test checks the
 * stored file, the package's pmparcel.json, the single notification with its tap intent, and the
 * downloads tab. Launching the same link a second time must bring up the play prompt and leave one
 * library row. Database checks read offline.db directly and give -1 until a row exists.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.ixnerex.cencplayerlib.LaunchActivity;

/** A download link runs through the prepare and download services to a library item, with its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    /**
     * The media bytes, placed last in the package; their length of 16 is written into the
     * package's header bytes.
     */
    private static final byte[] BODY = "tiny media bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private Application app;
    /**
     * Controllers of the services started so far, one per service class; startService reuses them
     * and tearDown destroys them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Set by runUntil to the last activity it built; the test reads the downloads tab from this
     * activity's window.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one, because on the mobile network the app
        // holds downloads as waiting for Wi-Fi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        byte[] wsdcf = wsdcf();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.wsdcf", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Start of the asked range: "bytes=10-" gives 10, and with no Range header the whole
            // file is sent from 0.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // Range ends are inclusive, hence the +1 and the cap at the file length: "bytes=0-15"
            // gives end 16, while an open "bytes=10-" runs to the end of the file.
            int end = range == null || range.endsWith("-") ? wsdcf.length : Math.min(wsdcf.length, Integer.parseInt(range.replaceAll(".*-", "")) + 1);
            // Set by hand so that a HEAD reply, which is sent with no body, still tells the app
            // the size.
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(end - start));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                // 206 for a ranged request and 200 for a plain one, with the slice size as the
                // body length.
                exchange.sendResponseHeaders(range == null ? 200 : 206, end - start);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(wsdcf, start, end - start);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Services are destroyed before the server stops, so none is left holding a request.
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    @Test
    public void aDownloadLinkBecomesALibraryItemWithACompletedNotificationAndIsThenOfferedForPlay() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.gigaadvance.mrdp:download:plain:" + url));
        Robolectric.buildActivity(LaunchActivity.class, link).setup();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both status 3 and exactly one "Download complete" notification, so the
        // assertions below run on a settled state.
        runUntil(() -> 3 == status() && shadowOf(manager).getAllNotifications().size() == 1
                && "Download complete".equals(String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));

        // The media file is expected in the app's external files directory, under the package
        // directory offline/WSDC_AB-CD.
        File media = new File(app.getExternalFilesDir(null), "offline/WSDC_AB-CD/media/m.wsdcf");
        // A fresh wsdcf() call builds the same bytes each time, so the stored file must match the
        // served one exactly.
        assertArrayEquals(wsdcf(), Files.readAllBytes(media.toPath()));
        // pmparcel.json sits in the package directory, two levels above the media file.
        assertTrue(new File(media.getParentFile().getParentFile(), "pmparcel.json").isFile());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Download complete", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, which is
        // what a tap would send.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The content id ties the notification to the single library row.
        assertEquals(libraryId(), open.getIntExtra("extra_content_id", 0));
        // a tap on it opens the app on the item (HomeActivity.handlePendingIntent's extra_downloaded)
        assertTrue(open.getBooleanExtra("extra_downloaded", false));
        // the downloads tab, on show since the row was made, keeps the finished download
        runUntil(() -> texts(home.getWindow().getDecorView()).contains("Download complete"));
        // "Tiny" is the Content-Name header that wsdcf() writes.
        assertTrue(texts(home.getWindow().getDecorView()).contains("Tiny"));

        // the same content again: the app offers to play the item it holds, and downloads nothing
        Robolectric.buildActivity(LaunchActivity.class, link).setup();
        // This is a second LaunchActivity built from the same link Intent.
        runUntil(() -> dialogText().contains("Play it now?"));

        assertTrue(dialogText(), dialogText().contains("This content has been downloaded. Play it now?"));
        // A single row shows the second link queued nothing new.
        assertEquals(1, queryInt("select count(*) from library"));
        assertEquals(3, status());
    }

    private static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Gives "" when no dialog has shown or the latest one is dismissed, so conditions built on
        // it stay false.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(android.view.View view) {
        // Depth-first: each TextView's own text plus a newline, then its children's texts in
        // order.
        StringBuilder out = new StringBuilder(view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private interface Condition {
        boolean met();
    }

    /** Starts the activities and services that the app starts and runs the main looper, as the device does. */
    private void runUntil(Condition condition) throws Exception {
        // A 90 s limit in real time; on timeout the loop just returns, and the assertions after it
        // fail.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // Advances the paused main looper by 50 ms of virtual time, running posted and delayed
            // messages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Each started activity is created, started and resumed; home ends up as the last
                // one built.
                home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            // A real-time pause lets the server and download threads move between looper runs.
            Thread.sleep(50);
        }
    }

    private void startService(Intent intent) throws Exception {
        for (ServiceController<? extends Service> running : services) {
            // A second start of a running service class goes to its existing controller as another
            // onStartCommand, as on a device, instead of making a second instance.
            if (running.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                running.withIntent(intent).startCommand(0, services.size());
                return;
            }
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        services.add(controller);
        controller.create().startCommand(0, services.size());
    }

    private int status() {
        return queryInt("select status from library");
    }

    private int libraryId() {
        return queryInt("select _id from library");
    }

    private int queryInt(String sql) {
        File db = app.getDatabasePath("offline.db");
        // Gives -1 before the app creates its database.
        if (!db.exists()) {
            return -1;
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, null)) {
            // Returns the first column of the first row, or -1 while the result is empty, such as
            // before the library has a row.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A WSDCF package: version 1, content type and URI, the header lines with its URN, 16 bytes, then the media. */
    private static byte[] wsdcf() {
        byte[] headers = "Package-URN: urn:uuid:ab-cd\r\nContent-Name: Tiny\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        // 9 and 3 are the lengths of "video/mp4" and "cid", which together make the 12 bytes
        // written next.
        out.write(9);
        out.write(3);
        out.write("video/mp4cid".getBytes(StandardCharsets.UTF_8), 0, 12);
        // Each length is one byte, because write(int) keeps only the low 8 bits; here the headers
        // are 49 bytes and BODY is 16.
        out.write(headers.length);
        out.write(BODY.length);
        out.write(headers, 0, headers.length);
        out.write(new byte[16], 0, 16);
        out.write(BODY, 0, BODY.length);
        return out.toByteArray();
    }
}
