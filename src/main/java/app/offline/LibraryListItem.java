/*
 * Builds one library row model from the library table row whose _id is the given id, then fills it
 * in further from the content's parcel document and its license state. The constructor first sets
 * defaults and a shared no-image thumbnail, so a missing database row still yields a usable item.
 * When the row exists, it locates the content directory and loads the parcel for the media path,
 * media type, title, subtitle and thumbnail. It also checks that a finished download still has its
 * media. Finally it turns the status and cause columns, or the license durations, into
 * statusMessage and the failed, unavailable and size-limit flags.
 */
package app.offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import strings.PathBuilder;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper.WsdMetadata;

public class LibraryListItem {
    /**
     * This is the library table _id, and the key LibraryAdapter uses to look up the DownloadState
     * maps.
     */
    public int libraryId;
    /**
     * Starts at 3 and is replaced by OfflineUtils.resolveMediaType only when the parcel loads; the
     * license code below branches on the values 1 and 2.
     */
    public int storageType;
    public String filePath;
    public Bitmap defaultThumbnail;
    public Bitmap thumbnail;
    public String universalName;
    public String revision;
    public String contentPath;
    public int location;
    public String locationText;
    public String title;
    public String subtitle;
    public String version;
    /** License retake URL of the parcel, "" when there is none. */
    public String url = "";
    public boolean selected;
    public String statusMessage;
    public String downloadDate;
    public boolean unavailable;
    public boolean failed;
    public boolean limitedTo2Gb;
    public boolean limitedTo4Gb;
    public String sizeText;
    /**
     * Raw downloaded_size in bytes, kept alongside the formatted sizeText.
     */
    public Long sizeBytes;

