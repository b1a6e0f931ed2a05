package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gigaadvance.mrdp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.offline.DownloadState;
import app.offline2.DownloadActionHandler;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;

/** The downloads tab follows a download from the link: its row live from the broadcasts, then its cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
    private static final int SIZE = 2000;
    private static final int HALF = wsdcf().length / 2;

    private HttpServer server;
    private Application app;
    private FragmentActivity home;
    private final Semaphore secondHalf = new Semaphore(0);
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        byte[] wsdcf = wsdcf();
        // the first half comes at once; the rest only when the test lets it
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.wsdcf", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            int end = wsdcf.length;
            if ("GET".equals(exchange.getRequestMethod()) && range != null) {
                try {
                    if (start >= HALF && !secondHalf.tryAcquire(4, TimeUnit.SECONDS)) {
                        end = start;
                    }
                } catch (InterruptedException e) {
                    end = start;
                }
                end = start < HALF ? HALF : end;
            }
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(end - start));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(range == null ? 200 : 206, end == start ? -1 : end - start);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(wsdcf, start, end - start);
                } catch (IOException e) {
                    // the app closed the connection
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        secondHalf.release(100);
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    @Test
    public void theRowShowsTheDownloadLiveAndItsCancelStopsItAndTrashesItsContent() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf";
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.gigaadvance.mrdp:download:plain:" + url))).setup();

        // the app turns to the downloads tab; the progress broadcast fills in the row
        runUntil(() -> list() != null && row() != null && "50.0%".equals(text(R.id.item_rate)));
        assertEquals(2, queryInt("select status from library"));
        assertEquals("Tiny", text(R.id.item_title));
        assertTrue(text(R.id.item_status), text(R.id.item_status).startsWith("Downloading"));
        assertTrue(text(R.id.item_size), text(R.id.item_size).matches("[0-9.]+ ?[KkB]*B? / [0-9.]+ ?[KkB]*B?"));
        assertEquals(50, ((ProgressBar) row().findViewById(R.id.item_progress)).getProgress());
        assertEquals(View.VISIBLE, row().findViewById(R.id.view_progress).getVisibility());

        // cancel: check the row in the action mode, delete, and say yes
        list().setItemChecked(0, true);
        downloadsTab().actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        secondHalf.release();
        runUntil(() -> DownloadState.progressMap.isEmpty() && "Deleted".equals(text(R.id.item_status)));

        assertEquals(5, queryInt("select status from library"));
        assertFalse(new File(app.getExternalFilesDir(null), "offline/WSDC_AB-CD").exists());
        assertEquals(View.GONE, row().findViewById(R.id.view_progress).getVisibility());
    }

    private DownloadActionHandler downloadsTab() {
        if (home == null) {
            return null;
        }
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DownloadActionHandler && fragment.getUserVisibleHint()) {
                return (DownloadActionHandler) fragment;
            }
        }
        return null;
    }

    private ListView list() {
        DownloadActionHandler tab = downloadsTab();
        return tab == null ? null : tab.listView;
    }

    private View row() {
        return list().getChildCount() == 0 ? null : list().getChildAt(0);
    }

    private String text(int id) {
        return String.valueOf(((TextView) row().findViewById(id)).getText());
    }

    /** Starts the activities and services that the app starts and runs the main looper, as the device does. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                home = started instanceof FragmentActivity ? (FragmentActivity) started : home;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void startService(Intent intent) throws Exception {
        for (ServiceController<? extends Service> running : services) {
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

    private int queryInt(String sql) {
        File db = app.getDatabasePath("offline.db");
        if (!db.exists()) {
            return -1;
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A WSDCF package of SIZE bytes: version 1, content type and URI, the header lines with its URN, 16 bytes, then the media. */
    private static byte[] wsdcf() {
        byte[] headers = "Package-URN: urn:uuid:ab-cd\r\nContent-Name: Tiny\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(9);
        out.write(3);
        out.write("video/mp4cid".getBytes(StandardCharsets.UTF_8), 0, 12);
        int body = SIZE - 3 - 12 - 3 - headers.length - 16;
        out.write(headers.length);
        out.write(0x80 | (body >> 7));
        out.write(body & 0x7f);
        out.write(headers, 0, headers.length);
        out.write(new byte[16 + body], 0, 16 + body);
        return out.toByteArray();
    }
}
