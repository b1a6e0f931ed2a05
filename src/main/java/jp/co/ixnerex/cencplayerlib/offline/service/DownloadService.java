/*
 * Queues and runs offline content downloads in a foreground service that reports progress through
 * local broadcasts and a notification. enqueueDownload marks a library id active, builds a
 * notification title and large icon from the content's parcel descriptor, and starts this service
 * with the row data, which handleIntent hands to a DownloadRunnable. startNextDownload picks the
 * pending library row with the smallest _id when DownloadState says no service is running.
 * onCreate starts a DownloadMainRunnable thread; onDestroy signals it to stop, joins it, waits for
 * progressMap to empty and clears activeIds. State is shared through static fields here and in
 * DownloadState.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gigaadvance.mrdp.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.offline.DownloadState;
import app.offline.DownloadStateManager;
import app.offline.DownloadUtils;
import app.offline.OfflineDbHelper;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper.WsdMetadata;

/**
 * オフラインコンテンツ用ダウンロードサービス。
 */
public class DownloadService extends ProgressForegroundService {

    /**
     * Library ids that have been enqueued; entries are only removed all at once in onDestroy. The
     * copy-on-write list lets threads read and add without extra locking.
     */
    public static List<Integer> activeIds = new CopyOnWriteArrayList<>();

