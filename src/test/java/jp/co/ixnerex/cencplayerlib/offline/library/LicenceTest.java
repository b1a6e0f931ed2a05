/*
 * Tests Widevine licensing of offline library items against a local Python web server, started
 * when a test needs it on a port found free for that test. The cases are a refused key request, an
 * expired licence that opens its retake link, a licence link that renews an item's castles and
 * asks the new licence server, and device provisioning done once at first start. widevineItem
 * writes an item whose castle names the licence server and whose MPD carries Widevine protection.
 * open drives the app from a launch link, building each activity and service it starts until a
 * dialog shows the expected text. Each test then checks the server log, the database and the
 * files.
 */
package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gigaadvance.mrdp.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import app.offline.OfflineLibraryFragment;
import drm.provisioning.ProvisioningLogNames;
import host.ShadowMediaDrm;
import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Licences of Widevine library items: the licence server (the web stand-in, which refuses every request) and the expired case; and the device's provisioning at the first start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdCard.class, ShadowMediaDrm.class})
public class LicenceTest {
    // A port the OS reported free when this instance was made; the server is started on it and
    // LICENCE_SERVER points at it.
    private final int port = freePort();
    private final String LICENCE_SERVER = "http://127.0.0.1:" + port + "/license/widevine";
    private final Application app = Library.reset();
    private final File storage = app.getExternalFilesDirs(null)[0];
    // Set only by startServer; stopServer destroys it and waits for it to exit after each test.
    private Process server;

    @After
    public void stopServer() throws Exception {
        // Tests that never start the server leave this null.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private static int freePort() {
        // Port 0 asks the OS for any free port; try-with-resources closes the socket on return, so
        // only the number is kept.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the web stand-in on a free port of its own; its log shows the requests it had. */
    private File startServer() throws Exception {
        // The server's stdout and stderr both go to this temporary file, and the tests search it
        // for request lines.
        File log = File.createTempFile("licence-server", ".log");
        server = new ProcessBuilder("python3", new File("stubs/web/server.py").getAbsolutePath(), String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(log).start();
        // Tries a TCP connection up to 100 times, 100 ms apart (about 10 s), and stops at the
        // first success; if none succeeds the loop simply ends and the test goes on.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        return log;
    }

    /** A Widevine DASH item: its MPD carries a Widevine PSSH, its embedded castle the licence server (and a retake link). */
    private File widevineItem(String licenceServer, String retakeUrl) throws Exception {
        // Library.dash lays out the item, and the two writes below give it an embedded.json naming
        // licenceServer and retakeUrl and a manifest with Widevine content protection.
        File dir = Library.dash(storage, "V1", "S1", "Alpine Lake", 64);
        // Vendor V1, stock S1 and revision 1 match the V1_S1 name and revision 1 that the later
        // licence rows are expected to carry.
        String identity = "{\"vendor_id\":\"V1\",\"stock_id\":\"S1\",\"revision\":\"1\"}";
        Library.write(new File(dir, "embedded.json"), "{\"$schema\":\"" + Library.SCHEMA + "embeddedCastle\",\"media_sources\":[{\"media_url\":\"media/manifest.mpd\","
                + "\"media_type\":\"application/dash+xml\",\"platforms\":[\"Android\"],\"license_url\":\"" + licenceServer + "\","
                + "\"license_retake_url\":\"" + retakeUrl + "\",\"identity\":" + identity + "}],\"metadata\":{}}");
        Library.write(new File(dir, "media/manifest.mpd"), "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period><AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>AAAAMnBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABISEAAAAAAAAAAAAAAAAAAAAAA=</cenc:pssh></ContentProtection>"
                + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c00d\" width=\"160\" height=\"90\"><BaseURL>video.mp4</BaseURL>"
                + "</Representation></AdaptationSet></Period></MPD>");
        return dir;
    }

    // Returns false for no dialog or a hidden one; otherwise it searches the dialog window's view
    // tree.
    private static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    // Depth-first search that returns true at the first TextView whose text equals text exactly,
    // and false if no view in the tree matches.
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens a link on Wi-Fi as a person would, starting each activity and service that the app starts, until a dialog shows the text. */
    private void open(Intent link, String text) throws Exception {
        // A connected Wi-Fi network is made active before the link is opened.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric only records what the app starts, so the loop below builds those activities
        // and services itself.
        Robolectric.buildActivity(LaunchActivity.class, link).setup();
        // The deadline is 20 s of wall clock. Each pass sleeps 50 ms so background threads can
        // move and advances the main looper by 50 ms. It then sets up every queued activity and
        // creates every queued service, starting it once with flags 0 and startId 1.
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
            }
        } while (!shows(ShadowDialog.getLatestDialog(), text) && System.currentTimeMillis() < end);
        // If the text never showed before the deadline, this assertion fails.
        assertTrue(shows(ShadowDialog.getLatestDialog(), text));
    }

