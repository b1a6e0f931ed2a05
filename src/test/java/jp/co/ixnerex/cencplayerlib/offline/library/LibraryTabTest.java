/*
 * Exercises the offline library tab of the home screen under Robolectric. Each test starts the
 * same way: items are written to external storage, the initialization service is run to its end,
 * and the home activity is switched to the library tab through its navigation menu. Setup then
 * finds the library fragment and its list view; the helpers read the row titles from that list and
 * drive the toolbar's sort submenu. The tests check the sort and search order and the detail
 * screen a row opens. They also check that destroying the activity leaves no local broadcast
 * receiver, and that deleting checked rows marks and moves them while a row in the moving map is
 * refused.
 */
package jp.co.ixnerex.cencplayerlib.offline.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gigaadvance.mrdp.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.time.Duration;

import app.offline.DownloadState;
import app.offline.LibraryListItem;
import app.offline.OfflineDialogFragment;
import app.offline.OfflineLibraryFragment;
import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Application
     * from Library.reset and its own storage path.
     */
    private final Application app = Library.reset();
    /**
     * Items are written under the first external files directory, and the delete test looks for
     * offline/V1_S1 and the offline temporary folder beneath it.
     */
    private final File storage = app.getExternalFilesDirs(null)[0];
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private OfflineLibraryFragment library;
    private ListView list;

    /**
     * Order matters: the items are written first, the initialization service is run to its end,
     * and only then is HomeActivity built; reloadList at the end runs once the fragment's view
     * exists.
     */
    @Before
    public void scanAndOpen() throws Exception {
        // the manager is static: each test starts with a fresh one, free of earlier tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Two DASH items and one WSDCF item; their titles sort as Alpine, Mountain, Zebra, and the
        // size assertion below puts the 9000 item before the 3000 one.
        Library.dash(storage, "V1", "S1", "Alpine Lake", 3000);
        Library.dash(storage, "V2", "S2", "Mountain Creek", 9000);
        Library.wsdcf(storage, "movie", "Zebra Plains");
        // The start alone only queues the service; runStartedService is handed the condition it
        // waits for, which here is that SmartForegroundService no longer reports InitializeService
        // as running.
        InitializeService.start(app, InitializeService.START_MODE.ACTION_NORMAL);
        Library.runStartedService(() -> !SmartForegroundService.isServiceRunning(InitializeService.class));
        // setup drives the activity through create, start and resume, so the navigation view and
        // the toolbar menu exist when the next lines use them.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.offline_menu_library, 0);
        // Idling the main looper for 200 ms lets the work posted by the menu action run before the
        // fragment list is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The last OfflineLibraryFragment found is kept; if there is none, library stays null and
        // the next line throws.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OfflineLibraryFragment) {
                library = (OfflineLibraryFragment) fragment;
            }
        }
        list = library.getView().findViewById(android.R.id.list);
        // The list is reloaded explicitly so the rows are in place before any test reads them.
        library.reloadList();
    }

    /**
     * Appends each adapter row's title followed by ';', so three rows give "A;B;C;" and an empty
     * list gives "", which is why every expected string ends in ';'.
     */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((LibraryListItem) list.getItemAtPosition(i)).title).append(';');
        }
        return titles.toString();
    }

    /**
     * The sort item is performed first and the chosen id is then performed on its submenu, the
     * same two steps a user takes to pick an order.
     */
    private void sortBy(int id) {
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_sort, 0);
        menu.findItem(R.id.action_sort).getSubMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void searchAndEachSortOrderAndARowOpensTheDetailScreen() {
        // Title order is ascending: Alpine, Mountain, Zebra.
        sortBy(R.id.action_sort_title);
        assertEquals("Alpine Lake;Mountain Creek;Zebra Plains;", titles());
        // Size order puts Mountain Creek (9000) before Alpine Lake (3000), with the WSDCF item
        // last.
        sortBy(R.id.action_sort_size);
        assertEquals("Mountain Creek;Alpine Lake;Zebra Plains;", titles());

        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The search item's action view must be expanded before its SearchView is read and
        // queried.
        menu.findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "ZEB" matches "Zebra Plains", so the filter ignores case.
        search.setQuery("ZEB", false);
        assertEquals("Zebra Plains;", titles());
        // A query that matches no title leaves the list empty.
        search.setQuery("50%", false);
        assertEquals("", titles());
        // Clearing the query brings back all three rows.
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());

        // Clicking row 0 must start DetailActivity; the -1 default makes a missing item id fail
        // against the row's libraryId.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((LibraryListItem) list.getItemAtPosition(0)).libraryId, detail.getIntExtra("extra_item_id", -1));
        assertTrue(detail.getBooleanExtra("extra_is_library_fragment", false));
    }

    @Test
    public void theClosedScreenLeavesNoListenerOfTheAppsMessages() {
        // the library tab is on show; closing the screen detaches it without hiding it first
        controller.pause().stop().destroy();
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("offline_broadcast_message")));
    }

    @Test
    public void theChosenRowsGoToTheTrashAndABusyRowIsRefused() {
        // Sorting by title fixes row 0 as Alpine Lake and row 2 as Zebra Plains.
        sortBy(R.id.action_sort_title);
        LibraryListItem alpine = (LibraryListItem) list.getItemAtPosition(0);
        LibraryListItem zebra = (LibraryListItem) list.getItemAtPosition(2);
        // Putting Zebra's libraryId into DownloadState.movingMap marks the row as busy, so
        // checking it must be undone and a dialog shown instead.
        DownloadState.movingMap.put(zebra.libraryId, false);
        list.setItemChecked(2, true);
        // Idling lets the uncheck and the dialog happen before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isItemChecked(2));
        OfflineDialogFragment busy = (OfflineDialogFragment) home.getSupportFragmentManager().findFragmentByTag("OfflineDialogFragment");
        assertTrue(busy != null);
        // The busy dialog is dismissed and the map cleared, so the later lookup by the same tag
        // finds the delete dialog and no row is still busy.
        busy.dismiss();
        DownloadState.movingMap.clear();

        // With a row checked, the action mode's delete item opens the confirmation dialog that is
        // looked up next.
        list.setItemChecked(0, true);
        library.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OfflineDialogFragment dialog = (OfflineDialogFragment) home.getSupportFragmentManager().findFragmentByTag("OfflineDialogFragment");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms; 200 ms of idling lets the deletion finish before its
        // results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Library.query returns rows ended by ';', which is stripped to leave the bare status of
        // the deleted item's row.
        assertEquals("5", Library.query("select status from library where _id=?", String.valueOf(alpine.libraryId)).replace(";", ""));
        // The deleted item's folder is gone from offline/.
        assertFalse(new File(storage, "offline/V1_S1").exists());
        // The offline temporary folder holds exactly one entry after the delete.
        assertEquals(1, new File(storage, "offline/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D").list().length);
        // Only the two remaining items are listed, still in title order.
        assertEquals("Mountain Creek;Zebra Plains;", titles());
    }
}
