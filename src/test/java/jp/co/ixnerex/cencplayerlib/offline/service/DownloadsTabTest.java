/*
 * Follows one download on the downloads tab. The halfway server holds the second half back, so the
 * row can be checked mid-download for its title, status, sizes and 50% progress. The row is then
 * checked in action mode, deleted, and the deletion confirmed. After that the test checks the
 * cancelled id, the row's Deleted status, the database status and the removed package directory.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.gigaadvance.mrdp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.offline.DownloadState;

/** The downloads tab follows a download from the link: its row live from the broadcasts, then its cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
    private final DownloadHost device = new DownloadHost();
    /**
     * Gates the halfway server's second half; it has no permits until the test releases one.
     */
    private final Semaphore secondHalf = new Semaphore(0);
    private HttpServer server;

    @After
    public void tearDown() {
        // Releasing 100 permits frees any request still waiting on the gate, so teardown does not
        // wait its 4 s.
        secondHalf.release(100);
        device.stop();
        server.stop(0);
    }

    @Test
    public void theRowShowsTheDownloadLiveAndItsCancelStopsItAndTrashesItsContent() throws Exception {
        device.network(true);
        server = DownloadHost.halfway(DownloadHost.wsdcf("Tiny", 1901), secondHalf, 0);
        device.download("http://127.0.0.1:" + server.getAddress().getPort() + "/m.wsdcf");

        // the app turns to the downloads tab; the progress broadcast fills in the row
        device.runUntil(() -> "50.0%".equals(device.rowText(R.id.item_rate)));
        // Status 2 is the database value while the row stands at half.
        assertEquals(2, device.query("select status from library"));
        assertEquals("Tiny", device.rowText(R.id.item_title));
        assertTrue(device.rowText(R.id.item_status), device.rowText(R.id.item_status).startsWith("Downloading"));
        // The size text reads as done / total, each in B or KB.
        assertTrue(device.rowText(R.id.item_size), device.rowText(R.id.item_size).matches("[0-9.]+ ?K?B / [0-9.]+ ?K?B"));
        View row = device.downloadsTab().listView.getChildAt(0);
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.item_progress)).getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_progress).getVisibility());

        // cancel: check the row in the action mode, delete, and say yes
        device.downloadsTab().listView.setItemChecked(0, true);
        device.downloadsTab().actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        device.runUntil(() -> DownloadHost.dialogText().contains("Delete the selected content?"));
        // button1 is the dialog's positive button, the "yes" to the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Runs the work posted by the click before cancelledIds is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one id was cancelled, and it is the row's own _id.
        assertEquals("[" + device.query("select _id from library") + "]", DownloadState.cancelledIds.toString());
        // Frees the held second half so the waiting request returns at once.
        secondHalf.release();
        // The download is over once progressMap has no entries and the row reads Deleted.
        device.runUntil(() -> DownloadState.progressMap.isEmpty() && "Deleted".equals(device.rowText(R.id.item_status)));

        assertEquals(5, device.query("select status from library"));
        // Cancelling removes the whole package directory, not just the media file.
        assertFalse(new File(device.app.getExternalFilesDir(null), "offline/WSDC_AB-CD").exists());
        assertEquals(View.GONE, device.downloadsTab().listView.getChildAt(0).findViewById(R.id.view_progress).getVisibility());
    }
}
