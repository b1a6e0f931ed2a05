package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gigaadvance.mrdp.R;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A running download stops when the device leaves Wi-Fi and at the "stop downloads" setting, and goes on after both. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControlTest {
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
    public void leavingWifiAndTheStopSettingHoldTheDownloadUntilBothAreBack() throws Exception {
        device.network(true);
        server = DownloadHost.halfway(DownloadHost.wsdcf("Tiny", 1901), secondHalf, 0);
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf");
        device.runUntil(() -> "50.0%".equals(device.rowText(R.id.item_rate)));

        // on the mobile network, which the settings do not allow: the system tells of the change
        device.network(false);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.runUntil(() -> "Waiting for Wi-Fi".equals(device.rowText(R.id.item_status)));
        assertEquals(1, device.query("select status from library"));

        // back on Wi-Fi, but downloads are stopped in the settings ("DownloadMaster" stop)
        device.app.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE).edit().putBoolean("stop", true).commit();
        device.network(true);
        device.runUntil(() -> "Waiting to download".equals(device.rowText(R.id.item_status)));
        Thread.sleep(2000);
        assertEquals(1, device.query("select status from library"));

        device.app.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE).edit().putBoolean("stop", false).commit();
        secondHalf.release();
        device.runUntil(() -> 3 == device.query("select status from library"));
    }
}
