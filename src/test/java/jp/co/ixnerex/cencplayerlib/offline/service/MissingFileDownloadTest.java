/*
 * Opens a download link to a path the local server has no handler for. The test then expects the
 * system-error dialog naming the package URN read failure, and a library with no row.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A download link to a file the server does not have ends in the system-error dialog, with no row. */
@RunWith(RobolectricTestRunner.class)
public class MissingFileDownloadTest {
    private final DownloadHost device = new DownloadHost();
    private HttpServer server;

    @After
    public void tearDown() {
        device.stop();
        server.stop(0);
    }

    @Test
    public void aLinkToAMissingFileEndsInTheSystemErrorDialog() throws Exception {
        device.network(true);
        // With no context created, the JDK HttpServer answers every path with 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.wsdcf");

        device.runUntil(() -> DownloadHost.dialogText().contains("A system error occurred"));
        // Whitespace runs collapse to single spaces, so the dialog's layout newlines do not affect
        // the match.
        assertEquals("Error A system error occurred Could not read the package URN Close", DownloadHost.dialogText().trim().replaceAll("\\s+", " "));
        assertEquals(0, device.query("select count(*) from library"));
    }
}
