/*
 * Resumes and finishes the offline download for one library row. run() announces the row as
 * pending and waits for the shared DownloadState flags to admit this library. It then registers
 * this runner's progress listener around super.run() and decides whether to keep polling or exit.
 * execute() loads the parcel manifest, fetches the remaining bytes through downloadSegments(),
 * marks the manifest stable and records license data. Files are fetched with HTTP Range requests
 * in percentage steps, so each pass pulls every file up to the same step before any goes further.
 * Cancel and stop requests are read from the static DownloadState between files and after every
 * buffer written, and setPending or finishWithError ends any run that stops short of completion.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import strings.PathBuilder;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import listeners.DownloadProgressListener;
import app.offline.DownloadState;
import app.offline.DownloadUtils;
import app.offline.OfflineDbHelper;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;
import util.PathUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ダウンロードランナー
 */
public class DownloadRunnable extends Runner {
    public static final int noState = 0;
    /**
     * Parcel document loaded by execute() from the parcel directory; updateLicense reads its
     * license URL, media URL and expiry from it, so it must be loaded before that call.
     */
    public ParcelDocument manifest;
    /**
     * Holds 3 until execute() replaces it with the result of resolveMediaType; updateLicense
     * writes license rows only when it is 1.
     */
    public int licenseMode = 3;
    public final DownloadService service;
    public final Context context;
    /**
     * Percentage step size read from resources; downloadSegments advances the files by this many
     * percent per pass and also passes it to roundPercent.
     */
    public final int downloadPerRatio;
    /**
     * Percentage at which partly downloaded content is marked playable; the constructor forces any
     * value outside 1..100 to 100, e.g. 0 or 150 become 100, so playback then waits for the final
     * step.
     */
    public int allowPlaybackRate;
    public final int libraryId;
    public final String universalName;
    public final String revision;
    public final String directoryName;
    public final int storageIndex;
    /**
     * Expected byte total from the row; downloadSegments fails the download when the sizes in the
     * working directory's download info do not add up to it.
     */
    public final long totalSize;
    /**
     * Bytes on disk across all files, recounted from file sizes after each pass rather than during
     * reads, so setPending and the per-file row update store the value from the last recount.
     */
    public long downloadedSize;
    public final DownloadUtils downloadHelper;
    /**
     * Added to DownloadUtils.listeners only for the duration of super.run() in run(), so progress
     * from the read loop reaches it only then.
     */
    public final DownloadUtils.ProgressListener progressListener;
    public final SQLiteDatabase database;

    /**
     * Row values handed in by the service; the constructor copies each into the matching final
     * field of the runner.
     */
    public static class CursorData implements Serializable {
        public int libraryId;
        public String universalName;
        public String revision;
        public String directoryName;
        public int storageIndex;
        public long totalSize;
    }

