/*
 * Builds the display state of one library row from its database record: title, subtitle,
 * thumbnail, date, status message, size, progress and license expiry. All of it happens in the
 * constructor. It queries the library table by id and, for statuses 1 to 4, loads the item's
 * parcel document to find the media file and storage type. It then maps the status and cause codes
 * to flags and messages. Thumbnails go through the shared BitmapCache, live download sizes come
 * from DownloadState.sizeMap, and ItemClickListener reads the public fields to pick the action for
 * a tap.
 */
package app.offline;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import strings.PathBuilder;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;

/**
 * A library item data.
 */
public class LibraryItem {
  public boolean ready;
  /**
   * Stays 3 unless a parcel document loads, so such rows land on the unsupported-media path in
   * ItemClickListener.
   */
  public int storageType = 3;
  public String filePath = "";
  public int id;
  public String universalName = "";
  public String revision = "";
  public Bitmap thumbnail;
  public Bitmap placeholderThumbnail;
  public String title = "";
  public String subtitle = "";
  public String dateText = "";
  public String statusMessage = "";
  public String sizeText = "";
  public int percent = 0;
  public String percentText = "";
  /**
   * preparing, completed, failed and deleted are derived from the database status in the
   * constructor; completed is also true for failed and deleted rows.
   */
  public boolean preparing = false;
  public boolean completed = false;
  public boolean failed = false;
  public boolean deleted = false;
  /**
   * Set for status 0 with cause 12; canceledTwoGbLimit is the counterpart set when a row with the
   * same cause has failed.
   */
  public boolean pendingTwoGbLimit = false;
  public boolean canceledTwoGbLimit = false;
  public boolean fourGbLimit = false;
  public String url = "";
  /**
   * Set true only for storage type 1 when the remaining playback time is 0 or Long.MIN_VALUE + 1.
   */
  public boolean expired = false;

