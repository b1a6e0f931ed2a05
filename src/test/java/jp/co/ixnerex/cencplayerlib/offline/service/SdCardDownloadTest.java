package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;

/** A phone with an SD card: the first download asks where to store, warns of the card, and a file over 2 GB waits for its own answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class SdCardDownloadTest {
    private static final long CLAIMED = 2500L * 1024 * 1024;

    private HttpServer server;
    private Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSdCard.insert();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        byte[] wsdcf = wsdcf();
        // the package's header is real; its size, by HEAD, is that of a film over 2 GB
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.wsdcf", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(CLAIMED));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, wsdcf.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(wsdcf);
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
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        server.stop(0);
        ShadowSdCard.remove();
    }

    @Test
    public void theFirstDownloadAsksForTheStorageWarnsOfTheCardAndResumesTheBigFileOnItsAnswer() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.wsdcf";
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.gigaadvance.mrdp:download:plain:" + url))).setup();

        // first time: where to store; the answer is kept and the download goes on with the card
        runUntil(() -> dialogText().contains("SD card"));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_key_offline_destination_storage), null));

        runUntil(() -> dialogText().contains("Continue"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        // over 2 GB on the card: the row waits, and so does a dialog of its own
        runUntil(() -> dialogText().contains("2 GB") && 12 == queryInt("select cause from library"));
        assertEquals(0, queryInt("select status from library"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        runUntil(() -> 1 <= queryInt("select status from library"));
        assertEquals(0, queryInt("select cause from library"));
        assertEquals(CLAIMED, queryLong("select total_size from library"));
        assertTrue(new File(app.getExternalFilesDirs(null)[1], "offline/WSDC_AB-CD/pmparcel.json").isFile());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Starts the activities and services that the app starts and runs the main looper, as the device does. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            Thread.sleep(50);
        }
        assertTrue("timed out; dialog: " + dialogText(), condition.getAsBoolean());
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
        return (int) queryLong(sql);
    }

    private long queryLong(String sql) {
        File db = app.getDatabasePath("offline.db");
        if (!db.exists()) {
            return -1;
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A WSDCF package: version 1, content type and URI, the header lines with its URN, 16 bytes, then the media. */
    private static byte[] wsdcf() {
        byte[] headers = "Package-URN: urn:uuid:ab-cd\r\nContent-Name: Big\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(9);
        out.write(3);
        out.write("video/mp4cid".getBytes(StandardCharsets.UTF_8), 0, 12);
        out.write(headers.length);
        out.write(4);
        out.write(headers, 0, headers.length);
        out.write(new byte[16 + 4], 0, 20);
        return out.toByteArray();
    }
}
