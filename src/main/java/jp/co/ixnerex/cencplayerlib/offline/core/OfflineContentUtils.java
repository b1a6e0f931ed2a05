/*
 * Static helpers for downloaded offline titles, backed by the library table in OfflineDbHelper's
 * database. startPlayback reads a library row and loads the title's ParcelDocument from the
 * offline directory chosen by getStoragePath. It then fills a PlayerConfig and Movie for local and
 * cast playback and hands them to PlayerLauncher. The other helpers total pending download bytes,
 * classify file sizes across a directory tree, decode scaled thumbnails from a file or an asset,
 * and save the chosen sort order to default shared preferences.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;
import app.offline.OfflineDbHelper;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;
import app.player.Movie;
import app.player.PlayerLauncher;

public class OfflineContentUtils {

    /**
     * Sums total_size minus downloaded_size over rows at the given location whose status is 1 or
     * 2. For example, totals of 100 and 60 with 30 and 10 downloaded give 160 - 40 = 120.
     */
    public static long getPendingDownloadSize(Context context, String location) {
        long size = 0;
        OfflineDbHelper helper = OfflineDbHelper.getInstance(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] param = new String[]{
                location
        };

        String sql = "select sum(total_size)-sum(downloaded_size) " +
                "from library " +
                "where status in(1, 2) " +
                "and location=?;";

        Cursor cursor = database.rawQuery(sql, param);
        if (cursor.moveToFirst()) {
            size = cursor.getLong(0);
        }
        cursor.close();
        return size;
    }

    /**
     * For location 0, returns the first storage path in OfflineUtils' map whose value is 0; any
     * other location looks for value 1, so 2 is treated like 1. With no match the result is the
     * empty string, which makes getOfflineDirectory yield "/offline". "First" follows the map's
     * iteration order.
     */
    public static String getStoragePath(Context context, int location) {
        String path = "";

        if (location == 0) {
            for (Map.Entry<String, Integer> entry : OfflineUtils.getExternalStorageMap(context)
                    .entrySet()) {
                if (entry.getValue().equals(0)) {
                    path = entry.getKey();
                    break;
                }
            }
        } else {
            for (Map.Entry<String, Integer> entry : OfflineUtils.getExternalStorageMap(context)
                    .entrySet()) {
                if (entry.getValue().equals(1)) {
                    path = entry.getKey();
                    break;
                }
            }
        }

        return path;
    }

    /**
     * Reads the library row for id and launches playback. It returns without launching or
     * reporting on a missing row, an unreadable document, an empty media URL, a missing media
     * file, or a null media type or license URL.
     */
    public static void startPlayback(Context context, int id) {
        SQLiteDatabase database =
                OfflineDbHelper.getInstance(context).getWritableDatabase();
        String[] param = new String[]{
                String.valueOf(id)
        };

        Cursor cursor = database.rawQuery("select universal_name, revision, path, location, " +
                "start_position from library where _id=?;", param);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        String universalName = cursor.getString(0);
        String revision = cursor.getString(1);
        String name = cursor.getString(2);

        int location = cursor.getInt(3);
        // The row's path column names the title's folder under that location's offline directory.
        String topDir = getOfflineDirectory(context, location);
        String path = topDir + "/" + name;
        long startPosition = cursor.getLong(4);
        cursor.close();

        ParcelDocument document = new ParcelDocument();
        if (!document.load(path)) {
            return;
        }

        name = document.getMediaUrl();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // A relative media URL is resolved against the title's folder, and its canonical form must
        // exist on disk.
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(path, name);
        }

        File source = new File(OfflineUtils.canonicalPath(file.toString()));
        if (!source.exists()) {
            return;
        }

        // Only null stops playback here: an empty type falls back to video/mp4 a few steps later,
        // and an empty license URL still proceeds.
        String type = document.getMediaType();
        if (null == type) {
            return;
        }

        String licenseUrl = document.getLicenseUrl();
        if (null == licenseUrl) {
            return;
        }

        byte[] keySetId = OfflineLicenseUtils.loadKeySet(context, universalName, revision);

        PlayerConfig config = new PlayerConfig();

        // config is freshly built, so fields are filled only when they are still at their
        // defaults. The same rule applies to the cast fields below.
        if (TextUtils.isEmpty(config.licenseUrl)) {
            config.licenseUrl = licenseUrl;
        }

        // Local playback uses a file URI for the canonical file. Its type goes through
        // resolveMimeType before the stream type is derived, and the DRM UUID comes from the
        // document's license URL.
        config.url = source.toURI().toString();
        String defaultType = "video/mp4";
        if (TextUtils.isEmpty(type)) {
            type = defaultType;
        }

        type = OfflineUtils.resolveMimeType(source.toString(), type);
        int drmType = OfflineUtils.getStreamType(type);
        UUID drmUuid = OfflineUtils.getDrmUuid(licenseUrl);
        config.setStreamType(drmType);
        config.setDrmUuid(drmUuid);

        String contentTitle = document.getContentString("title");
        int mediaType = OfflineUtils.resolveMediaType(context,
                document.getMediaUrl(), document.getMediaType());

        WsdMetadataHelper.WsdMetadata wsdMetadata = null;
        // Packaged metadata is loaded only when the resolved media type is 2, and its description
        // label replaces the title only when the document has none.
        if (2 == mediaType) {
            wsdMetadata = WsdMetadataHelper.loadMetadata(context, id);
        }

        if (TextUtils.isEmpty(contentTitle) && null != wsdMetadata) {
            contentTitle = wsdMetadata.getDescriptionLabel();
        }

        if (!TextUtils.isEmpty(contentTitle)) {
            config.metadata.setTitle(contentTitle);
        }

        // The cast fields and the extra metadata below are filled only when the main section has a
        // non-empty media_url.
        String url = null;
        if (document.ensureMainSection()) {
            url = document.trackMediaSource.optString("media_url");
        }
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(config.castUrl)) {
                config.castUrl = url;
            }

            // Main-section values fill the cast fields only while those are still at their
            // defaults: castStreamType 4 and UUID_NIL.
            if (!document.ensureMainSection()) {
                type = null;
            } else {
                type = document.trackMediaSource.optString("media_type");
            }

            if (TextUtils.isEmpty(type)) {
                type = "video/mp4";
            }

            type = OfflineUtils.resolveMimeType(url, type);
            if (TextUtils.isEmpty(config.castMimeType)) {
                config.castMimeType = type;
            }

            drmType = OfflineUtils.getStreamType(type);
            if (config.castStreamType == 4) {
                config.castStreamType = drmType;
            }

            licenseUrl = null;
            if (document.ensureMainSection()) {
                licenseUrl = document.trackMediaSource.optString("license_url");
            }
            if (!TextUtils.isEmpty(licenseUrl)) {
                if (TextUtils.isEmpty(config.castLicenseUrl)) {
                    config.castLicenseUrl = licenseUrl;
                }

                drmUuid = OfflineUtils.getDrmUuid(licenseUrl);
                if (config.castDrmUuid.equals(C.UUID_NIL)) {
                    config.castDrmUuid = drmUuid;
                }
            }

            if (document.ensureTrackContent() && null != document.trackContent) {
                String releaseDate = document.getMetaString("release_date");
                if (!TextUtils.isEmpty(releaseDate)) {
                    config.metadata.setReleaseDate(releaseDate);
                }

                String subtitle = document.getMetaString("subtitle");
                if (!TextUtils.isEmpty(subtitle)) {
                    config.metadata.setSubtitle(subtitle);
                }

                String thumbnailUrl = document.getMetaString("thumbnail_url");
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    // The first part from splitUrl is the image URL; the second and third are
                    // parsed as width and height, with a null part becoming 0.
                    String[] parts = OfflineUtils.splitUrl(thumbnailUrl);
                    if (!TextUtils.isEmpty(parts[0])) {
                        config.metadata.setThumbnailUrl(parts[0]);
                        config.metadata.thumbnailWidth = Integer.parseInt(
                                null != parts[1] ? parts[1] : "0");
                        config.metadata.thumbnailHeight = Integer.parseInt(
                                null != parts[2] ? parts[2] : "0");
                    }
                }

                String posterUrl = document.getMetaString("poster_url");
                if (!TextUtils.isEmpty(posterUrl)) {
                    String[] parts = OfflineUtils.splitUrl(posterUrl);
                    if (!TextUtils.isEmpty(parts[0])) {
                        config.metadata.setPosterUrl(parts[0]);
                        config.metadata.posterWidth = Integer.parseInt(
                                null != parts[1] ? parts[1] : "0");
                        config.metadata.posterHeight = Integer.parseInt(
                                null != parts[2] ? parts[2] : "0");
                    }
                }

                String vendor = document.getMetaString("content_vendor");
                if (!TextUtils.isEmpty(vendor)) {
                    config.metadata.setContentVendor(vendor);
                }

                String description = document.getMetaString("content_description");
                if (!TextUtils.isEmpty(description)) {
                    config.metadata.setContentDescription(description);
                }

                // running_time is copied only when the key exists, so a missing key leaves
                // runningTime unchanged instead of writing optLong's 0.
                Long runTime = null;
                if (document.ensureTrackContent() && null != document.trackContent &&
                        document.trackContent.has("running_time")) {
                    runTime = document.trackContent.optLong("running_time");
                }
                if (null != runTime) {
                    config.metadata.runningTime = runTime;
                }
            }
        }

        config.setManifest(document.loadCastle(1));

        Movie movie = config.toPlayerParams(context);
        movie.libraryId = id;
        movie.universalName = universalName;
        // The key set is cloned so the Movie holds its own array; with no stored key set, keySetId
        // stays null.
        movie.keySetId = null != keySetId ? keySetId.clone() : null;

        // The notification for this id is cancelled just before the player is launched at the
        // row's start_position.
        OfflineUtils.cancelNotification(context, id);

        PlayerLauncher.launch(context, config, movie, startPosition);
    }

    public static String getOfflineDirectory(Context context, int location) {
        return getStoragePath(context, location) + "/offline";
    }

    public static String getVideoDirectory(Context context, int location) {
        return getStoragePath(context, location) + "/video";
    }

    /**
     * Walks the tree under path depth first, in listFiles order, and returns at the first file
     * over 4294967295 bytes with 4, or over 2147483647 bytes with 2. So a 3 GB file listed before
     * a 5 GB file yields 2. A subdirectory's nonzero class returns at once. If the tree has
     * neither, the optional filename is tested the same way; otherwise the result is 0.
     */
    public static int getFileSizeClass(String path, String filename) {
        File directory = new File(path);
        for (File file : directory.listFiles()) {
            String sourcePath = new StringBuilder(path).append("/").append(file.getName()).toString();
            if (file.isDirectory()) {
                int fileSize = getFileSizeClass(sourcePath, null);
                if (fileSize != 0) return fileSize;
            } else {
                File source = new File(sourcePath);
                if (4294967295L < source.length()) {
                    return 4;
                } else if (2147483647L < source.length()) {
                    return 2;
                }
            }
        }

        // filename is an optional argument.
        if (null != filename) {
            File source = new File(filename);
            if (4294967295L < source.length()) {
                return 4;
            } else if (2147483647L < source.length()) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Decodes the image at path, or the asset named by the string resource imageId when that file
     * cannot be opened; returns null if neither opens. The stream is reopened for each of the two
     * passes because the bounds pass reads through it.
     */
    public static Bitmap decodeScaledBitmap(Context context, int windowWidth, int windowHeight,
                                            String path, int imageId) {
        Bitmap thumbnail = null;
        // The target size is the window's shorter side; the window arguments are then reused to
        // hold the image's dimensions.
        int reqSize = Math.min(windowWidth, windowHeight);
        // First pass reads the image bounds, second pass decodes with a sample size.
        for (int retry = 0; retry < 2; retry++) {
            InputStream source = null;
            try {
                source = new FileInputStream(new File(path));
            } catch (IOException e) {
                e.printStackTrace();

                try {
                    source = context.getResources().getAssets().open(
                            context.getString(imageId));
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // If neither source opens, this pass is skipped; a failed second pass leaves
                    // the result null.
                    continue;
                }
            }

            if (0 == retry) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(source, null, options);
                windowWidth = options.outWidth;
                windowHeight = options.outHeight;
            } else {
                // Sampling applies only when both sides exceed twice the target. Example: a target
                // of 1080 and an 8000 x 6000 image give ratios 7.41 and 5.56, floor 5, and the
                // loop leaves inSampleSize at 4, the largest power of two not above 5.
                float widthRatio = (float) windowWidth / reqSize;
                float heightRatio = (float) windowHeight / reqSize;
                float minSize = 2.0f;

                if (minSize < widthRatio && minSize < heightRatio) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int inSampleSize = (int) Math.floor(Math.min(widthRatio, heightRatio));
                    for (int i = 2; i <= inSampleSize; i *= 2) {
                        options.inSampleSize = i;
                    }

                    thumbnail = BitmapFactory.decodeStream(source, null, options);
                } else {
                    // Images with either side at most twice the target are decoded at full size.
                    thumbnail = BitmapFactory.decodeStream(source);
                }
            }

            try {
                if (null != source) {
                    source.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return thumbnail;
    }

    /**
     * An empty source gives an empty path, which cannot be opened, so decoding falls straight to
     * the imageId asset.
     */
    public static Bitmap decodeThumbnail(Context context, int displayWidth, int displayHeight,
                                         String imagePath, String source, int imageId) {
        String path;
        if (TextUtils.isEmpty(source)) {
            path = "";
        } else {
            path = new StringBuilder(imagePath).append("/").append(source).toString();
        }

        return decodeScaledBitmap(context, displayWidth, displayHeight,
                path, imageId);
    }

    /**
     * The order is stored by ordinal, so reordering or inserting OfflineSortType constants changes
     * how saved values map back.
     */
    public static void saveSortType(Context context, OfflineSortType type) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.pref_key_offline_sort_type), type.ordinal());
        editor.apply();
    }

    public enum OfflineSortType {
        DATE,
        TITLE,
        SIZE
    }
}
