package app.offline;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;

import app.offline.support.BroadcastDispatcher;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

/**
 * The downloads list: every library row of the download history (history=1: preparing, pending,
 * downloading, completed, failed or deleted), one LibraryItem per row, updated live by
 * BroadcastDispatcher.
 */
public class DownloadActionHandler extends BaseOfflineListFragment {
  /** Whether the service reported downloads, and whether they are stopped. */
  public boolean hasDownloads;
  public boolean stopped;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.offline_library_fragment, container, false);
  }

  @Override
  public void onDialogPositive(DialogFragment fragment) {
    OfflineDialogFragment dialog = (OfflineDialogFragment) fragment;
    // 109 cancels every checked download: its content goes to the trash. A row that the download
    // service holds is flagged for it (cancelledIds): it stops the row and reports
    // message_download_canceled, on which BroadcastDispatcher moves the content.
    if (dialog.callbackId == 109) {
      Context context = this.getContext();
      for (int i = 0, size = checkedPositions.size(); i < size; ++i) {
        LibraryItem item = (LibraryItem) listView.getItemAtPosition(checkedPositions.get(i));
        if (DownloadState.progressMap.containsKey(item.id)) {
          DownloadState.cancelledIds.add(item.id);
        } else if (context != null) {
          LibraryFiles.discardItem(context.getApplicationContext(), item.id);
        }
      }
      actionMode.finish();
      checkedPositions = null;
      reloadList();
    }
  }

  @Override
  public ArrayAdapter createAdapter(ArrayList items) {
    return new DownloadAdapter(getContext(), R.layout.offline_download_row, items, this);
  }

  @Override
  public AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
    return new AbsListView.MultiChoiceModeListener() {
      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (R.id.action_delete == itemId) {
          dialogFactory.showDeleteDialog();
          return true;
        } else if (R.id.action_select_all == itemId) {
          // Items being moved stay unchecked.
          int count = listView.getAdapter().getCount();
          for (int i = 0; i < count; ++i) {
            LibraryItem eachItem = (LibraryItem) listView.getItemAtPosition(i);
            if (DownloadState.movingMap.get(eachItem.id) == null) {
              listView.setItemChecked(i, true);
            }
          }
          return true;
        }
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        checkedPositions = null;
      }

      @Override
      public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (checked) {
          checkedPositions.add(position);
        } else {
          checkedPositions.remove((Integer) position);
        }
        mode.setTitle(checkedPositions.size() + " " + getString(R.string.offline_menu_items_selected));
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.offline_context, menu);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        checkedPositions = new ArrayList<Integer>();
        actionMode = mode;
        return false;
      }
    };
  }

  @Override
  public AdapterView.OnItemClickListener createItemClickListener() {
    // A row acts through its control button only.
    return null;
  }

  @Override
  public OfflineMessageReceiver.OfflineMessageListener createEventListener() {
    return new BroadcastDispatcher(this);
  }

  @Override
  public void reloadList() {
    // Like the library, the list is read only once the offline service is ready.
    if (!DownloadState.initialized) {
      return;
    }
    Context context = this.getContext();
    if (context != null && items != null && adapter != null) {
      Cursor cursor = database.rawQuery("select _id from library where history=1 order by _id", new String[0]);
      items.clear();
      while (cursor.moveToNext()) {
        items.add(new LibraryItem(context, cursor.getInt(0)));
      }
      cursor.close();
      adapter.notifyDataSetChanged();
    }
  }
}