    /**
     * Returns false after a half-second pause when the id is already active, otherwise true once
     * the service start has been requested; data must not be null.
     */
    public static boolean enqueueDownload(Context context, DownloadRunnable.CursorData data) {

        DownloadState.waitUntilReady();

        if (activeIds.contains(data.libraryId)) {
            OfflineUtils.sleepQuietly(500);
            return false;
        }

        activeIds.add(data.libraryId);
        // onDestroy waits until progressMap is empty, so this entry keeps it waiting for as long
        // as it remains.
        DownloadState.progressMap.put(data.libraryId, false);

        final int id = data.libraryId;
        final int storageIndex = data.storageIndex;
        final String directoryName = data.directoryName;

        // Slot 0 is the notification title and slot 1 the large icon path; both stay empty strings
        // when the descriptor fails to load or yields nothing.
        String[] titleAndIcon = {"", ""};
        String parcelPath = OfflineContentUtils.getOfflineDirectory(context, storageIndex) + "/" + directoryName;
        ParcelDocument descriptor = new ParcelDocument();
        if (descriptor.load(parcelPath)) {
            WsdMetadata metadata = null;
            // Metadata is loaded only when the resolved media type is 2; otherwise it stays null
            // and both fallbacks below are skipped.
            if (2 == OfflineUtils.resolveMediaType(context
                    , OfflineUtils.canonicalPath(parcelPath + "/" + descriptor.getMediaUrl())
                    , descriptor.getMediaType())) {
                metadata = WsdMetadataHelper.loadMetadata(context, id);
            }
            String value = descriptor.getContentString("title");
            // A null or empty title falls back to the metadata label; if the value is still null,
            // slot 0 keeps its empty string.
            if (TextUtils.isEmpty(value) && null != metadata) {
                value = metadata.getDescriptionLabel();
            }
            if (null != value) {
                titleAndIcon[0] = value;
            }
            value = descriptor.getContentString("thumbnail_url");
            if (TextUtils.isEmpty(value) && null != metadata) {
                // Only the second element is used, giving a path relative to the parcel directory:
                // "x.png" becomes "images/x.png" and then parcelPath + "/images/x.png".
                final String[] uriAndId = metadata.getIconUriAndId();
                if (null != uriAndId) {
                    value = "images/" + uriAndId[1];
                }
            }
            if (!TextUtils.isEmpty(value)) {
                titleAndIcon[1] = parcelPath + "/" + value;
            }
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("extra_notification_id", data.libraryId);
        intent.putExtra("extra_content_title", titleAndIcon[0]);
        intent.putExtra("extra_large_icon_path", titleAndIcon[1]);
        intent.putExtra("extra_cursor_data", data);
        // From Android O on, a service started from the background has to go through
        // startForegroundService.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        return true;
    }

    /**
     * Does nothing if the service is flagged running or no library row has status 1; the result of
     * enqueueDownload is ignored.
     */
    public static void startNextDownload(Context context) {

        if (DownloadState.serviceRunning) {
            return;
        }
        DownloadRunnable.CursorData next = null;
        SQLiteDatabase db = OfflineDbHelper.getInstance(context).getWritableDatabase();
        // The column order here must match the cursor indices 0 to 5 read below.
        Cursor c = db.rawQuery("select _id, universal_name, revision, path, location, total_size from library where status=1 order by _id limit 1;", new String[0]);
        if (c.moveToNext()) {
            next = new DownloadRunnable.CursorData();
            next.libraryId = c.getInt(0);
            next.universalName = c.getString(1);
            next.revision = c.getString(2);
            next.directoryName = c.getString(3);
            next.storageIndex = c.getInt(4);
            next.totalSize = c.getLong(5);
        }
        c.close();
        if (null == next) {
            return;
        }

        enqueueDownload(context, next);
    }

    /**
     * Set in onCreate and reset to null in onDestroy after the join; onCreate waits for null, so a
     * new instance cannot start its loop while the previous thread is still tracked.
     */
    public static Thread downloadThread = null;

    /**
     * Broadcasts the message unless the manager reports it as a duplicate, then maps it to a
     * status text that is stored for the id and shown in the notification; done and canceled
     * messages clear the id's state and skip the notification.
     */
    public void handleMessage(int id, String message) {
        DownloadStateManager manager = DownloadStateManager.instance;
        Context c = getApplicationContext();
        synchronized (manager) {
            // Checking and broadcasting under the shared manager's lock keeps two callers from
            // both passing the duplicate check for the same message.
            if (!manager.isDuplicateMessage(id, message)) {
                Intent i = new Intent("offline_broadcast_message");
                // Receivers tell messages apart by the extra key, not the action; for example the
                // key "message_download_done" maps to the library id.
                i.putExtra(message, id);
                LocalBroadcastManager.getInstance(c).sendBroadcast(i);
            }
        }

        String statusText = "";
        String desc = null;
        switch (message) {
            case "message_download_pending":
                statusText = getString(R.string.offline_message_pending);
                break;
            case "message_download_no_network":
                statusText = getString(R.string.offline_message_no_network);
                break;
            case "message_download_no_wifi":
                statusText = getString(R.string.offline_message_no_wifi_show_details);
                // For this case the notification shows desc instead of the short status text.
                desc = getString(R.string.offline_message_no_wifi);
                break;
            case "message_download_checking_license":
                statusText = getString(R.string.offline_message_checking_license);
                break;
            case "message_download_retry_waiting":
                statusText = getString(R.string.offline_message_retry_waiting);
                break;
            case "message_download_done":
                // Only a completed download drops a pending cancel request; it then shares the
                // cleanup with the canceled case.
                DownloadState.cancelledIds.remove(Integer.valueOf(id));
                // fall through
            case "message_download_canceled":
                DownloadState.statusTexts.remove(id);
                DownloadState.playableMap.remove(id);
                DownloadState.percentMap.remove(id);
                DownloadState.sizeMap.remove(id);
                return;
        }
        // An unlisted message stores and shows an empty status text.
        DownloadState.statusTexts.put(id, statusText);
        updateProgress(id, 0, 0, null != desc ? desc : statusText);
    }

    /**
     * The duplicate key includes the current count, for example "message_download_progress1024",
     * so only repeats with the same current value are suppressed.
     */
    public void updateProgress(int id, long current, long total) {
        DownloadStateManager manager = DownloadStateManager.instance;
        Context c = getApplicationContext();
        String message = "message_download_progress" + current;
        synchronized (manager) {
            if (!manager.isDuplicateMessage(id, message)) {
                Intent i = new Intent("offline_broadcast_message");
                i.putExtra("message_download_progress", id);
                i.putExtra("param_download_progress_current", current);
                i.putExtra("param_download_progress_total", total);
                LocalBroadcastManager.getInstance(c).sendBroadcast(i);
            }
        }

        DownloadState.statusTexts.put(id, getString(R.string.offline_message_foreground_download_service_text_progressing));
        // Keeps the latest (current, total) pair per id; handleMessage removes it on done or
        // cancel.
        DownloadState.sizeMap.put(id, Pair.create(current, total));
        updateProgressNotification(id, current, total, null, true);
    }

    @Override
    public String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_download_service);
    }

    @Override
    public String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_download_service);
    }

    @Override
    public int getColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);
    }

    @Override
    public Bundle getNotificationExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_with_notification", true);
        extras.putBoolean("extra_downloaded", true);
        return extras;
    }

    @Override
    public String getCompletedText() {
        return getString(R.string.offline_message_foreground_download_service_text_completed);
    }

    @Override
    public String getProgressText() {
        return getString(R.string.offline_message_foreground_download_service_text_progressing);
    }

    @Override
    public String getReadyText() {
        return getString(R.string.offline_message_foreground_download_service_text_ready);
    }

    @Override
    public int getLargeIconPlaceholder() {
        // A string resource id, not a drawable.
        return R.string.offline_no_image;
    }

    @Override
    public int getLargeIconSize() {
        return getResources().getDimensionPixelSize(R.dimen.offline_notification_image_size);
    }

    @Override
    public int getSmallIconResource() {
        return R.drawable.ic_action_download;
    }

    @Override
    public Bundle getLaunchExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_with_notification", true);
        extras.putBoolean("extra_downloading", true);
        return extras;
    }

    @Override
    public boolean shouldCancelNotification(int id) {
        // The cancel request is consumed: true is returned at most once per request for the id.
        final boolean contains = DownloadState.cancelledIds.contains(id);
        if (contains) {
            // Removing it consumes the request, so true is returned at most once per cancel
            // request for the id.
            DownloadState.cancelledIds.remove(Integer.valueOf(id));
        }
        return contains;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Cast back from the Serializable extra that enqueueDownload stored under this key.
        DownloadRunnable.CursorData data = (DownloadRunnable.CursorData) intent.getSerializableExtra("extra_cursor_data");
        final DownloadRunnable downloadRunnable = new DownloadRunnable(this, data);
        // run() is called directly, so the download happens on whatever thread invokes
        // handleIntent, and this returns only when it finishes.
        downloadRunnable.run();
    }

    @Override
    public void onCreate() {

        // Polls every 10 ms until an earlier instance's onDestroy has joined and cleared its
        // thread.
        while (null != downloadThread) {
            OfflineUtils.sleepQuietly(10);
        }

        // The flags are set before the main thread starts so that its loop sees them from the
        // beginning.
        DownloadState.serviceRunning = true;
        DownloadState.stopped = DownloadUtils.isStopped(getApplicationContext());
        DownloadState.loopRunning = true;

        (downloadThread = new Thread(new DownloadMainRunnable(this))).start();
    }

    @Override
    public void onDestroy() {

        // Clearing the flags first lets the main loop exit so the join below can return; if the
        // join is interrupted, the reference is still cleared.
        DownloadState.serviceRunning = false;
        DownloadState.stopped = true;
        DownloadState.loopRunning = false;
        try {
            downloadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        downloadThread = null;

        // Polls every 500 ms; each enqueued id adds an entry, so this returns only after every one
        // of them has been removed.
        while (!DownloadState.progressMap.isEmpty()) {
            OfflineUtils.sleepQuietly(500);
        }

        // Clearing activeIds lets the same ids be enqueued again on the next start.
        activeIds.clear();
    }
}
