/*
 * Test helper shared by the library tests. It resets the app's static state, writes content on
 * disk in the forms the scan reads, drives the service the app asked to start, reads the library
 * database as text, and follows a person's taps to play the first library item. Tests call reset
 * first, then dash or wsdcf, then start a service and pass a stop condition to runStartedService.
 * Their assertions compare against query's text format.
 */
package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import android.preference.PreferenceManager;

import com.gigaadvance.mrdp.R;
import com.google.android.material.navigation.NavigationView;

import app.offline.OfflineLibraryFragment;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.offline.DownloadState;
import app.offline.OfflineDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Content folders as the app finds them on the device, and the running of the services it starts. */
final class Library {
    /**
     * Base schema URI: pmparcel.json uses it as it is, and the castle files append embeddedCastle
     * or generalCastle to it.
     */
    static final String SCHEMA = "http://schema.ixnerex.co.jp/media/parcel/180712/schema#";

    private Library() {
    }

    /** Fresh state for a test: the app's statics outlive Robolectric's per-test application. */
    static Application reset() {
        // Nulling the singleton makes the next getInstance open the database in the current
        // application's context.
        OfflineDbHelper.instance = null;
        DownloadState.initialized = false;
        DownloadState.movingMap.clear();
        DownloadState.moveProgressMap.clear();
        DownloadState.preparingIds.clear();
        return RuntimeEnvironment.getApplication();
    }

    /** A DASH package folder: pmparcel.json, embedded and general castles, media and images. */
    static File dash(File storage, String vendor, String stock, String title, int mediaBytes) throws IOException {
        // The folder name is vendor_stock; V1 and S1 give offline/V1_S1, which the scan records as
        // both universal name and path.
        File dir = new File(storage, "offline/" + vendor + "_" + stock);
        String identity = "{\"vendor_id\":\"" + vendor + "\",\"stock_id\":\"" + stock + "\",\"revision\":\"1\"}";
        // The castles array names the two files written next.
        write(new File(dir, "pmparcel.json"), "{\"$schema\":\"" + SCHEMA + "\",\"status\":\"stable\",\"castles\":[\"embedded.json\",\"general.json\"]}");
        // The embedded castle points at local media and a thumbnail. The general castle carries a
        // remote URL and the metadata the detail screen shows.
        write(new File(dir, "embedded.json"), "{\"$schema\":\"" + SCHEMA + "embeddedCastle\",\"media_sources\":[{\"media_url\":\"media/manifest.mpd\","
                + "\"media_type\":\"application/dash+xml\",\"platforms\":[\"Android\"],\"identity\":" + identity + "}],"
                + "\"metadata\":{\"thumbnail_url\":\"images/thumb.png#null\"}}");
        write(new File(dir, "general.json"), "{\"$schema\":\"" + SCHEMA + "generalCastle\",\"media_sources\":[{\"media_url\":\"http://127.0.0.1:8080/manifest.mpd\","
                + "\"media_type\":\"application/dash+xml\",\"platforms\":[\"Android\"],\"identity\":" + identity + "}],"
                + "\"metadata\":{\"title\":\"" + title + "\",\"subtitle\":\"Episode 1\",\"content_vendor\":\"Vendor One\","
                + "\"content_description\":\"About " + title + "\",\"running_time\":90}}");
        write(new File(dir, "media/manifest.mpd"), "<MPD/>");
        // mediaBytes NUL chars, each one byte in UTF-8, so the file is exactly mediaBytes long;
        // 300 gives 300 bytes.
        write(new File(dir, "media/video.mp4"), new String(new char[mediaBytes]));
        return dir;
    }

    /** A WSDCF file in video/ with its metadata json: version 1, type, URI, header and content lengths, headers, 16 bytes, body. */
    static File wsdcf(File storage, String name, String contentName) throws IOException {
        // Header lines end in CRLF; the scan is expected to read Package-URN and Content-Name from
        // them into wsdmetadata.
        String headers = "Package-URN: urn:uuid:" + name + "\r\nContent-Name: " + contentName + "\r\nContent-Vendor: Vendor Two\r\n"
                + "Content-Description: About " + contentName + "\r\n";
        byte[] type = "video/mp4".getBytes(StandardCharsets.UTF_8);
        byte[] uri = ("cid:" + name).getBytes(StandardCharsets.UTF_8);
        byte[] head = headers.getBytes(StandardCharsets.UTF_8);
        File file = new File(storage, "video/" + name + ".wsdcf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Version byte 1, then the type and URI lengths as one byte each, so only lengths up
            // to 255 survive the cast; 'video/mp4' and 'cid:movie' are 9 each.
            out.write(new byte[] {1, (byte) type.length, (byte) uri.length});
            out.write(type);
            out.write(uri);
            // The header length is written as two 7-bit bytes, the first with its top bit set; a
            // length of 150 gives 0x81 then 0x16. The third byte, 100, is the content length.
            out.write(new byte[] {(byte) (0x80 | (head.length >> 7)), (byte) (head.length & 0x7f), 100});
            out.write(head);
            // Sixteen zero bytes followed by the 100-byte body, matching the content length
            // written above.
            out.write(new byte[16 + 100]);
        }
        // The side-car JSON next to the file carries the title.
        write(new File(storage, "video/" + name + ".json"), "{\"title\":\"" + contentName + "\"}");
        return file;
    }

    /**
     * Creates parent folders first, so callers can write nested paths such as media/manifest.mpd
     * directly.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the next service the app asked for, as the system does, and runs the main looper until done holds. */
    static void runStartedService(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Takes the oldest queued start request, which is why callers clear earlier starts when
        // another service may have been queued first. If nothing was started the intent is null
        // and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Robolectric does not start services on its own, so the service is built here and given
        // onCreate and one onStartCommand with start id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        // Waits at most 10 s of real time, sleeping 50 ms and advancing the main looper 50 ms per
        // round. When time runs out it returns without failing, so callers make their own
        // assertions afterwards.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /**
     * Each row becomes its columns joined by '|' and closed by ';', so two rows give 'a|b;c|d;'.
     * No rows give an empty string, and a null column appears as 'null'.
     */
    static String query(String sql, String... args) {
        Cursor cursor = OfflineDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.append(';');
        }
        cursor.close();
        return rows.toString();
    }

    /** Scans the library and taps the play button of its first row, as a person would. */
    static HomeActivity tapPlay(Application app) throws Exception {
        // The date check against the trustworthy host (its own test) has passed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_offline_require_date_and_time_settings), false).commit();
        // Scans before HomeActivity is built so the library list has rows to show.
        InitializeService.start(app, InitializeService.START_MODE.ACTION_NORMAL);
        Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(InitializeService.class));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.offline_menu_library, 0);
        // Lets the posted switch to the library tab run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Each OfflineLibraryFragment found is reloaded so its list reflects the rows the scan
        // just wrote, then its first row is tapped.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OfflineLibraryFragment) {
                ((OfflineLibraryFragment) fragment).reloadList();
                ListView list = fragment.getView().findViewById(android.R.id.list);
                // The row view is built straight from the adapter rather than taken from the
                // laid-out list, so the tap works without a layout pass.
                list.getAdapter().getView(0, null, list).findViewById(R.id.item_control).performClick();
            }
        }
        return home;
    }
}
