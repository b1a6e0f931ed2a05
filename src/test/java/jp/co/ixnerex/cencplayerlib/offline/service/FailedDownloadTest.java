package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.gigaadvance.mrdp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A download whose host goes away fails after its retries, its row says why, and its button downloads it again. */
@RunWith(RobolectricTestRunner.class)
public class FailedDownloadTest {
    private final DownloadHost device = new DownloadHost();
    private final Semaphore secondHalf = new Semaphore(0);
    private HttpServer server;

    @After
    public void tearDown() {
        secondHalf.release(100);
        device.stop();
        server.stop(0);
    }

    @Test
    public void theFailedRowSaysWhyAndItsButtonDownloadsTheRestOnceTheHostIsBack() throws Exception {
        device.network(true);
        byte[] file = DownloadHost.wsdcf("Tiny", 1901);
        server = DownloadHost.halfway(file, secondHalf, 0);
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf");
        device.runUntil(() -> "50.0%".equals(device.rowText(R.id.item_rate)));

        // the host goes away: after ten retries the row gives the failure's message
        server.stop(0);
        device.runUntil(() -> "A system error occurred".equals(device.rowText(R.id.item_status)));
        assertEquals(4, device.query("select status from library"));

        // it is back with the rest: the row's button downloads it again
        server = DownloadHost.halfway(file, secondHalf, server.getAddress().getPort());
        secondHalf.release(100);
        // the date check against the trustworthy host (its own test) has passed
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putBoolean(device.app.getString(R.string.pref_key_offline_require_date_and_time_settings), false).commit();
        device.downloadsTab().listView.getChildAt(0).findViewById(R.id.item_control).performClick();
        device.runUntil(() -> 3 == device.query("select status from library"));
        assertArrayEquals(file, Files.readAllBytes(new File(device.app.getExternalFilesDir(null), "offline/WSDC_AB-CD/media/m.wsdcf").toPath()));
    }
}
