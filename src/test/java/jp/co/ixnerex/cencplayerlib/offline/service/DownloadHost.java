package jp.co.ixnerex.cencplayerlib.offline.service;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.offline.DownloadActionHandler;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;

/** The device's part in a download test: it starts what the app starts, runs the main looper, and has a network. */
final class DownloadHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The last activity started, the home screen after a link. */
    FragmentActivity home;

    /** Puts the device on Wi-Fi (else on the mobile network). */
    void network(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens a download link of a plain URL, as a tap on it does. */
    void download(String url) {
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.gigaadvance.mrdp:download:plain:" + url))).setup();
    }

    void stop() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    /** Starts the activities and services that the app starts (and ends those that stop themselves) and runs the main looper until done holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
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
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    services.remove(service);
                    service.destroy();
                }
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

    /** The downloads tab while it is on show. */
    DownloadActionHandler downloadsTab() {
        for (Fragment fragment : home == null ? new ArrayList<Fragment>() : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DownloadActionHandler && fragment.getUserVisibleHint()) {
                return (DownloadActionHandler) fragment;
            }
        }
        return null;
    }

    /** A text of the first row of the downloads tab, or null while there is none. */
    String rowText(int id) {
        DownloadActionHandler tab = downloadsTab();
        if (tab == null || tab.listView.getChildCount() == 0) {
            return null;
        }
        return String.valueOf(((TextView) tab.listView.getChildAt(0).findViewById(id)).getText());
    }

    /**
     * A server of file at /m.wsdcf (HEAD and ranged GET; port 0: a free one) that sends the first half at once and the
     * rest only once gate gives a permit (after 4 s without one it sends nothing and the app asks again).
     */
    static HttpServer halfway(byte[] file, Semaphore gate, int port) throws IOException {
        int half = file.length / 2;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/m.wsdcf", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            int end = file.length;
            if ("GET".equals(exchange.getRequestMethod()) && range != null) {
                try {
                    end = start < half ? half : gate.tryAcquire(4, TimeUnit.SECONDS) ? end : start;
                } catch (InterruptedException e) {
                    end = start;
                }
            }
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(end - start));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(range == null ? 200 : 206, end == start ? -1 : end - start);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file, start, end - start);
                } catch (IOException e) {
                    // the app closed the connection
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String dialogText() {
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

    long query(String sql) {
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

    /** A WSDCF package of the URN urn:uuid:ab-cd: version 1, content type and URI, header and data lengths, headers, 16 bytes, the media. */
    static byte[] wsdcf(String name, int bodyBytes) {
        byte[] headers = ("Package-URN: urn:uuid:ab-cd\r\nContent-Name: " + name + "\r\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(9);
        out.write(3);
        out.write("video/mp4cid".getBytes(StandardCharsets.UTF_8), 0, 12);
        out.write(headers.length);
        out.write(0x80 | (bodyBytes >> 7));
        out.write(bodyBytes & 0x7f);
        out.write(headers, 0, headers.length);
        out.write(new byte[16 + bodyBytes], 0, 16 + bodyBytes);
        return out.toByteArray();
    }
}