    public DownloadRunnable(DownloadService downloadService, CursorData cursorData) {
        service = downloadService;
        context = service.getApplicationContext();
        downloadPerRatio = context.getResources().getInteger(R.integer.offline_download_per_ratio);
        allowPlaybackRate = context.getResources().getInteger(R.integer.offline_allow_playback_rate);
        if (allowPlaybackRate < 1 || 100 < allowPlaybackRate) {
            allowPlaybackRate = 100;
        }
        libraryId = cursorData.libraryId;
        universalName = cursorData.universalName;
        revision = cursorData.revision;
        directoryName = cursorData.directoryName;
        storageIndex = cursorData.storageIndex;
        totalSize = cursorData.totalSize;
        downloadedSize = 0L;
        downloadHelper = new DownloadUtils();
        progressListener = new DownloadProgressListener(this);
        // Writable database from the shared helper; every status, size and license update in this
        // class goes through it.
        database = OfflineDbHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Records license data once the content is downloaded, guarded by pausedMap: a library that
     * already has an entry there is skipped, and the entry put here is removed at the end, so
     * overlapping calls for the same library do the work only once. Only licenseMode 1 writes any
     * row.
     */
    public final void updateLicense(String parcelPath) {
        boolean result = true;
        if (DownloadState.pausedMap.get(libraryId) == null) {
            DownloadState.pausedMap.put(libraryId, true);
            if (1 == licenseMode) {
                String licenseUrl = manifest.getLicenseUrl();
                // With no license URL a row is written with Long.MAX_VALUE as both remaining and
                // purchase time and no keyset.
                if (!TextUtils.isEmpty(licenseUrl)) {
                    long licensePlaybackTime = OfflineLicenseUtils.getRemainingPlaybackTime(context, universalName, revision);
                    // Only a remaining time of 0, Long.MIN_VALUE or Long.MIN_VALUE + 1 leads to a
                    // license request; any other value leaves the license table untouched.
                    if (0 == licensePlaybackTime || Long.MIN_VALUE == licensePlaybackTime || -9223372036854775807L == licensePlaybackTime) {
                        String mediaUrl = manifest.getMediaUrl();
                        // Without the media file on disk no license can be requested, so only the
                        // update date is recorded through saveLicenseUpdate.
                        if (TextUtils.isEmpty(mediaUrl) || !new File(OfflineUtils.canonicalPath(parcelPath + "/" + mediaUrl)).exists()) {
                            saveLicenseUpdate();
                            result = false;
                        } else {
                            String mediaPath = OfflineUtils.canonicalPath(parcelPath + "/" + mediaUrl);
                            Long licenseUrlExpiry = manifest.getLicenseUrlExpiry();
                            // An expiry that is missing or earlier than now, compared in epoch
                            // milliseconds, also skips the request; e.g. an expiry 1 ms in the
                            // past records only the update date.
                            if (licenseUrlExpiry == null || licenseUrlExpiry < new Date().getTime()) {
                                saveLicenseUpdate();
                                result = false;
                            } else {
                                service.handleMessage(libraryId, "message_download_checking_license");
                                // The base64 license becomes keyset_id, the pair from
                                // getLicenseRemainingSec fills remaining_time (first) and
                                // purchase_time (second), and both dates are set to the same
                                // moment.
                                String licenseBase64 = OfflineLicenseUtils.acquireLicenseBase64(context, mediaPath, licenseUrl);
                                if (licenseBase64 != null) {
                                    Pair res = OfflineLicenseUtils.getLicenseRemainingSec(context, licenseUrl, licenseBase64);
                                    Date now = new Date();
                                    database.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?, ?);", new String[]{universalName, revision, licenseBase64, OfflineUtils.formatDateTime(now), String.valueOf(res.first), String.valueOf(res.second), OfflineUtils.formatDateTime(now)});
                                } else {
                                    saveLicenseUpdate();
                                    result = false;
                                }
                            }
                        }
                    }
                } else {
                    Date now2 = new Date();
                    database.execSQL("replace into license(universal_name, revision, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?);", new String[]{universalName, revision, OfflineUtils.formatDateTime(now2), String.valueOf(Long.MAX_VALUE), String.valueOf(Long.MAX_VALUE), OfflineUtils.formatDateTime(now2)});
                }
                if (!result) {
                    String[] dateFormats = OfflineUtils.DATE_FORMATS;
                }
            }
            DownloadState.pausedMap.remove(libraryId);
        }
    }

    /**
     * Ends a failed run. With isRetryWait set, network type 1, or isMobileNetworkAllowed being
     * false while the type is not 3, turns the failure into a pause: the global flags are set, the
     * row goes back to pending and the logs are cleared. Otherwise the row gets status 4 with a
     * cause taken from the last log.
     */
    public final void finishWithError(boolean isRetryWait) {
        if (isRetryWait) {
            boolean shouldPause;
            int networkType = OfflineUtils.getNetworkType(context);
            if (1 == networkType) {
                shouldPause = true;
            } else {
                shouldPause = !DownloadUtils.isMobileNetworkAllowed(context) && 3 != networkType;
            }
            if (shouldPause) {
                DownloadState.restartRequested = true;
                // stopped is static, so every check of DownloadState.stopped in this class sees
                // it, including the one at the start of execute() and the one inside the read
                // loop.
                DownloadState.stopped = true;
                setPending();
                DownloadState.clearLogs();
                return;
            }
        }
        String lastLog = DownloadState.getLastLog().toLowerCase();
        // The cause is 11 when the last logged message mentions "enospc" or "not enough space" in
        // any letter case, otherwise 10; e.g. a log ending "write failed: ENOSPC" gives 11.
        int cause = (lastLog.contains("enospc") || lastLog.contains("not enough space")) ? 11 : 10;
        DownloadState.clearLogs();
        // The status text ("Waiting to retry") goes before the done message, so the row it reloads
        // shows the failure's message.
        DownloadState.statusTexts.remove(libraryId);
        // downloaded_date is copied from create_date rather than set to the current time.
        database.execSQL("update library set status=4, cause=?, downloaded_date=create_date where _id=?;", new String[]{String.valueOf(cause), String.valueOf(libraryId)});
        service.handleMessage(libraryId, "message_download_done");
    }

