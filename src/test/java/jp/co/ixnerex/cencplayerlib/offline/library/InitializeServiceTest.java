/*
 * Robolectric tests for InitializeService's library scan. Each test writes content with the
 * Library helper, starts the service, runs it until SmartForegroundService reports it stopped, and
 * then reads the library database. One test checks that DASH folders and WSDCF files become rows
 * and that a row whose folder is missing is dropped. The other checks that a half-made WSDCF
 * folder is built again.
 */
package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import java.io.File;

import app.offline.DownloadState;
import app.offline.OfflineDbHelper;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeServiceTest {
    private final Application app = Library.reset();
    private final File storage = app.getExternalFilesDirs(null)[0];

    @Test
    public void theScanListsEachPackageAndImportsWsdcfFilesAndDropsRowsWhoseFolderIsGone() throws Exception {
        Library.dash(storage, "V1", "S1", "Alpine Lake", 300);
        Library.wsdcf(storage, "movie", "Zebra Plains");
        // A row for V9_S9, whose folder is never created, so the scan is expected to delete it.
        ContentValues gone = new ContentValues();
        gone.put("universal_name", "V9_S9");
        gone.put("revision", "1");
        gone.put("path", "V9_S9");
        gone.put("status", 3);
        gone.put("location", 0);
        gone.put("title", "Gone");
        gone.put("create_date", "2026-01-01 00:00:00");
        OfflineDbHelper.getInstance(app).getWritableDatabase().insertOrThrow("library", null, gone);

        assertTrue(InitializeService.start(app, InitializeService.START_MODE.ACTION_NORMAL));
        Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(InitializeService.class));

        // The scan sets the static initialized flag that Library.reset cleared.
        assertTrue(DownloadState.initialized);
        // Rows are ordered by title, so Alpine Lake comes first. The WSDCF file's row takes its
        // name and a .COMPAT_ folder path from the file name 'movie' in upper case.
        assertEquals("V1_S1|V1_S1|3|0|Alpine Lake;WSDC_MOVIE|.COMPAT_MOVIE_WSDCF|3|0|Zebra Plains;",
                Library.query("select universal_name, path, status, location, title from library order by title"));
        assertEquals("urn:uuid:movie|Zebra Plains", Library.query("select package_urn, content_name from wsdmetadata").replace(";", ""));
        // The import writes its own pmparcel.json into that folder.
        assertTrue(new File(storage, "offline/.COMPAT_MOVIE_WSDCF/pmparcel.json").isFile());
    }

    @Test
    public void aWsdcfFolderLeftHalfMadeByAFailedImportIsMadeAgain() throws Exception {
        Library.wsdcf(storage, "movie", "Zebra Plains");
        // an earlier import stopped after making the folders: no castles, no pmparcel.json
        assertTrue(new File(storage, "offline/.COMPAT_MOVIE_WSDCF/media").mkdirs());

        assertTrue(InitializeService.start(app, InitializeService.START_MODE.ACTION_NORMAL));
        Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(InitializeService.class));

        // The row matches that of a fresh import, so the leftover media folder did not stop it.
        assertEquals("WSDC_MOVIE|.COMPAT_MOVIE_WSDCF|3|Zebra Plains;", Library.query("select universal_name, path, status, title from library"));
    }
}