    @Test
    public void aWidevineItemWithNoLicenceEndsInTheServersRefusal() throws Exception {
        // The server is started first so the key request has somewhere to go.
        File log = startServer();
        widevineItem(LICENCE_SERVER, "");
        Library.tapPlay(app);
        String message = app.getString(R.string.offline_error_get_license);
        // The error dialog with the licence error string is given up to 10 s to appear.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (!shows(ShadowDialog.getLatestDialog(), message) && System.currentTimeMillis() < end);
        assertTrue(shows(ShadowDialog.getLatestDialog(), message));
        // The device's key request reached the licence server, which refused it.
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("POST /license/widevine"));
        // No license row has a non-empty licensed_date, so the refusal stored no licence.
        assertEquals("", Library.query("select universal_name from license where licensed_date<>''"));
    }

    @Test
    public void anExpiredItemOpensItsRetakeLink() throws Exception {
        // No server is started here; only the retake link given to the item is checked.
        widevineItem(LICENCE_SERVER, "http://127.0.0.1:8080/retake");
        // Initialization records the item in the library table, which supplies the universal_name
        // and revision the licence row below needs.
        InitializeService.start(app, InitializeService.START_MODE.ACTION_NORMAL);
        Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(InitializeService.class));
        // One row is expected: stripping ';' and splitting on '|' gives [universal_name,
        // revision].
        String[] row = Library.query("select universal_name, revision from library").replace(";", "").split("\\|");
        // The inserted licence has its licensed and update dates long past and a remaining time of
        // 60, and playing the item then leads to a VIEW intent rather than the player.
        Library.query("insert into license(universal_name, revision, licensed_date, remaining_time, purchase_time, played_date, update_date)"
                + " values(?, ?, '2020-01-01 00:00:00.000 +0000', 60, 60, '', '2020-01-01 00:00:00.000 +0000')", row[0], row[1]);
        Library.tapPlay(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The retake URL comes wrapped in the app's own scheme: the package name, ":browse:", then
        // the URL.
        assertEquals(app.getPackageName() + ":browse:http://127.0.0.1:8080/retake", intent.getData().toString());
    }

    @Test
    public void aLicenceLinkRenewsTheCastlesAndAsksTheNewLicenceServer() throws Exception {
        File log = startServer();
        // The item's castle names a licence server that has gone; the link's current manifest names the new one.
        File dir = widevineItem("http://127.0.0.1:" + freePort() + "/license/widevine", "");
        // The link's media_sources name LICENCE_SERVER for the same vendor and stock ids as the
        // item, URL-encoded into the query of the offline link.
        String sources = "[{\"media_url\":\"http://127.0.0.1:8080/manifest.mpd\",\"license_url\":\"" + LICENCE_SERVER + "\","
                + "\"identity\":{\"vendor_id\":\"V1\",\"stock_id\":\"S1\"}}]";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + ":offline:fancy://127.0.0.1/license/?media_sources="
                + URLEncoder.encode(sources, "UTF-8")));
        open(link, app.getString(R.string.offline_message_retake_license_completed));

        // renewed.json holds the new licence server and goes first among the parcel's castles.
        JSONObject renewed = new JSONObject(new String(Files.readAllBytes(new File(dir, "renewed.json").toPath())));
        // The first media source in renewed.json names the running server.
        assertEquals(LICENCE_SERVER, renewed.getJSONArray("media_sources").getJSONObject(0).getString("license_url"));
        // pmparcel.json lists its castles in this order: renewed.json, then embedded.json, then
        // general.json.
        assertEquals("[\"renewed.json\",\"embedded.json\",\"general.json\"]",
                new JSONObject(new String(Files.readAllBytes(new File(dir, "pmparcel.json").toPath()))).getJSONArray("castles").toString());
        // The licence was asked of the new server, which refused it: the licence row holds only the update date.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("POST /license/widevine"));
        // The row reads as V1_S1, revision 1, an empty keyset_id, an empty licensed_date, and 1
        // for update_date<>''; only the update date was set.
        assertEquals("V1_S1|1|||1;", Library.query("select universal_name, revision, keyset_id, licensed_date, update_date<>'' from license"));
        // No retake row is left behind.
        assertEquals("", Library.query("select * from retake"));
    }

    @Test
    public void theFirstStartProvisionsTheDeviceOnce() throws Exception {
        File log = startServer();
        // The provisioning URL reaches the app through a system property, which is cleared in
        // finally so later tests don't inherit it.
        System.setProperty("drm.provisioning.url", "http://127.0.0.1:" + port + "/provisioning/widevine?key=stand-in");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + ":offline:fancy://127.0.0.1/license/?media_sources="
                + URLEncoder.encode("[{\"media_url\":\"http://127.0.0.1:8080/manifest.mpd\",\"license_url\":\"" + LICENCE_SERVER + "\"}]", "UTF-8")));
        try {
            // No offline folder and no provisioning yet: the device is provisioned through the stand-in, and the count recorded.
            open(link, app.getString(R.string.offline_message_retake_license_completed));
            // Dismissing the dialog makes shows() false for it, so the second open waits for a new
            // dialog instead of passing at once.
            ShadowDialog.getLatestDialog().dismiss();
            // The next start, still with no offline folder, does not provision again.
            open(link, app.getString(R.string.offline_message_retake_license_completed));
        } finally {
            System.clearProperty("drm.provisioning.url");
        }
        // The provisioning count saved in the app's provisioning preferences is 1 after both
        // starts.
        assertEquals(1, app.getSharedPreferences(ProvisioningLogNames.getProvisioningLogName(app), Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.pref_key_provisioning_count), 0));
        assertTrue(!new File(storage, "offline").exists());
        // Splitting with limit -1 gives one more piece than there are matches, so a log with one
        // request splits into 2 pieces and 2 - 1 = 1 provisioning POST.
        assertEquals(1, new String(Files.readAllBytes(log.toPath())).split("POST /provisioning/widevine\\?key=stand-in&signedRequest=", -1).length - 1);
    }
}