    /**
     * Runs one download attempt for the library; any exception from loading, downloading or saving
     * is added to DownloadState.logs and ends in finishWithError(false).
     */
    @Override
    public void execute() {
        try {
            // Libraries with a cancel request are skipped.
            if (!DownloadState.cancelledIds.contains(libraryId)) {
                boolean handled = false;
                // A global stop before anything starts puts the row back to pending without
                // touching any file.
                if (DownloadState.stopped) {
                    setPending();
                    handled = true;
                }
                if (!handled) {
                    String parcelPath = OfflineContentUtils.getOfflineDirectory(context, storageIndex) + "/" + directoryName;
                    this.manifest = new ParcelDocument();
                    boolean loaded = true;
                    // A parcel document that fails to load ends the run with status 4 before any
                    // byte is fetched.
                    if (!manifest.load(parcelPath)) {
                        finishWithError(false);
                        loaded = false;
                    } else {
                        // licenseMode is resolved from the canonical media URL and the declared
                        // media type; updateLicense uses it after the download.
                        licenseMode = OfflineUtils.resolveMediaType(context, OfflineUtils.canonicalPath(manifest.getMediaUrl()), manifest.getMediaType());
                    }
                    if (loaded) {
                        // The working directory sits under the app cache and is named by storage
                        // index followed by universal name, e.g. index 0 and name "abc" give a
                        // folder ending in "0abc"; downloadSegments reads the download info from
                        // it, and it is deleted only after success.
                        String workingDir = context.getCacheDir().getPath() + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/" + storageIndex + universalName;
                        // A false result means downloadSegments already handled the outcome
                        // through an error, a pause or a cancel, so nothing more is written here.
                        if (downloadSegments(parcelPath, workingDir)) {
                            OfflineUtils.deleteQuietly(workingDir);
                            // Mark the parcel document as stable and save it
                            boolean saved = false;
                            JSONObject json = manifest.pmparcel;
                            if (json != null && manifest.path != null) {
                                boolean statusUpdated = true;
                                try {
                                    json.remove("status");
                                    manifest.pmparcel.put("status", "stable");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    statusUpdated = false;
                                }
                                if (statusUpdated) {
                                    // Only a stable document that was saved leads to the license
                                    // update and status 3; a failed save or JSON error ends in
                                    // status 4.
                                    saved = manifest.save(manifest.path);
                                }
                            }
                            if (!saved) {
                                finishWithError(false);
                            } else {
                                updateLicense(parcelPath);
                                database.execSQL("update library set status=3, cause=0 where _id=?;", new String[]{String.valueOf(libraryId)});
                                service.handleMessage(libraryId, "message_download_done");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Concatenating with "" turns a null message into the text "null", so an entry is
            // always added to the log.
            String message = "" + e.getLocalizedMessage();
            DownloadState.logs.add(message);
            finishWithError(false);
        }
    }

    /**
     * Writes a license row holding only the names and the current update date; used on each path
     * where no license could be fetched.
     */
    public final void saveLicenseUpdate() {
        database.execSQL("replace into license(universal_name, revision, update_date) values(?, ?, ?);", new String[]{universalName, revision, OfflineUtils.formatDateTime(new Date())});
    }

    /**
     * Brings every file listed in the working directory's download info up to its expected size
     * and returns true once the total on disk matches; returns false after reporting an error, a
     * pause or a cancel. When the files are already complete on entry, the loop is skipped and
     * only the final row update runs.
     */
    public final boolean downloadSegments(String parcelPath, String workingDir) {
        HashMap<DownloadUtils.FileEntry, Long> downloadInfo = DownloadUtils.loadDownloadInfo(workingDir);
        if (downloadInfo.isEmpty()) {
            finishWithError(false);
            return false;
        }
        // e.g. download info listing files of 100, 200 and 300 bytes sums to 600, which must equal
        // totalSize exactly.
        if (totalSize != DownloadUtils.totalSize(downloadInfo)) {
            finishWithError(false);
            return false;
        }
        // Current sizes of the files on disk under parcelPath, keyed like downloadInfo; their sum
        // counts bytes left by an earlier run, so those files resume instead of starting over.
        HashMap<DownloadUtils.FileEntry, Long> fileSizes = DownloadUtils.getFileSizes(downloadInfo, parcelPath);
        downloadedSize = DownloadUtils.totalSize(fileSizes);
        service.updateProgress(libraryId, downloadedSize, totalSize);
        if (downloadedSize < totalSize) {
            // The stored status seeds playableMap and the rounded percent before any new byte
            // arrives; a zero total leaves the percent and size maps unchanged.
            DownloadUtils.DownloadStatus downloadStatus = DownloadUtils.getDownloadStatus(context, libraryId);
            DownloadState.playableMap.put(libraryId, downloadStatus.allowPlayback);
            if (downloadStatus.allowPlayback) {
                service.handleMessage(libraryId, "message_download_allow_playback");
            }
            if (0 != downloadStatus.totalSize) {
                int roundPercent = OfflineUtils.roundPercent(downloadStatus.downloadedSize, downloadStatus.totalSize, downloadPerRatio);
                DownloadState.percentMap.put(libraryId, roundPercent);
                DownloadState.sizeMap.put(libraryId, Pair.create(downloadStatus.downloadedSize, downloadStatus.totalSize));
            }
            // Each outer pass fixes a step target: if roundPercent returns 20 for the current
            // total and downloadPerRatio is 10, every file is pulled to 30 percent; at the cap of
            // 100, files are read to their end.
            while (true) {
                // Download every file up to the next percentage step
                int stepPercent = Math.min(OfflineUtils.roundPercent(downloadedSize, totalSize, downloadPerRatio) + downloadPerRatio, 100);
                // retryCount counts failed attempts within one step, and any file that finishes
                // its step resets it, so only ten failures in a row end the download.
                int retryCount = 0;
                while (true) {
                    boolean retry = false;
                    // Each pass walks downloadInfo from the start, so after a retry the files
                    // already at the step are skipped by the check below.
                    Iterator<Map.Entry<DownloadUtils.FileEntry, Long>> iterator = downloadInfo.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<DownloadUtils.FileEntry, Long> entry = iterator.next();
                        long fileSize = entry.getValue();
                        Long currentSize = fileSizes.get(entry.getKey());
                        // A listed file with no entry in the size map ends the download with an
                        // error.
                        if (currentSize == null) {
                            finishWithError(false);
                            return false;
                        }
                        // Files at or past the step, or complete, are left alone; e.g. with a step
                        // of 30, a 1000-byte file holding 300 bytes is skipped if percent reports
                        // 30 for it.
                        if (stepPercent <= OfflineUtils.percent(currentSize, fileSize) || currentSize >= fileSize) {
                            continue;
                        }
                        String destPath = PathBuilder.create(parcelPath, "/").append(entry.getKey().destPath).toString();
                        String sourceUrl = entry.getKey().sourceUrl;
                        // Downloading resumes at the file's current length, so offset is both the
                        // Range start and the byte count already in the file.
                        long offset = currentSize;
                        long progressSize = downloadedSize;
                        File file = new File(destPath);
                        // 0: done, 1: retry, 2: stopped, 3: canceled
                        int result;
                        // A parent directory that cannot be created counts as a failed attempt and
                        // goes through the retry pause.
                        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                            result = 1;
                        } else if (DownloadState.cancelledIds.contains(libraryId)) {
                            result = 3;
                        } else if (DownloadState.stopped) {
                            result = 2;
                        } else {
                            String errorMessage;
                            try {
                                HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
                                connection.setRequestMethod("GET");
                                connection.setRequestProperty("User-Agent", OfflineUtils.getUserAgent(context));
                                // e.g. a file holding 4096 bytes asks for "bytes=4096-", the rest
                                // of the file.
                                connection.setRequestProperty("Range", "bytes=" + offset + "-");
                                connection.setInstanceFollowRedirects(true);
                                connection.setDoInput(true);
                                // 30 s to connect and 5 s without data before a read fails; a
                                // timeout surfaces as an IOException and counts as one failed
                                // attempt.
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(5000);
                                connection.connect();
                                int responseCode = connection.getResponseCode();
                                FileOutputStream outputStream = null;
                                InputStream inputStream = null;
                                try {
                                    // A 4xx or 5xx reply puts its error body into the log message
                                    // and counts as a failed attempt without touching the file.
                                    if (4 == responseCode / 100 || 5 == responseCode / 100) {
                                        inputStream = connection.getErrorStream();
                                        errorMessage = new String(Util.toByteArray(inputStream));
                                        result = 1;
                                    } else {
                                        inputStream = connection.getInputStream();
                                        // Any other reply than 206 is the whole file: it is written
                                        // and counted from 0.
                                        if (HttpURLConnection.HTTP_PARTIAL != responseCode) {
                                            // e.g. offset 4096 with a 200 reply: progressSize
                                            // drops by 4096 and the file is rewritten from byte 0.
                                            progressSize -= offset;
                                            offset = 0L;
                                        }
                                        // Append only when the server resumed from the requested offset
                                        outputStream = new FileOutputStream(file, 0L != offset && HttpURLConnection.HTTP_PARTIAL == responseCode);
                                        byte[] buffer = new byte[8192];
                                        // Listeners get progress at most about every 500 ms, plus
                                        // once after the loop unless the read was cancelled.
                                        long nextNotifyTime = System.currentTimeMillis() + 500L;
                                        long nextCheckTime = System.currentTimeMillis() + 500L;
                                        boolean canceled = false;
                                        while (true) {
                                            int read = inputStream.read(buffer, 0, 8192);
                                            if (-1 == read) {
                                                result = 0;
                                                // A stream that ends before the file is whole
                                                // counts as a failed attempt, with its pause and
                                                // limit, not as a finished file.
                                                if (offset < fileSize) {
                                                    result = 1;
                                                }
                                                break;
                                            }
                                            outputStream.write(buffer, 0, read);
                                            // offset tracks this file's length and progressSize
                                            // the whole library's total; downloadedSize itself is
                                            // not changed here.
                                            offset += read;
                                            progressSize += read;
                                            if (nextNotifyTime < System.currentTimeMillis()) {
                                                nextNotifyTime = System.currentTimeMillis() + 500L;
                                                for (DownloadUtils.ProgressListener listener : DownloadUtils.listeners) {
                                                    listener.onProgress(libraryId, progressSize, totalSize);
                                                }
                                            }
                                            if (nextCheckTime < System.currentTimeMillis()) {
                                                nextCheckTime = System.currentTimeMillis() + 500L;
                                            }
                                            if (DownloadState.cancelledIds.contains(libraryId)) {
                                                canceled = true;
                                                result = 3;
                                                break;
                                            }
                                            if (DownloadState.stopped) {
                                                result = 2;
                                                break;
                                            }
                                            if (stepPercent < 100 && stepPercent <= OfflineUtils.percent(offset, fileSize)) {
                                                result = 0;
                                                break;
                                            }
                                        }
                                        if (!canceled) {
                                            for (DownloadUtils.ProgressListener listener : DownloadUtils.listeners) {
                                                listener.onProgress(libraryId, progressSize, totalSize);
                                            }
                                        }
                                        // An empty message means nothing is logged for a finished
                                        // or interrupted read.
                                        errorMessage = "";
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    errorMessage = e.getMessage() + "\n" + e.getLocalizedMessage();
                                    result = 1;
                                } finally {
                                    if (outputStream != null) {
                                        try {
                                            outputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Failures around the request, such as a malformed URL or a
                                // refused connection, also count as one failed attempt.
                                e.printStackTrace();
                                errorMessage = "" + e.getLocalizedMessage();
                                result = 1;
                            }
                            if (!errorMessage.isEmpty()) {
                                DownloadState.logs.add(PathUtils.concat("", errorMessage));
                            }
                        }
                        // The size written is downloadedSize from the last recount, not including
                        // the bytes just read, which are counted only after the pass.
                        database.execSQL("update library set downloaded_size=? where _id=?;", new String[]{String.valueOf(downloadedSize), String.valueOf(libraryId)});
                        if (result == 0) {
                            retryCount = 0;
                            continue;
                        }
                        // Result 2 returns the row to pending; result 3 returns without any row
                        // update, and run() then sends the cancel message.
                        if (1 != result) {
                            if (2 == result) {
                                setPending();
                                return false;
                            }
                            if (3 == result) {
                                return false;
                            }
                            continue;
                        }
                        retryCount++;
                        // On the tenth consecutive failure finishWithError(true) chooses between a
                        // pause for the network and status 4.
                        if (10 <= retryCount) {
                            finishWithError(true);
                            return false;
                        }
                        service.handleMessage(libraryId, "message_download_retry_waiting");
                        // After a 3 s pause the pass restarts with the same step; retry makes the
                        // sizes be recounted first.
                        OfflineUtils.sleepQuietly(3000L);
                        retry = true;
                        break;
                    }
                    // Sizes are recounted from disk after every pass, whether it ended with a
                    // retry or after walking all files.
                    fileSizes = DownloadUtils.getFileSizes(downloadInfo, parcelPath);
                    downloadedSize = DownloadUtils.totalSize(fileSizes);
                    if (retry) {
                        continue;
                    }
                    // Playback is allowed once the step target reaches allowPlaybackRate. The
                    // playableMap check lets the message and the allow_playback row update happen
                    // only once per library.
                    if (stepPercent >= allowPlaybackRate) {
                        DownloadState.percentMap.put(libraryId, stepPercent);
                        Boolean playable = DownloadState.playableMap.get(libraryId);
                        if (playable == null || !playable) {
                            DownloadState.playableMap.put(libraryId, true);
                            service.handleMessage(libraryId, "message_download_allow_playback");
                            database.execSQL("update library set allow_playback=1 where _id=?;", new String[]{String.valueOf(libraryId)});
                        }
                    }
                    // Not yet complete: the outer loop computes the next step from the new total.
                    if (downloadedSize < totalSize) {
                        break;
                    }
                    Date date = new Date();
                    database.execSQL("update library set downloaded_date=?, downloaded_size=? where _id=?;", new String[]{OfflineUtils.formatDateTime(date), String.valueOf(totalSize), String.valueOf(libraryId)});
                    return true;
                }
            }
        }
        // Reached only when the files were already complete on entry: downloaded_date comes from
        // the download info file's modification time, or the current time if that file is gone,
        // and playback is allowed.
        File infoFile = new File(PathUtils.concat(workingDir, "/downloadinfo.json"));
        Date downloadedDate = infoFile.exists() ? new Date(infoFile.lastModified()) : new Date();
        database.execSQL("update library set downloaded_date=?, downloaded_size=?, allow_playback=1 where _id=?;", new String[]{OfflineUtils.formatDateTime(downloadedDate), String.valueOf(totalSize), String.valueOf(libraryId)});
        return true;
    }

    /**
     * Sends the pending message, then polls until one of the exit conditions below holds; the
     * progress listener stays in DownloadUtils.listeners only around super.run().
     */
    @Override
    public void run() {
        // Polls every 500 ms. The download runs only while DownloadState.initialized is set.
        service.handleMessage(libraryId, "message_download_pending");
        while (true) {
            OfflineUtils.sleepQuietly(500L);
            if (DownloadState.initialized) {
                // Waits in 100 ms steps until the library is cancelled, or progressMap marks it
                // active; in that case the row gets status 2.
                while (!DownloadState.cancelledIds.contains(libraryId)) {
                    OfflineUtils.sleepQuietly(100L);
                    Boolean active = DownloadState.progressMap.get(libraryId);
                    if (active != null && active) {
                        database.execSQL("update library set status=2 where _id=?;", new String[]{String.valueOf(libraryId)});
                        break;
                    }
                }
                // A library cancelled while waiting still reaches super.run(); execute() itself
                // does no work for a cancelled library.
                List<DownloadUtils.ProgressListener> listeners = DownloadUtils.listeners;
                listeners.add(progressListener);
                super.run();
                listeners.remove(progressListener);
            }
            // setPending replaces an existing entry with false, so a run that ended in a pause
            // keeps polling and starts again once initialized is set; a missing entry or true ends
            // the loop, even on the first poll before initialization.
            Boolean slot = DownloadState.progressMap.get(libraryId);
            // The loop keeps polling while the service runs, progressMap holds false for this
            // library and no cancel is requested.
            boolean keepWaiting = DownloadState.serviceRunning && slot != null && !slot && !DownloadState.cancelledIds.contains(libraryId);
            if (keepWaiting) {
                continue;
            }
            if (DownloadState.cancelledIds.contains(libraryId)) {
                service.handleMessage(libraryId, "message_download_canceled");
            }
            // The entry is removed on every exit, so the library no longer appears in progressMap.
            DownloadState.progressMap.remove(libraryId);
            break;
        }
    }

    /**
     * Returns the row to status 1 with cause 0; downloaded_size is written only when nonzero, so a
     * pause before any byte is counted keeps the size already stored. progressMap.replace changes
     * the entry only if one exists, and the false it stores is what keeps run() polling.
     */
    public final void setPending() {
        if (0 == this.downloadedSize) {
            this.database.execSQL("update library set status=1, cause=0 where _id=?;", new String[]{String.valueOf(this.libraryId)});
        } else {
            this.database.execSQL("update library set status=1, downloaded_size=?, cause=0 where _id=?;", new String[]{String.valueOf(this.downloadedSize), String.valueOf(this.libraryId)});
        }
        this.service.handleMessage(this.libraryId, "message_download_pending");
        DownloadState.progressMap.replace(this.libraryId, false);
    }
}
