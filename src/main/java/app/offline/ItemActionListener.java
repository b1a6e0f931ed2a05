package app.offline;

import android.content.Context;
import android.database.DatabaseUtils;

import jp.co.ixnerex.cencplayerlib.offline.service.DownloadService;
import jp.co.ixnerex.cencplayerlib.offline.service.PrepareDownloadService;

/**
 * What a list fragment does when a row's control button cannot simply play: the answers are the
 * fragment's own dialogs, whose callbacks come back to the fragment.
 */
public class ItemActionListener {
  public final BaseOfflineListFragment fragment;

  public ItemActionListener(BaseOfflineListFragment fragment) {
    this.fragment = fragment;
  }

  /** The item is being moved. */
  public void onBusyItemClicked() {
    fragment.dialogFactory.showItemBusyDialog();
  }

  /**
   * A failed or deleted download runs again from where its files stand, queued as InitializeRunnable
   * queues an unfinished one. One canceled at the 2 GB limit (cause 12), whose prepared files wait in
   * the cache, is prepared again, as dialog 103 resumes it.
   */
  public void onRetryDownload(int id) {
    Context context = fragment.getContext();
    if (context == null) {
      return;
    }
    String[] idArgument = {String.valueOf(id)};
    if (DatabaseUtils.queryNumEntries(fragment.database, "library", "_id=? and cause=12", idArgument) == 0) {
      fragment.database.execSQL("update library set status=1, cause=0 where _id=?;", idArgument);
      DownloadService.startNextDownload(context);
    } else {
      fragment.database.execSQL("update library set cause=0 where _id=?;", idArgument);
      PrepareDownloadService.startPrepare(context, id);
    }
    fragment.reloadList();
  }

  /** The license has expired; the dialog offers to delete the item (callback 110). */
  public void onLicenseExpired(int id) {
    fragment.dialogFactory.showLicenseExpiredDialog(id);
  }

  /** The license cannot be used; the dialog offers to delete the item (callback 111). */
  public void onItemUnavailable(int id) {
    fragment.dialogFactory.showLicenseUnavailableDialog(id);
  }
}
