/*
 * Lists offline library entries read from the local database, filtered by storage location and an
 * optional title search, and ordered by a sort type saved in preferences. reloadList rebuilds the
 * shared items list in place; it runs on resume through a posted task, after sort or search
 * changes, after dialog confirmations and on broadcasts. A modal multi-select tracks checked rows
 * in checkedPositions, which lives from onPrepareActionMode until the action mode ends, and the
 * 109 branch of onDialogPositive trashes those rows. The search text is held in a static field, so
 * every instance shares it.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import androidx.fragment.app.DialogFragment;
import app.offline.support.DeferredTask;
import media.comparators.SortComparator;
import util.ContentTypes;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.offline.ui.MySortActionProvider;
import app.player.ui.DispatchingClickListener;

public class OfflineLibraryFragment extends BaseOfflineListFragment {
  public static final String TAG = "OfflineLibraryFragment";
  /**
   * Defaults to 1; onCreate remaps a storage_location argument of 1 to 2, 2 to 3, and anything
   * else to 1.
   */
  public int storageLocation = 1;
  /**
   * Created in the constructor, so it posts to the looper of the thread that built the fragment.
   */
  public Handler handler;
  public Runnable refreshTask;
  /**
   * Static: set by SearchQueryListener, read by reloadList and reset in onCreate, so it is shared
   * by all instances.
   */
  public static String searchQuery;
  
  public OfflineLibraryFragment() {
    super();
    handler = new Handler();
  }

  /**
   * Orders null before any string: ("a", null) gives 1, (null, "a") gives -1, two nulls give 0,
   * and otherwise String.compareTo decides. LibraryItemComparator negates it for dates, which puts
   * missing dates last.
   */
  public final int compareNullable(String s1, String s2)
  {
    if (s1 != null && s2 != null)
      return s1.compareTo(s2);
    else if (s1 != null)
      return 1;
    else if (s2 != null)
      return -1;
    else
      return 0;
  }

  
  @Override
  public void onDialogPositive(DialogFragment fragment) {
    OfflineDialogFragment dialog = (OfflineDialogFragment) fragment;

    switch (dialog.callbackId) {
      // Ids 110 and 111 act the same: discard the single item named by dialog.id, then reload.
      // When the fragment is detached, nothing is discarded, and reloadList returns at once
      // because it finds no context.
      case 110: {
        Context context = this.getContext();
        if (context != null) {
          LibraryFiles.discardItem(context.getApplicationContext(), dialog.id);
        }
        reloadList();
        break;
      }
      case 111: {
        Context context = this.getContext();
        if (context != null) {
          LibraryFiles.discardItem(context.getApplicationContext(), dialog.id);
        }
        reloadList();
        break;
      }
      case 109: {
        // Positions index the list as it stands now, so they are resolved to items before
        // reloadList rebuilds and reorders it.
        for (int i = 0, size = checkedPositions.size(); i < size; ++i) {
          int position = checkedPositions.get(i).intValue();
          LibraryListItem item = (LibraryListItem) listView.getItemAtPosition(position);
          // An item is marked deleted only if its files moved to the trash.
          if (LibraryFiles.moveToTrash(item.location, item.contentPath, this.getContext())) {
            LibraryFiles.markDeleted(this.getContext(), item.libraryId);
          }
        }
        // Set before finish so that onDestroyActionMode skips clearing the selection flags; the
        // following reloadList replaces the items anyway.
        selectionCancelled = true;
        actionMode.finish();
        // Dropped after finish so that reloadList re-marks nothing.
        checkedPositions = null;
        reloadList();
        break;
      }
    }
  }


  @Override
  public void onDialogCancel(DialogFragment fragment) {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance survives configuration changes, so onCreate runs only on first creation,
    // and the handler, task and list state carry over.
    setRetainInstance(true);
    if (getArguments() != null) {
      int storageArgument = getArguments().getInt("storage_location");
      // Example: an argument of 2 becomes 3; a missing key in a non-null bundle reads as 0 and
      // becomes 1.
      storageLocation = (storageArgument == 1) ? 2: ((storageArgument == 2) ? 3:1);
    }
    
    // start without a search filter
    searchQuery = null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);


    // Runs on every menu preparation, so a new sort provider and fresh search listeners are
    // installed each time.
    MySortActionProvider provider = null;
    MenuItem item = menu.findItem(R.id.action_sort);
    if (item != null) {
      provider = new MySortActionProvider(this.getContext());
      // The sort provider is attached only to SupportMenuItem items; other menu items get none.
      MenuItemCompat.setActionProvider(item, provider);
    }

    MenuItem search = menu.findItem(R.id.action_search);

    if (search != null) {
      SearchView searchView = (SearchView) search.getActionView();

      if (searchView != null) {
        searchView.setIconifiedByDefault(false);
        // Keeps the search field inline instead of opening a full-screen editor, and shows a
        // search action key.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnSearchClickListener(new DispatchingClickListener(searchView));


        // This close listener returns false, so the search view keeps its default close handling.
        searchView.setOnCloseListener(new DownloadEventListener(this, 1));
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusCollapser(searchView));

        searchView.setOnQueryTextListener(new SearchQueryListener(this));
      }
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // A single DeferredTask is created once and reused on every resume.
    handler.post(refreshTask != null ? refreshTask : (refreshTask = new DeferredTask(this)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout must provide the list view, the empty view and the swipe_refresh view that
    // onViewCreated looks up.
    return inflater.inflate(R.layout.offline_library_fragment, container, false);
  }

  @Override
  public void onPause() {
    // Passing null removes every pending callback, including a refresh task posted in onResume
    // that has not run yet.
    handler.removeCallbacksAndMessages(null);
    super.onPause();
  }

  @Override
  public ArrayAdapter createAdapter(ArrayList items) {
    return new LibraryAdapter(getContext(), R.layout.offline_library_row, items, this);
  }

  @Override
  public AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
    return new AbsListView.MultiChoiceModeListener() {
      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (R.id.action_delete == itemId) {
          // Only shows the dialog; the trashing happens in the 109 branch of onDialogPositive,
          // using checkedPositions.
          dialogFactory.showDeleteDialog();

          return true;
        } else if (R.id.action_select_all == itemId) {
          // Select-all skips items listed in DownloadState.movingMap, so busy items stay
          // unchecked.
          int count = listView.getAdapter().getCount();
          // Cleared first; each setItemChecked call then goes through onItemCheckedStateChanged,
          // which adds the position back.
          checkedPositions.clear();
          for (int i = 0; i < count; ++i) {
            LibraryListItem eachItem = (LibraryListItem) listView.getItemAtPosition(i);
            if (DownloadState.movingMap.get(eachItem.libraryId) == null) {
              eachItem.selected = true;
              listView.setItemChecked(i, true);
            }
          }
          return true;
        }
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        // callback is used without a null check here and in onPrepareActionMode, so a download
        // listener must be present while a selection is open.
        callback.setPagingEnabled(true);

        actionMode = null;

        // After a deletion the items are rebuilt by reloadList, so the loop that clears the flags
        // is skipped.
        if (selectionCancelled)
          return;

        int count = listView.getAdapter().getCount();
        for (int i = 0; i < count; ++i) {
          LibraryListItem eachItem = (LibraryListItem) listView.getItemAtPosition(i);
          eachItem.selected = false;
        }
        checkedPositions = null;
      }

      @Override
      public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        LibraryListItem selectedItem = (LibraryListItem)listView.getItemAtPosition(position);

        selectedItem.selected = checked;
        listView.invalidateViews();

        // The Integer cast makes remove drop the value rather than the index: with [5, 2],
        // unchecking 2 removes the entry 2 instead of trying index 2.
        if (checked)
          checkedPositions.add(position);
        else
          checkedPositions.remove((Integer) position);

        mode.setTitle(checkedPositions.size() + " " + getString(R.string.offline_menu_items_selected));

        // Checking a busy item undoes the check at once. The uncheck re-enters this method with
        // checked false, drops the position, finds the row unchecked and shows the busy dialog.
        if (DownloadState.movingMap.get(selectedItem.libraryId) != null) {
          if (listView.isItemChecked(position)) {
            listView.setItemChecked(position, false);
          } else {
            dialogFactory.showItemBusyDialog();
          }
        }
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.offline_context, menu);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // A fresh list is made on each preparation; it must exist before the first check callback
        // adds to it.
        checkedPositions = new ArrayList<Integer>();
        selectionCancelled = false;

        actionMode = mode;

        // Paging between pages is turned off while a selection is open.
        callback.setPagingEnabled(false);
        // Returning false tells the framework that the menu was not changed.
        return false;
      }
    };
  }

  @Override
  public AdapterView.OnItemClickListener createItemClickListener() {
    return new SingleChoiceClickListener(this);
  }

  @Override
  public OfflineMessageReceiver.OfflineMessageListener createEventListener() {
    // Used by the base class when it registers the message receiver.
    return new DownloadEventListener(this, 0);
  }

  @Override
  public void reloadList() {
    // Rebuilds the list only while DownloadState.initialized is set; otherwise nothing happens.
    if (!DownloadState.initialized)
    {
      return;
    }

    Context context = this.getContext();
    if(context != null && items != null && adapter != null) {
      String sql = null;

      // The ordinal of storageLocation chooses the location filter: 0 and any unmatched value take
      // every location, 1 keeps location 0, and 2 keeps location 1.
      switch(ContentTypes.ordinal(storageLocation)){
        case 0:
          sql = "select _id from library where status in(3, 4) ";
          break;
        case 1:
          sql = "select _id from library where status in(3, 4) and location=0 ";
          break;
        case 2:
          sql = "select _id from library where status in(3, 4) and location=1 ";
          break;
        default:
          sql = "select _id from library where status in(3, 4)";
          break;
      }

      String query = searchQuery;
      // The text is wrapped in % wildcards, its own % and _ are backslash-escaped, and
      // sqlEscapeString quotes it: typing 50% yields title like '%50\%%' escape'\', which matches
      // titles containing "50%".
      if(!TextUtils.isEmpty(query)) {
        sql += " and title like "
            + DatabaseUtils.sqlEscapeString("%" + query.replace("%", "\\%").replace("_", "\\_") + "%")
            + " escape'\\' ";
      }

      // The database must have been opened in onViewCreated; no arguments are bound because the
      // search text is already inlined.
      Cursor cursor = database.rawQuery(sql, new String[0]);

      items.clear();
      while (cursor.moveToNext()) {

        int id = cursor.getInt(0);
        // Each row id becomes a new item object, so earlier selected flags are lost until they are
        // re-applied below.
        LibraryListItem item = new LibraryListItem(context, id, storageLocation == 1);
        items.add(item);
      }

      cursor.close();

      Comparator comparator;

      Context appContext = context.getApplicationContext();
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
      // The stored int is used as the enum ordinal; with no saved value it is 0, which picks
      // values()[0].
      OfflineContentUtils.OfflineSortType type = OfflineContentUtils.OfflineSortType.values()[preferences.getInt(appContext.getString(R.string.pref_key_offline_sort_type), 0)];

      switch(type) {
        case DATE:
          {
            comparator = new LibraryItemComparator(this, 0);      // newest to oldest
          }
          break;
        case TITLE:
          {
            comparator = new LibraryItemComparator(this, 1);
          }
          break;
        case SIZE:
          comparator = SortComparator.librarySizeOrder;
          break;
        default:
          comparator = null;
          break;
      }

      // Any other sort type leaves the rows in query order.
      if (comparator != null) {
        Collections.sort(items, comparator);
      }

      // Re-marks checked rows by their position in the new order, so an open selection stays
      // highlighted.
      if (checkedPositions != null) {
        for (int i = 0, size = checkedPositions.size(); i < size; ++i) {
          int position = checkedPositions.get(i).intValue();
          LibraryListItem item = (LibraryListItem) listView.getItemAtPosition(position);
          item.selected = true;
        }
      }

      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Always false, so the selection keeps propagating to other handlers even after a sort item
    // was handled.
    boolean result = false;
    int itemId = item.getItemId();
    if (itemId == R.id.action_sort_download_date) {
      // The choice is written to preferences, and reloadList reads it back from there.
      OfflineContentUtils.saveSortType(this.getContext(), OfflineContentUtils.OfflineSortType.DATE);
      reloadList();

    } else if (itemId == R.id.action_sort_title) {
      OfflineContentUtils.saveSortType(this.getContext(), OfflineContentUtils.OfflineSortType.TITLE);
      reloadList();

    } else if (itemId == R.id.action_sort_size) {
      OfflineContentUtils.saveSortType(this.getContext(), OfflineContentUtils.OfflineSortType.SIZE);
      reloadList();

    }

    return result;
  }

}