  @SuppressWarnings("squid:S3776")
  public LibraryItem(final Context context, final int id) {
    this.id = id;
    ready = false;

    // Decode the placeholder image.
    placeholderThumbnail = BitmapCache.getInstance(context).get("no_thumbnail");
    if (null == placeholderThumbnail) {
      final Resources resources = context.getResources();
      // Taking the smaller of the library and download row sizes lets one cached bitmap serve both
      // lists.
      final int width = Math.min(
          resources.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
          resources.getDimensionPixelSize(R.dimen.offline_download_row_image_width));
      final int height = Math.min(
          resources.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
          resources.getDimensionPixelSize(R.dimen.offline_download_row_image_height));
      placeholderThumbnail = OfflineContentUtils.decodeThumbnail(context, width, height,
          "", "", R.string.offline_no_image);
      BitmapCache.getInstance(context).put("no_thumbnail", placeholderThumbnail);
    }
    thumbnail = placeholderThumbnail;

    final OfflineDbHelper helper = OfflineDbHelper.getInstance(context);
    // Columns are read by position below, so their order in this select must match the getString,
    // getInt and getLong indexes.
    final Cursor cursor = helper.getWritableDatabase().rawQuery(
        "select universal_name, revision, path, status, location, title, "
            + "total_size, downloaded_size, downloaded_date, cause from library where _id=?;",
        new String[]{
            String.valueOf(id)
        });
    try {
      // With no matching row, every field keeps its default and the finally block still closes the
      // cursor.
      if (cursor.moveToFirst()) {
        universalName = cursor.getString(0);
        revision = cursor.getString(1);
        final String path = cursor.getString(2);
        int status = cursor.getInt(3);
        final int location = cursor.getInt(4);
        title = cursor.getString(5);
        long totalSize = cursor.getLong(6);
        long downloadedSize = cursor.getLong(7);
        final String downloadedDate = cursor.getString(8);
        int cause = cursor.getInt(9);
        // location picks the offline root directory, and path is taken relative to it.
        final String fullPath = OfflineContentUtils.getOfflineDirectory(context, location) + '/' + path;

        // Only statuses 1 to 4 read the parcel document; for other statuses storageType stays 3
        // and filePath stays empty.
        if ((1 <= status) && (status <= 4)) {
          final ParcelDocument document = new ParcelDocument();
          if (document.load(fullPath)) {
            WsdMetadataHelper.WsdMetadata metadata = null;
            final String mediaUrl = document.getMediaUrl();
            // The media url is resolved against the document's folder and made canonical. The
            // resulting path is checked for existence below and passed to the license helpers.
            filePath = OfflineUtils.canonicalPath(PathBuilder.create(fullPath, "/").append(mediaUrl).toString());
            storageType = OfflineUtils.resolveMediaType(context, filePath, document.getMediaType());

            // Load the CENC metadata.
            if (2 == storageType) {
              // Metadata is loaded only for storage type 2 and serves as the fallback source for
              // the title and the thumbnail.
              metadata = WsdMetadataHelper.loadMetadata(context, this.id);
            }

            url = document.getLicenseRetakeUrl();

            // Parse and store supplement data from the document or the metadata.
            // Get a title.
            title = document.getContentString("title");
            if (TextUtils.isEmpty(title) && (null != metadata)) {
              title = metadata.getDescriptionLabel();
            }
            if (null == title) {
              title = "";
            }

            // Get a subtitle.
            subtitle = document.getContentString("subtitle");
            if (null == subtitle) {
              subtitle = "";
            }

            // Get a thumbnail.
            String thumbnailPath = document.getContentString("thumbnail_url");
            if (TextUtils.isEmpty(thumbnailPath) && (null != metadata)) {
              final String[] ids = metadata.getIconUriAndId();
              if (null != ids) {
                // Fallback thumbnail path built from the metadata's icon id, relative to the
                // document folder.
                thumbnailPath = PathBuilder.create("images/").append(ids[1]).toString();
              }
            }
            // The cache key is the universal name plus revision, so another row for the same
            // content revision reuses the decoded bitmap.
            final String thumbnailKey = universalName + '_' + revision;
            thumbnail = BitmapCache.getInstance(context).get(thumbnailKey);
            if (null == thumbnail) {
              final Resources resources = context.getResources();
              final int width = Math.min(
                  resources.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                  resources.getDimensionPixelSize(R.dimen.offline_download_row_image_width));
              final int height = Math.min(
                  resources.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                  resources.getDimensionPixelSize(R.dimen.offline_download_row_image_height));
              thumbnail = OfflineContentUtils.decodeThumbnail(context, width, height,
                  fullPath, thumbnailPath, R.string.offline_no_image);
              BitmapCache.getInstance(context).put(thumbnailKey, thumbnail);
            }
          }
          // An empty download date is shown as the current time.
          dateText = (downloadedDate.isEmpty()) ? OfflineUtils.formatDateTime(new Date()) : downloadedDate;

          // Check a list element status.
          if (3 == status) {
            // A status 3 row is downgraded to status 4 when its media file can't be found (cause
            // 1) or its document schema isn't stable (cause 2), so the mapping below reports it as
            // failed.
            if (TextUtils.isEmpty(document.getMediaUrl()) || !new File(filePath).exists()) {
              // Content file is missing.
              status = 4;
              cause = 1;
            } else if (!document.isStableSchema()) {
              status = 4;
              cause = 2;
            }
          }
        }

        // Status mapping: 0 is preparing; 1 or 2 is pending; 3 is completed. Any other status is
        // completed and failed, with 5 meaning deleted and, otherwise, the cause choosing the
        // message.
        if (0 == status) {
          preparing = true;
          // Cause 12 means a 2 GB hold while the row is preparing, but a canceled 2 GB download
          // once it has failed.
          if (12 == cause) {
            pendingTwoGbLimit = true;
            statusMessage = context.getString(R.string.offline_message_2gb_limit_pending);
          } else {
            statusMessage = context.getString(R.string.offline_message_preparing);
          }
        } else if (1 == status || 2 == status) {
          statusMessage = context.getString(R.string.offline_message_pending);
        } else if (3 == status) {
          completed = true;
          statusMessage = context.getString(R.string.offline_message_download_completed);
        } else {
          completed = true;
          failed = true;
          if (5 == status) {
            deleted = true;
            statusMessage = context.getString(R.string.offline_message_deleted);
          } else {
            switch (cause) {
              case 1:
                statusMessage = context.getString(R.string.offline_message_file_not_found);
                break;
              case 2:
                statusMessage = context.getString(R.string.offline_message_broken_data);
                break;
              case 19:
                statusMessage = context.getString(R.string.offline_error_aborted_by_the_system);
                break;
              case 10:
                statusMessage = context.getString(R.string.offline_message_system_error);
                break;
              case 11:
                statusMessage = context.getString(R.string.offline_message_out_of_disk_space);
                break;
              case 12:
                statusMessage = context.getString(R.string.offline_message_2gb_limit_canceled);
                canceledTwoGbLimit = true;
                break;
              case 13:
                statusMessage = context.getString(R.string.offline_message_4gb_limit);
                fourGbLimit = true;
                break;
              default:
                statusMessage = context.getString(R.string.offline_message_unknown_error);
                break;
            }
          }
        }

        // Size text is blank for status 0, shows only the total for statuses 3 and 5, and shows
        // downloaded over total otherwise.
        if (0 == status) {
          sizeText = "";
          percentText = "0.0%";
        } else if (3 != status && 5 != status) {
          // A live size for this id in DownloadState.sizeMap overrides the downloaded size read
          // from the database.
          final Pair<Long, Long> sizeInfo = DownloadState.sizeMap.get(id);
          if (null != sizeInfo) {
            downloadedSize = sizeInfo.first;
          }
          sizeText = OfflineUtils.formatSize(downloadedSize, 2) + " / " + OfflineUtils.formatSize(totalSize, 2);
        } else {
          sizeText = OfflineUtils.formatSize(totalSize, 2);
        }

        if ((1 <= status) && (status <= 4)) {
          // A zero total size skips the percentage, leaving percent at 0 and percentText as set
          // above.
          if (0L != totalSize) {
            final double rate = OfflineUtils.percent(downloadedSize, totalSize);
            // Worked example: a rate of 45.678 gives percent 45 by truncation and percentText
            // "45.6%" by rounding down to one decimal.
            percent = (int) rate;
            // Building the BigDecimal from the string form keeps the decimal digits the user
            // expects. A rate of 0.3 stays 0.3, whereas new BigDecimal(0.3) is slightly below 0.3
            // and would round down to 0.2.
            percentText = new BigDecimal(String.valueOf(rate)).setScale(1, RoundingMode.DOWN).toPlainString() + '%';
          }

          if (2 == storageType && !failed) {
            // For storage type 2, the license text replaces any status message set above, failures
            // excepted.
            statusMessage = WsdMetadataHelper.getLicenseStatusText(context, filePath);
            // Storage type 2 rows are left unexpired here.
            expired = false;
          } else if (1 == storageType) {
            final long remaining = OfflineLicenseUtils.getRemainingPlaybackTime(context, universalName, revision);
            // Same expiry test as ItemClickListener: 0 or Long.MIN_VALUE + 1 counts as expired,
            // while Long.MIN_VALUE does not.
            expired = ((0L == remaining) || (-9223372036854775807L == remaining));
          }
        }
      }
    } finally {
      // Runs even if parsing or a resource lookup throws.
      cursor.close();
    }
  }
}
