/*
 * Drives the download loop behind DownloadService. On each pass, while DownloadState.loopRunning
 * holds, it enqueues library rows with status 1 and broadcasts how many rows have status 1 or 2.
 * It then lets shouldSkipDownload end the pass, and otherwise marks queue slots in
 * DownloadState.progressMap. Coordination runs through static DownloadState fields shared with
 * other code: the preference listener and stopDownload only set flags, and shouldSkipDownload acts
 * on them during a later pass.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.gigaadvance.mrdp.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Map;

import app.offline.DownloadReceiver;
import app.offline.DownloadState;
import app.offline.DownloadUtils;
import app.offline.OfflineDbHelper;
import app.offline.OfflineUtils;


public class DownloadMainRunnable implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener, app.offline.DownloadReceiver.DownloadListener
{
    public final DownloadService service;

    public final Context context;
    /**
     * Third argument to OfflineUtils.roundPercent, read once from an integer resource.
     */
    public final int downloadRatio;
    /**
     * One writable handle, opened in the constructor and reused by the restart wait and by
     * broadcastDownloadCount.
     */
    public final SQLiteDatabase database;
    /**
     * Null until run registers it; run passes this same object to unregisterReceiver in its
     * finally block.
     */
    public DownloadReceiver receiver = null;

    public DownloadMainRunnable(
            final DownloadService service
    )
    {
        this.service = service;
        this.context = service.getApplicationContext();
        this.downloadRatio = this.context.getResources().getInteger(R.integer.offline_download_per_ratio);
        this.database = OfflineDbHelper.getInstance(this.context).getWritableDatabase();
    }

    /**
     * Returns true when the rest of this pass must be skipped. Returns false, keeping
     * initialized, only when no branch below applies.
     */
    public final boolean shouldSkipDownload()
    {
        if (!DownloadState.initialized)
        {
            return true;
        }
        else if (DownloadState.stopped)
        {

            // Each id in statusTexts gets the pending text and a fresh status, 100 ms apart, so
            // the percent and size maps keep following progress while downloads are stopped.
            for (Map.Entry<Integer, String> entry : DownloadState.statusTexts.entrySet())
            {
                final int libraryId = entry.getKey();

                this.service.handleMessage(libraryId, "message_download_pending");
                OfflineUtils.sleepQuietly(100L);

                DownloadUtils.DownloadStatus status =
                        DownloadUtils.getDownloadStatus(this.context, libraryId);

                // Playability is refreshed for every id, including ids whose total size is zero.
                DownloadState.playableMap.put(libraryId, status.allowPlayback);

                final long totalSize = status.totalSize;
                // A zero total is skipped so no percent comes from it. Earlier percentMap and
                // sizeMap entries for that id stay.
                if (0L != totalSize)
                {
                    DownloadState.percentMap.put(
                            libraryId,
                            OfflineUtils.roundPercent(
                                    status.downloadedSize, totalSize, this.downloadRatio
                            )
                    );
                    DownloadState.sizeMap.put(
                            libraryId, Pair.create(status.downloadedSize, status.totalSize)
                    );
                }
            }

            // A restart first polls every 100 ms until no library row has status 2. It then
            // rereads stopped from DownloadUtils.isStopped and clears the request, so the next
            // pass goes past this branch only if isStopped returned false.
            if (DownloadState.restartRequested)
            {
                // Milliseconds from the monotonic nanoTime clock, so wall-clock changes cannot
                // shorten or stretch the two minute limit.
                final long waitStartMs = System.nanoTime() / (1000 * 1000);
                while (true)
                {
                    OfflineUtils.sleepQuietly(100L);

                    Cursor cursor = this.database.rawQuery(
                            "select _id from library where status=2;",
                            new String[0]
                    );
                    final int count = cursor.getCount();
                    cursor.close();

                    // give up after two minutes of waiting for running downloads
                    if (120000L < System.nanoTime() / (1000 * 1000) - waitStartMs)
                    {
                        throw new IllegalStateException("error_out_of_control");
                    }

                    if (0 >= count)
                    {
                        break;
                    }
                }

                OfflineUtils.sleepQuietly(500L);

                DownloadState.stopped = DownloadUtils.isStopped(this.context);
                DownloadState.restartRequested = false;
            }

            OfflineUtils.sleepQuietly(500L);

            return true;
        }

        final int networkType = OfflineUtils.getNetworkType(this.context);

        // A network type of 1 only sets the no-network text on each id; nothing else in
        // DownloadState changes.
        if (1 == networkType)
        {
            for (Map.Entry<Integer, String> entry : DownloadState.statusTexts.entrySet())
            {
                final int libraryId = entry.getKey();

                this.service.handleMessage(libraryId, "message_download_no_network");
                OfflineUtils.sleepQuietly(100L);
            }

            OfflineUtils.sleepQuietly(500L);

            return true;
        }

        // Type 3 passes this check even when isMobileNetworkAllowed is false; any other type then
        // gets the no-wifi text.
        if (!DownloadUtils.isMobileNetworkAllowed(this.context) &&
                3 != networkType)
        {
            DownloadState.initialized = true;
            for (Map.Entry<Integer, String> entry : DownloadState.statusTexts.entrySet())
            {
                final int libraryId = entry.getKey();

                this.service.handleMessage(libraryId, "message_download_no_wifi");
                OfflineUtils.sleepQuietly(100L);
            }

            OfflineUtils.sleepQuietly(500L);

            return true;
        }


        // Reached only with initialized set, stopped false and a network type that the checks
        // above let through.
        return false;
    }

    public final void startPendingDownloads()
    {
        // All rows are copied out and the cursor is closed before any enqueue, so no cursor stays
        // open during the waits below.
        Cursor cursor = OfflineDbHelper.getInstance(this.context).getWritableDatabase().rawQuery(
                "select _id, universal_name, revision, path, location, total_size from library where status=1 order by _id;",
                new String[0]
        );
        ArrayList<DownloadRunnable.CursorData> pendingDownloads = new ArrayList<>();
        while (cursor.moveToNext())
        {
            DownloadRunnable.CursorData data = new DownloadRunnable.CursorData();
            data.libraryId = cursor.getInt(0);
            data.universalName = cursor.getString(1);
            data.revision = cursor.getString(2);
            data.directoryName = cursor.getString(3);
            data.storageIndex = cursor.getInt(4);
            data.totalSize = cursor.getLong(5);
            pendingDownloads.add(data);
        }
        cursor.close();

        for (DownloadRunnable.CursorData pendingDownload : pendingDownloads)
        {
            // The && keeps enqueueDownload from being called for ids that already have a
            // progressMap entry. After a successful enqueue the loop polls every 100 ms until an
            // entry for that id appears, so rows are handed over one at a time in _id order.
            if (null == DownloadState.progressMap.get(pendingDownload.libraryId) &&
                    DownloadService.enqueueDownload(this.context, pendingDownload))
            {
                while (true)
                {
                    OfflineUtils.sleepQuietly(100L);
                    if (null != DownloadState.progressMap.get(pendingDownload.libraryId))
                    {
                        break;
                    }
                }
            }
        }
    }

    public final void broadcastDownloadCount()
    {
        Cursor cursor = this.database.rawQuery(
                "select _id from library where status in(1,2);",
                new String[0]
        );
        final int entryCount = cursor.getCount();
        cursor.close();

        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // that action see the count.
        Intent intent = new Intent("offline_broadcast_message");
        intent.putExtra("message_download_count", entryCount);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public final void updateQueueSlots()
    {
        int queueSize;
        if (DownloadUtils.isMultipleDownloadAllowed(this.context))
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            queueSize = sharedPreferences.getInt(
                    this.context.getString(R.string.pref_key_offline_number_of_queues),
                    -1
            );

            // An unset preference is filled in once with availableProcessors() - 1 and saved, so
            // later calls read the stored number; for example, 8 cores gives 7 queues.
            if (-1 == queueSize)
            {
                final int maxQueueSize = Runtime.getRuntime().availableProcessors() - 1;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(
                        this.context.getString(R.string.pref_key_offline_number_of_queues),
                        maxQueueSize
                );
                editor.apply();

                queueSize = maxQueueSize;
            }
        }
        else
        {
            queueSize = 1;
        }

        // Walks progressMap in its iteration order and sets false entries to TRUE until queueSize
        // entries have been visited, counting entries that were already TRUE. For example, with 2
        // slots and entries visited as 4=false, 7=true, 9=false, id 4 becomes TRUE and the loop
        // stops before reaching 9.
        int queueId = 0;
        for (Map.Entry<Integer, Boolean> entry : DownloadState.progressMap.entrySet())
        {
            if (!entry.getValue())
            {
                // in queue
                DownloadState.progressMap.replace(entry.getKey(), Boolean.TRUE);
            }

            if (queueSize == ++queueId)
            {
                break;
            }
        }
    }

    @Override
    public void run()
    {

        // The listener and receiver are registered before the loop, and the finally block undoes
        // both whether the loop ends because loopRunning turned false or because the timeout
        // escaped.
        this.context.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE).
                registerOnSharedPreferenceChangeListener(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.receiver = new DownloadReceiver(this);
        this.context.registerReceiver(this.receiver, filter);

        try
        {
            // The loop runs while DownloadState.loopRunning is true.
            while (DownloadState.loopRunning)
            {
                try
                {
                    // Until DownloadState.initialized is true, a pass does nothing but sleep 500
                    // ms.
                    if (DownloadState.initialized)
                    {
                        this.startPendingDownloads();
                        this.broadcastDownloadCount();

                        // continue skips updateQueueSlots and the sleep below; each skip branch
                        // sleeps on its own before returning true.
                        if (this.shouldSkipDownload())
                        {
                            continue;
                        }

                        this.updateQueueSlots();
                    }

                    OfflineUtils.sleepQuietly(500L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    DownloadState.logs.add("" + e.getLocalizedMessage());

                    // Only the two minute timeout escapes. When it does, the unregister calls in the
                    // finally below still run. All other exceptions are logged and the loop goes on.
                    if (e instanceof IllegalStateException &&
                            "error_out_of_control".equals(e.getMessage()))
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        finally
        {
            this.context.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE).
                    unregisterOnSharedPreferenceChangeListener(this);
            this.context.unregisterReceiver(this.receiver);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A change to stop only rereads the flag. A change to download.simultaneously or 3g also
        // requests a restart, so shouldSkipDownload waits for rows with status 2 to clear before
        // rereading stop.
        if (key.equals("stop"))
        {
            DownloadState.stopped = DownloadUtils.isStopped(this.context);
        }
        else if (key.equals("download.simultaneously") || key.equals("3g"))
        {
            DownloadState.restartRequested = true;
            DownloadState.stopped = true;
        }
    }

    /**
     * The network changed: the next pass takes the stopped branch and checks the network again.
     */
    public void stopDownload()
    {
        // Sets the same pair of flags as a download.simultaneously or 3g change, so the stopped
        // branch also waits out rows with status 2 before rereading stop.
        DownloadState.restartRequested = true;
        DownloadState.stopped = true;
    }
}
