/*
 * Serves a 16000-byte-body package from a handler that ignores Range and answers every GET with
 * status 200 and the whole file. The download must still reach status 3 with a stored file
 * byte-for-byte equal to the served one. It shows the app copes with full bodies in reply to
 * ranged requests.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host that ignores Range and answers each GET with the whole file still gives a complete download. */
@RunWith(RobolectricTestRunner.class)
public class RangelessHostDownloadTest {
    private final DownloadHost device = new DownloadHost();
    private HttpServer server;

    @After
    public void tearDown() {
        device.stop();
        server.stop(0);
    }

    @Test
    public void aHostThatIgnoresRangesGivesACompleteDownload() throws Exception {
        device.network(true);
        // A larger body than the other tests use, so the download spans more than one request.
        byte[] file = DownloadHost.wsdcf("Tiny", 16000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.wsdcf", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(file.length));
            // Always 200 with the full length, whatever Range asks; for HEAD, -1 sends headers
            // only.
            exchange.sendResponseHeaders(200, head ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // HEAD writes zero bytes, and GET writes the whole file.
                out.write(file, 0, head ? 0 : file.length);
            } catch (IOException e) {
                // the app has what it asked for and closed the connection
            }
        });
        server.start();
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf");

        // Waits for status 3, then checks the stored media file.
        device.runUntil(() -> 3 == device.query("select status from library"));
        assertArrayEquals(file, Files.readAllBytes(new File(device.app.getExternalFilesDir(null), "offline/WSDC_AB-CD/media/m.wsdcf").toPath()));
    }
}
