/*
 * Reacts to offline broadcasts for the library page: service initialization stops the refresh
 * spinner and reloads, a finished download reloads, and a canceled download discards that item. It
 * also serves as the search view's close listener.
 */
package app.offline;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

public final class DownloadEventListener implements OfflineMessageReceiver.OfflineMessageListener, SearchView.OnCloseListener {
  public final OfflineLibraryFragment fragment;

  public DownloadEventListener(OfflineLibraryFragment fragment, int variant) {
    this.fragment = fragment;
  }

  @Override
  public void onMessage(Intent intent) {

    if (intent.hasExtra("message_broadcast")) {
      // After the spinner is stopped, the fragment's reference is cleared, so later initialization
      // messages skip this step.
      if(intent.getStringExtra("message_broadcast").equals("message_service_initialized")) {
        if (fragment.refreshLayout != null) {
          if (fragment.refreshLayout.isRefreshing()) {
            fragment.refreshLayout.setRefreshing(false);
          }
          fragment.refreshLayout = null;
        }

        fragment.reloadList();
      }
    }

    // Checked independently of the block above, so one intent can trigger both.
    if (intent.hasExtra("message_download_done")) {
      fragment.reloadList();
    } else if (intent.hasExtra("message_download_canceled")) {
      int id = intent.getIntExtra("message_download_canceled", -1);
      LibraryFiles.discardItem(fragment.getContext(), id);
    }
  }

  @Override
  public boolean onClose() {
    return false;
  }

}
