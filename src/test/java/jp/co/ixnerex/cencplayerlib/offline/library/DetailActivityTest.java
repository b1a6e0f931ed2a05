/*
 * Robolectric tests for DetailActivity on library items built by the Library helper. They cover
 * the fields shown for a DASH package and a WSDCF file, moving an item to an SD card that
 * ShadowSdCard provides, and deleting an item and then emptying the trash through
 * DeleteContentService. scan runs InitializeService to turn folders into database rows and returns
 * the row id, and open shows the item with that id. Library.runStartedService drives each service
 * the activity starts, and the card is removed after each test.
 */
package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.time.Duration;

import app.offline.DownloadState;
import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.DeleteContentService;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class DetailActivityTest {
    /**
     * Field initialisers run for each test instance, so every test starts with the app's statics
     * cleared.
     */
    private final Application app = Library.reset();

    @After
    public void removeCard() {
        ShadowSdCard.remove();
    }

    private int scan(String title) throws InterruptedException {
        // Only a scan that start reports as queued is run to completion.
        if (InitializeService.start(app, InitializeService.START_MODE.ACTION_NORMAL)) {
            Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(InitializeService.class));
        }
        // The query text ends with ';', which is removed before parsing; for example, '12;' gives
        // 12.
        return Integer.parseInt(Library.query("select _id from library where title=?", title).replace(";", ""));
    }

    private DetailActivity open(int id) {
        // extra_is_library_fragment set to true opens the screen as it is opened from the library
        // list.
        Intent intent = new Intent(app, DetailActivity.class).putExtra("extra_item_id", id).putExtra("extra_is_library_fragment", true);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailScreenShowsEachItemsFields() throws Exception {
        File storage = app.getExternalFilesDirs(null)[0];
        Library.dash(storage, "V1", "S1", "Alpine Lake", 300);
        Library.wsdcf(storage, "movie", "Zebra Plains");

        DetailActivity dash = open(scan("Alpine Lake"));
        // The running_time of 90 in general.json is expected in the formatted string as 1 and 30,
        // hours then minutes.
        assertEquals("Alpine Lake|Episode 1|Vendor One|About Alpine Lake|" + String.format(app.getString(R.string.offline_detail_running_time_value), 1, 30)
                + "|" + app.getString(R.string.offline_status_not_acquired) + "|" + app.getString(R.string.offline_menu_builtin_storage_msg), text(dash, R.id.item_title) + "|"
                + text(dash, R.id.item_subtitle) + "|" + text(dash, R.id.item_content_vendor) + "|" + text(dash, R.id.item_content_description) + "|"
                + text(dash, R.id.item_running_time) + "|"
                + text(dash, R.id.item_status) + "|" + text(dash, R.id.item_location));
        // The directory field shows the vendor_stock folder under offline/ on built-in storage.
        assertEquals(new File(storage, "offline/V1_S1").getPath(), text(dash, R.id.item_directory));

        DetailActivity wsdcf = open(scan("Zebra Plains"));
        assertEquals("Zebra Plains|Vendor Two|About Zebra Plains|movie.wsdcf|" + app.getString(R.string.wsdrm_typical_licenseNotAcquired),
                text(wsdcf, R.id.item_title) + "|" + text(wsdcf, R.id.item_content_vendor) + "|" + text(wsdcf, R.id.item_content_description) + "|"
                        + text(wsdcf, R.id.item_file_name) + "|" + text(wsdcf, R.id.item_status));
    }

    @Test
    public void aMoveToTheSdCardEndsWithTheItemThereAndAMoveOntoACopyIsRefused() throws Exception {
        // With the card inserted, getExternalFilesDirs returns a second directory, index 1, which
        // is the move target.
        File card = ShadowSdCard.insert();
        File builtIn = app.getExternalFilesDirs(null)[0];
        File onCard = app.getExternalFilesDirs(null)[1];
        Library.dash(builtIn, "V1", "S1", "Alpine Lake", 300);
        int id = scan("Alpine Lake");
        DetailActivity detail = open(id);
        // Clearing earlier service starts makes the next started service the move itself.
        shadowOf(app).clearStartedServices();

        shadowOf(detail).clickMenuItem(R.id.action_detail_move_to);
        // The move service runs until a toast has been shown, which marks the end of the move.
        Library.runStartedService(() -> ShadowToast.shownToastCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The location column reads 1 after the move; the scan in InitializeServiceTest shows 0
        // for built-in storage.
        assertEquals("1", Library.query("select location from library where _id=?", String.valueOf(id)).replace(";", ""));
        assertTrue(new File(onCard, "offline/V1_S1/media/video.mp4").isFile());
        assertFalse(new File(builtIn, "offline/V1_S1").exists());
        assertEquals(app.getString(R.string.offline_menu_sd_card), text(detail, R.id.item_location));
        assertTrue(card.exists());

        // Rebuilding the same package on built-in storage makes a copy whose destination already
        // exists on the card.
        Library.dash(builtIn, "V1", "S1", "Alpine Lake", 300);
        shadowOf(app).clearStartedServices();
        shadowOf(detail).clickMenuItem(R.id.action_detail_move_to);
        shadowOf(Looper.getMainLooper()).idle();
        // The refused move starts no service, and the open dialog shows the destination-exists
        // message instead.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.offline_dialog_destination_exists_message), detail.currentDialog.message.toString());
    }

    @Test
    public void emptyingTheTrashDeletesItsFoldersAndRows() throws Exception {
        File storage = app.getExternalFilesDirs(null)[0];
        Library.dash(storage, "V1", "S1", "Alpine Lake", 300);
        int id = scan("Alpine Lake");
        DetailActivity detail = open(id);
        // Delete asks for confirmation first, and the dialog exists only after the looper idles,
        // so the positive button is pressed after that.
        shadowOf(detail).clickMenuItem(R.id.action_detail_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) detail.currentDialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        // After confirmation the row remains with status 5 and a trash directory exists under
        // offline/, which the next step empties.
        assertEquals("5", Library.query("select status from library where _id=?", String.valueOf(id)).replace(";", ""));
        File trash = new File(storage, "offline/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");
        assertTrue(trash.isDirectory());
        shadowOf(app).clearStartedServices();

        // startIfEnabled reports whether it queued the service. The run then waits until the
        // service has stopped and the trash directory is gone.
        assertTrue(DeleteContentService.startIfEnabled(app));
        Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(DeleteContentService.class) && !trash.exists());

        assertFalse(trash.exists());
        // An empty string means the library table has no rows left.
        assertEquals("", Library.query("select _id from library"));
    }
}
