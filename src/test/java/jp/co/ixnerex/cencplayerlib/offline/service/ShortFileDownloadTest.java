/*
 * Serves a package whose HEAD reply claims its full length but whose GET body always stops 100
 * bytes short. The test checks that the download, after its retries, marks the library row as a
 * system error instead of asking for the missing tail forever. The server is created inside the
 * test method, and tearDown stops it after the test has assigned it.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;

import com.gigaadvance.mrdp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host whose file ends short of the size its HEAD gives: the download fails after its retries instead of asking again forever. */
@RunWith(RobolectricTestRunner.class)
public class ShortFileDownloadTest {
    private final DownloadHost device = new DownloadHost();
    private HttpServer server;

    @After
    public void tearDown() {
        device.stop();
        server.stop(0);
    }

    @Test
    public void aFileThatEndsShortOfItsSizeFailsAfterTheRetries() throws Exception {
        device.network(true);
        byte[] file = DownloadHost.wsdcf("Tiny", 1901);
        // Every reply ends at sent, so no request, resumed or not, can ever reach the file.length
        // that HEAD advertised.
        int sent = file.length - 100;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.wsdcf", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A header like bytes=500- resumes at byte 500. The start is capped at sent, so a
            // request for the tail at or past sent gets an empty reply instead of a write past the
            // data.
            int start = range == null ? 0 : Math.min(sent, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(file.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                // When start equals sent, -1 means no body follows. Otherwise the length is
                // exactly the sent - start bytes written below.
                exchange.sendResponseHeaders(range == null ? 200 : 206, start == sent ? -1 : sent - start);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file, start, sent - start);
                } catch (IOException e) {
                    // the app closed the connection
                }
            }
            exchange.close();
        });
        server.start();
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf");

        // The row's status text is the end point. The query then checks the status value stored
        // with it.
        device.runUntil(() -> "A system error occurred".equals(device.rowText(R.id.item_status)));
        assertEquals(4, device.query("select status from library"));
    }
}
