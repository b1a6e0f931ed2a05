/*
 * Routes a tap on a row of either the download list or the library list to one action: marking a
 * busy row, toggling selection in action mode, starting playback, fetching a license, opening the
 * license page, or reporting why the item can't play. Each instance serves one row and comes from
 * one of two constructors, which set kind and keep the adapter and row item as plain Objects that
 * onClick casts back by kind. Each decision reads the shared per-id maps on DownloadState, the
 * item's storage type and the remaining playback time from OfflineLicenseUtils, then calls back
 * into the adapter's fragment.
 */
package app.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.gigaadvance.mrdp.R;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;

/**
 * A click listener for a download/library item.
 */
public final class ItemClickListener implements View.OnClickListener {
  /**
   * 0 for a download row holding a LibraryItem, 1 for a library row holding a LibraryListItem;
   * onClick casts owner and item back by this value.
   */
  public final int kind;
  /**
   * The adapter that made the row; its fragment field receives every action taken here.
   */
  public final Object owner;
  public final Object item;
  /**
   * Row index in the fragment's ListView, used only to toggle the checked state in action mode.
   */
  public final int position;

  /**
   * Download-list row: kind 0, so onClick takes the first branch.
   */
  public ItemClickListener(final DownloadAdapter adapter, final LibraryItem item, final int position) {
    this.kind = 0;
    this.owner = adapter;
    this.item = item;
    this.position = position;
  }