    public LibraryListItem(Context context, int id, boolean showLocation) {
        storageType = 3;
        filePath = "";
        universalName = "";
        revision = "";
        location = 0;
        locationText = null;
        failed = false;
        limitedTo2Gb = false;
        limitedTo4Gb = false;
        title = "";
        statusMessage = "";
        sizeText = "";
        sizeBytes = Long.valueOf(0);
        downloadDate = "";
        contentPath = "";
        subtitle = "";
        version = "";
        unavailable = false;
        libraryId = id;
        selected = false;

        // The no-image bitmap is shared through BitmapCache under a single key, so it is decoded
        // once and reused by every item.
        defaultThumbnail = BitmapCache.getInstance(context).get("no_thumbnail");
        if (defaultThumbnail == null) {
            Resources res = context.getResources();
            // The smaller of the library-row and download-row image sizes is used so one bitmap
            // fits both row layouts.
            int imageWidth = Math.min(res.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                    res.getDimensionPixelSize(R.dimen.offline_download_row_image_width));
            int imageHeight = Math.min(res.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                    res.getDimensionPixelSize(R.dimen.offline_download_row_image_height));
            defaultThumbnail = OfflineContentUtils.decodeThumbnail(context, imageWidth, imageHeight, "",
                    "", R.string.offline_no_image);
            BitmapCache.getInstance(context).put("no_thumbnail", defaultThumbnail);
        }
        thumbnail = defaultThumbnail;

        SQLiteDatabase db = OfflineDbHelper.getInstance(context).getWritableDatabase();
        String query = "select universal_name, revision, path, status, location, title," +
                " downloaded_size, downloaded_date, cause from library where _id=?;";
        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(libraryId) });
        // When no row matches, the item keeps the defaults above, and the cursor is closed before
        // returning.
        boolean hasResult = cursor.moveToFirst();
        if (!hasResult) {
            cursor.close();
            return;
        }
        universalName = cursor.getString(0);
        revision = cursor.getString(1);
        // The path column names the content's subdirectory. A blank value is replaced by a random
        // UUID, so contentPath never resolves to the offline directory itself.
        String subUrl = cursor.getString(2).trim();
        if (TextUtils.isEmpty(subUrl)) {
            subUrl = UUID.randomUUID().toString();
        }
        int status = cursor.getInt(3);
        location = cursor.getInt(4);
        title = cursor.getString(5);
        long downloadSize = cursor.getLong(6);
        String downloadDate = cursor.getString(7);
        int cause = cursor.getInt(8);
        // contentPath is the storage root for this location plus the subdirectory.
        contentPath = OfflineContentUtils.getOfflineDirectory(context, location) + "/" + subUrl;
        if (showLocation) {
            StringBuilder locationBuilder = new StringBuilder();
            // Location 0 is labelled as built-in storage; every other value is labelled as SD
            // card.
            int resId = (location == 0) ?
                    R.string.offline_menu_builtin_storage_msg : R.string.offline_menu_sd_card;
            locationText = ResourceStrings.appendString(context, resId,
                    locationBuilder.append(context.getString(R.string.offline_status_location)).append(" "));
        }
        ParcelDocument parcelDoc = new ParcelDocument();
        WsdMetadata wsdMetadata = null;
        // If the parcel does not load, filePath stays empty, storageType stays 3, the thumbnail
        // stays the default and the title remains the one read from the database.
        if (parcelDoc.load(contentPath)) {
            String mediaPath = OfflineUtils.canonicalPath(contentPath + "/" + parcelDoc.getMediaUrl());
            filePath = mediaPath;
            storageType = OfflineUtils.resolveMediaType(context, mediaPath, parcelDoc.getMediaType());
            // WSD metadata is loaded only for storageType 2, and serves only as a fallback for the
            // title and the thumbnail.
            if (2 == storageType) {
                wsdMetadata = WsdMetadataHelper.loadMetadata(context, libraryId);
            }
            url = parcelDoc.getLicenseRetakeUrl();
            title = parcelDoc.getContentString("title");
            if (TextUtils.isEmpty(title) && wsdMetadata != null) {
                title = wsdMetadata.getDescriptionLabel();
            }
            // A null title from either source becomes "", so title is never null past this point.
            if (title == null) {
                title = "";
            }
            subtitle = parcelDoc.getContentString("subtitle");
            String thumbnailUrl = parcelDoc.getContentString("thumbnail_url");
            if (TextUtils.isEmpty(thumbnailUrl) && wsdMetadata != null) {
                String[] imageInfo = wsdMetadata.getIconUriAndId();
                if (imageInfo != null) {
                    // The second element of getIconUriAndId becomes the image name under images/.
                    thumbnailUrl = PathBuilder.create("images/").append(imageInfo[1]).toString();
                }
            }
            // Thumbnails are cached by universal name and revision, so items with the same content
            // and revision share one decoded bitmap.
            String cacheKey = universalName + "_" + revision;
            thumbnail = BitmapCache.getInstance(context).get(cacheKey);
            if (thumbnail == null) {
                Resources res = context.getResources();
                int imageWidth = Math.min(res.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                        res.getDimensionPixelSize(R.dimen.offline_download_row_image_width));
                int imageHeight = Math.min(res.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                        res.getDimensionPixelSize(R.dimen.offline_download_row_image_height));
                thumbnail = OfflineContentUtils.decodeThumbnail(context, imageWidth, imageHeight, contentPath,
                        thumbnailUrl, R.string.offline_no_image);
                BitmapCache.getInstance(context).put(cacheKey, thumbnail);
            }
        }

        // formatSize receives 0 as its second argument, while sizeBytes keeps the raw byte count.
        sizeText = context.getString(R.string.offline_status_size) + " " + OfflineUtils.formatSize(downloadSize, 0);
        sizeBytes = downloadSize;
        // The this. prefix is needed because a local variable of the same name shadows the field.
        this.downloadDate = downloadDate;

        // a finished download whose media file is missing or broken is shown as an error
        if (3 == status) {
            // Status 3 survives only when the parcel names a media file, that file exists and the
            // schema is stable. A missing file becomes status 4 with cause 1, and an unstable
            // schema becomes status 4 with cause 2.
            if (!TextUtils.isEmpty(parcelDoc.getMediaUrl()) && new File(filePath).exists()) {
                if (!parcelDoc.isStableSchema()) {
                    status = 4;
                    cause = 2;
                }
            } else {
                status = 4;
                cause = 1;
            }
        }

        // Only status 3 reaches the license checks. Any storageType other than 1 or 2, such as the
        // default 3, leaves statusMessage empty and unavailable false.
        if (3 == status) {
            if (2 == storageType) {
                statusMessage = WsdMetadataHelper.getLicenseStatusText(context, filePath);
                unavailable = false;
            } else if (1 == storageType) {
                // Long.MIN_VALUE and Long.MAX_VALUE mark an unacquired license and an unlimited period
                Pair pair = OfflineLicenseUtils.queryLicenseDurations(context, universalName, revision);
                // pair.first is expiresIn, added to the current time as seconds wherever a date is
                // shown; pair.second is remaining.
                long expiresIn = (Long) pair.first;
                long remaining = (Long) pair.second;
                // A zero in either duration means the license has expired, so the item is marked
                // unavailable.
                if (0L == expiresIn || 0L == remaining) {
                    unavailable = true;
                    statusMessage = context.getString(R.string.offline_status_expiration) + " "
                            + context.getString(R.string.offline_status_expired);
                } else if (Long.MIN_VALUE == expiresIn && Long.MIN_VALUE == remaining) {
                    StringBuilder licenseBuilder = new StringBuilder();
                    licenseBuilder.append(context.getString(R.string.offline_status_license)).append(" ");
                    statusMessage = ResourceStrings.appendString(context, R.string.offline_status_not_acquired,
                            licenseBuilder);
                } else if (Long.MIN_VALUE == expiresIn && Long.MAX_VALUE == remaining) {
                    unavailable = true;
                    StringBuilder licenseBuilder = new StringBuilder();
                    licenseBuilder.append(context.getString(R.string.offline_status_license)).append(" ");
                    statusMessage = ResourceStrings.appendString(context,
                            R.string.offline_status_acquisition_failure, licenseBuilder);
                } else {
                    StringBuilder expirationBuilder = new StringBuilder();
                    expirationBuilder.append(context.getString(R.string.offline_status_expiration)).append(" ");
                    // From here the text shows the expiration: "never" when both values are
                    // unlimited, the remaining time when only expiresIn is unlimited, and a date
                    // when only remaining is unlimited.
                    if (Long.MAX_VALUE == expiresIn && Long.MAX_VALUE == remaining) {
                        expirationBuilder.append(context.getString(R.string.offline_status_never_expire));
                    } else if (Long.MAX_VALUE == expiresIn) {
                        expirationBuilder.append(OfflineUtils.formatRemaining(context, remaining));
                    } else if (Long.MAX_VALUE == remaining) {
                        // The date is now plus expiresIn seconds, cut to the first 16 characters
                        // of the formatted text.
                        expirationBuilder.append(OfflineUtils.formatDateTime(
                                new Date(expiresIn * 1000L + new Date().getTime())).substring(0, 16));
                    } else if (remaining < 0L) {
                        // A negative remaining is flipped to its magnitude before display and
                        // comparison, so -7200 becomes 7200.
                        remaining *= -1L;
                        // Before Android N there is no multi-window mode, so the row counts as
                        // full window. From N on, context is cast to Activity, so it must be one
                        // whenever this branch is reached.
                        boolean fullWindow = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                || !((Activity) context).isInMultiWindowMode();
                        if (fullWindow && Configuration.ORIENTATION_LANDSCAPE
                                == context.getResources().getConfiguration().orientation) {
                            // wide layout: show both the expiration date and the remaining time
                            expirationBuilder.append(OfflineUtils.formatDateTime(
                                    new Date(expiresIn * 1000L + new Date().getTime())).substring(0, 16));
                            expirationBuilder.append(" (");
                            expirationBuilder.append(OfflineUtils.formatRemaining(context, remaining));
                            expirationBuilder.append(")");
                        } else if (expiresIn <= remaining) {
                            expirationBuilder.append(OfflineUtils.formatDateTime(
                                    new Date(expiresIn * 1000L + new Date().getTime())).substring(0, 16));
                        } else {
                            expirationBuilder.append(OfflineUtils.formatRemaining(context, remaining));
                        }
                    } else if (expiresIn <= remaining) {
                        expirationBuilder.append(OfflineUtils.formatDateTime(
                                new Date(expiresIn * 1000L + new Date().getTime())).substring(0, 16));
                    } else {
                        expirationBuilder.append(OfflineUtils.formatRemaining(context, remaining));
                    }
                    statusMessage = expirationBuilder.toString();
                }
            }
        } else {
            // Every status other than 3, including one downgraded to 4 above, marks the item
            // failed and unavailable; the cause value picks the message.
            unavailable = true;
            failed = true;
            switch (cause) {
                case 1:
                    statusMessage = context.getString(R.string.offline_message_file_not_found);
                    break;
                case 2:
                    statusMessage = context.getString(R.string.offline_message_broken_data);
                    break;
                case 10:
                    statusMessage = context.getString(R.string.offline_message_system_error);
                    break;
                case 11:
                    statusMessage = context.getString(R.string.offline_message_out_of_disk_space);
                    break;
                case 12:
                    statusMessage = context.getString(R.string.offline_message_2gb_limit_canceled);
                    // Causes 12 and 13 also set the matching size-limit flag alongside the
                    // message.
                    limitedTo2Gb = true;
                    break;
                case 13:
                    statusMessage = context.getString(R.string.offline_message_4gb_limit);
                    limitedTo4Gb = true;
                    break;
                case 19:
                    statusMessage = context.getString(R.string.offline_error_aborted_by_the_system);
                    break;
                // Any cause not listed above, including 0, falls back to the unknown-error
                // message.
                default:
                    statusMessage = context.getString(R.string.offline_message_unknown_error);
                    break;
            }
        }
        // The cursor stays open for the whole constructor and is closed here on the normal path.
        cursor.close();
    }
}
