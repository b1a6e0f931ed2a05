package app.offline2;

import android.content.Context;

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
    fragment.listController.showItemBusyDialog();
  }

  /** A failed or deleted download is prepared again, as a resumed download is. */
  public void onRetryDownload(int id) {
    Context context = fragment.getContext();
    if (context == null) {
      return;
    }
    fragment.database.execSQL("update library set cause=0 where _id=?;", new String[]{String.valueOf(id)});
    PrepareDownloadService.startPrepare(context, id);
    fragment.reloadList();
  }

  /** The license has expired; the dialog offers to delete the item (callback 110). */
  public void onLicenseExpired(int id) {
    fragment.listController.showLicenseExpiredDialog(id);
  }

  /** The license cannot be used; the dialog offers to delete the item (callback 111). */
  public void onItemUnavailable(int id) {
    fragment.listController.showLicenseUnavailableDialog(id);
  }
}
