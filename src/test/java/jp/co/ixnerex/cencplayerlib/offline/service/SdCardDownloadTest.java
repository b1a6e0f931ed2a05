package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.gigaadvance.mrdp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;

/** A phone with an SD card: the first download asks where to store, warns of the card, and a file over 2 GB waits for its own answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class SdCardDownloadTest {
    private static final long CLAIMED = 2500L * 1024 * 1024;

    private final DownloadHost device = new DownloadHost();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowSdCard.insert();
        device.network(true);
        byte[] wsdcf = DownloadHost.wsdcf("Big", 4);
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
        device.stop();
        server.stop(0);
        ShadowSdCard.remove();
    }

    @Test
    public void theFirstDownloadAsksForTheStorageWarnsOfTheCardAndResumesTheBigFileOnItsAnswer() throws Exception {
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/big.wsdcf");

        // first time: where to store; the answer is kept and the download goes on with the card
        device.runUntil(() -> DownloadHost.dialogText().contains("SD card"));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(device.app)
                .getString(device.app.getString(R.string.pref_key_offline_destination_storage), null));

        device.runUntil(() -> DownloadHost.dialogText().contains("Continue"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        // over 2 GB on the card: the row waits, and so does a dialog of its own
        device.runUntil(() -> DownloadHost.dialogText().contains("2 GB") && 12 == device.query("select cause from library")
                && device.rowText(R.id.item_status) != null);
        assertEquals(0, device.query("select status from library"));
        assertEquals("Waiting: 2 GB or larger on the SD card", device.rowText(R.id.item_status));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        device.runUntil(() -> 1 <= device.query("select status from library"));
        assertEquals(0, device.query("select cause from library"));
        assertEquals(CLAIMED, device.query("select total_size from library"));
        assertTrue(new File(device.app.getExternalFilesDirs(null)[1], "offline/WSDC_AB-CD/pmparcel.json").isFile());
    }

    @Test
    public void theCardWarningAnsweredWhileNoRequestIsHeldStartsNoPreparation() throws Exception {
        // as after the screen was made again while the warning was on show: the fragment holds no request
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((OfflineDownloadFragment) home.getSupportFragmentManager().findFragmentByTag("OfflineDownloadFragment")).uiHelper.showModifyDateDialog();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(device.app).getNextStartedService() != null) {
            // the services that the home screen starts by itself
        }
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(device.app).getNextStartedService());
    }
}