  /**
   * Library-list row: kind 1, handled by the default branch.
   */
  public ItemClickListener(final LibraryAdapter adapter, final LibraryListItem item, final int position) {
    this.kind = 1;
    this.owner = adapter;
    this.item = item;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    switch (kind) {
      case 0: {
        final DownloadAdapter adapter = (DownloadAdapter) owner;
        final LibraryItem libraryItem = (LibraryItem) item;
        final int position = this.position;
        final DownloadActionHandler fragment = adapter.fragment;
        // An entry in movingMap for this id marks the item as busy; this check runs before the
        // action-mode check, so a busy row can't be selected or played.
        if (DownloadState.movingMap.get(libraryItem.id) != null) {
          fragment.itemActionListener.onBusyItemClicked();
        } else if (fragment.actionMode != null) {
          // Toggle the selection in the action mode
          final ListView listView = fragment.listView;
          listView.setItemChecked(position, !listView.isItemChecked(position));
        } else if (!libraryItem.preparing && fragment.isClickable()) {
          int itemId;
          if (libraryItem.completed) {
            // A finished download that was deleted or failed is offered again through
            // onRetryDownload instead of being played.
            if (libraryItem.deleted || libraryItem.failed) {
              fragment.itemActionListener.onRetryDownload(libraryItem.id);
              return;
            }
            final int storageType = libraryItem.storageType;
            if (2 == storageType) {
              OfflineContentUtils.startPlayback(fragment.getActivity(), libraryItem.id);
              return;
            }
            if (1 == storageType) {
              final Context context = fragment.getContext();
              // getContext is null once the fragment is detached, so the license lookup is skipped
              // rather than run without a context.
              if (context == null) {
                return;
              }
              final long remaining =
                  OfflineLicenseUtils.getRemainingPlaybackTime(context, libraryItem.universalName, libraryItem.revision);
              // -9223372036854775807L is Long.MIN_VALUE + 1. Either that value or 0 sends the user
              // to the license page, or to a retry when the item has no url. Long.MIN_VALUE itself
              // is handled below by acquiring a license.
              if (0L == remaining || -9223372036854775807L == remaining) {
                if (!TextUtils.isEmpty(libraryItem.url)) {
                  if (fragment.getActivity() == null) {
                    return;
                  }
                  // The URI scheme is the app's own package name followed by ":browse:" and the
                  // item url, so the ACTION_VIEW intent resolves to a handler registered for that
                  // scheme.
                  final Uri uri = Uri.parse(fragment.getActivity().getPackageName() + ":browse:" + libraryItem.url);
                  fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                  return;
                }
                fragment.itemActionListener.onRetryDownload(libraryItem.id);
                return;
              }
              // Any other remaining value plays at once; only Long.MIN_VALUE reaches
              // acquireLicense.
              if (Long.MIN_VALUE != remaining) {
                OfflineContentUtils.startPlayback(fragment.getActivity(), libraryItem.id);
                return;
              }
              itemId = libraryItem.id;
              fragment.acquireLicense(itemId);
              return;
            }
          } else {
            itemId = libraryItem.id;
            // Playing during a download needs three things: no 2 GB hold, a download status that
            // allows playback, and no entry in progressMap for the id. If any one fails, the tap
            // is ignored.
            if (libraryItem.pendingTwoGbLimit || !DownloadUtils.getDownloadStatus(fragment.getActivity(), itemId).allowPlayback
                || DownloadState.progressMap.get(itemId) != null) {
              return;
            }
            final int storageType = libraryItem.storageType;
            if (2 == storageType) {
              OfflineContentUtils.startPlayback(fragment.getActivity(), libraryItem.id);
              return;
            }
            if (1 == storageType) {
              final long remaining = OfflineLicenseUtils.getRemainingPlaybackTime(fragment.getActivity(),
                  libraryItem.universalName, libraryItem.revision);
              // Unlike the completed branch, an in-progress item with 0, Long.MIN_VALUE or
              // Long.MIN_VALUE + 1 remaining goes to acquireLicense, not to the license page or a
              // retry.
              if (0L != remaining && Long.MIN_VALUE != remaining && -9223372036854775807L != remaining) {
                OfflineContentUtils.startPlayback(fragment.getActivity(), libraryItem.id);
                return;
              }
              fragment.acquireLicense(itemId);
              return;
            }
          }
          // Reached only when the storage type is neither 1 nor 2, in either the completed or the
          // in-progress path.
          Toast.makeText(fragment.getActivity(),
              fragment.getString(R.string.offline_error_media_type_is_not_supported), Toast.LENGTH_LONG).show();
        }
        return;
      }
      default: {
        final LibraryAdapter adapter = (LibraryAdapter) owner;
        final LibraryListItem libraryItem = (LibraryListItem) item;
        final int position = this.position;
        final OfflineLibraryFragment fragment = adapter.fragment;
        if (DownloadState.movingMap.get(libraryItem.libraryId) != null) {
          fragment.itemActionListener.onBusyItemClicked();
        } else if (fragment.actionMode != null) {
          // Toggle the selection in the action mode
          final ListView listView = fragment.listView;
          listView.setItemChecked(position, !listView.isItemChecked(position));
        } else {
          // A failed library item skips straight to onItemUnavailable below.
          if (!libraryItem.failed) {
            if (!fragment.isClickable()) {
              return;
            }
            final int storageType = libraryItem.storageType;
            if (2 == storageType) {
              WsdMetadataHelper.getLicenseStatusText(fragment.getContext(), libraryItem.filePath);
              OfflineContentUtils.startPlayback(fragment.getActivity(), libraryItem.libraryId);
              return;
            }
            // Storage types other than 1 and 2 get the same unsupported-media toast as the
            // download list.
            if (1 != storageType) {
              Toast.makeText(fragment.getActivity(),
                  fragment.getString(R.string.offline_error_media_type_is_not_supported), Toast.LENGTH_LONG).show();
              return;
            }
            final long remaining = OfflineLicenseUtils.getRemainingPlaybackTime(fragment.getContext(),
                libraryItem.universalName, libraryItem.revision);
            // Trace for remaining: Long.MIN_VALUE acquires a license, any value other than 0 and
            // Long.MIN_VALUE + 1 plays, and those two fall through to the url check.
            if (0L != remaining && -9223372036854775807L != remaining) {
              if (Long.MIN_VALUE == remaining) {
                fragment.acquireLicense(libraryItem.libraryId);
                return;
              }
              OfflineContentUtils.startPlayback(fragment.getActivity(), libraryItem.libraryId);
              return;
            }
            // With a url, the license page opens whether remaining was 0 or Long.MIN_VALUE + 1.
            if (!TextUtils.isEmpty(libraryItem.url)) {
              if (fragment.getActivity() == null) {
                return;
              }
              final Uri uri = Uri.parse(fragment.getActivity().getPackageName() + ":browse:" + libraryItem.url);
              fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
              return;
            }
            // Without a url, 0 reports onLicenseExpired, while Long.MIN_VALUE + 1 falls through to
            // onItemUnavailable.
            if (0L == remaining) {
              fragment.itemActionListener.onLicenseExpired(libraryItem.libraryId);
              return;
            }
          }
          fragment.itemActionListener.onItemUnavailable(libraryItem.libraryId);
        }
        return;
      }
    }
  }
}
