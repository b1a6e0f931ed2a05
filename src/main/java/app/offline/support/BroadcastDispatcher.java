/*
 * Routes failure and broadcast callbacks to a captured object, with the numeric kind fixed by the
 * constructor that stored it. onFailure hands the target and the exception to AppUpdateMain's
 * check-failure handler. onMessage takes a detail-screen path for kind 15 and a download-list path
 * for every other kind. The detail path filters broadcasts by item id, may clear the shared
 * DownloadStateManager queue, and shows toasts or an error dialog. The list path reloads the list
 * when the service or download state changes, and rewrites per-row views that it finds through
 * ListViewTags by a tag prefix plus the item id.
 */
package app.offline.support;

import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gigaadvance.mrdp.R;
import com.google.android.play.core.tasks.OnFailureListener;

import app.config.MessageTarget;
import base.HostActivity;
import app.offline.DownloadState;
import app.offline.DownloadStateManager;
import app.offline.DownloadUtils;
import app.offline.LibraryFiles;
import app.offline.OfflineUtils;
import app.offline.DownloadActionHandler;
import dispatch.RemoteConfigDispatcher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;
import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

// Shared callback implementation; kind selects the captured target and the call made on it.
public final class BroadcastDispatcher implements OnFailureListener, MessageTarget, OfflineMessageReceiver.OfflineMessageListener {
    /**
     * Set once by the constructor. Only onMessage branches on
     * it. Every other callback casts target to the type it expects, so calling it on an instance
     * built for another kind throws ClassCastException.
     */
    public final int kind;
    /**
     * The object the callbacks act on. Its runtime type matches the constructor that stored it,
     * and it is cast back to that type on each call.
     */
    public final Object target;

    /**
     * Kind 13 pairs with onFailure, which passes this checker and the exception to
     * AppUpdateMain.onCheckFailure.
     */
    public BroadcastDispatcher(AppUpdateMain appUpdateMain) {
        this.kind = 13;
        this.target = appUpdateMain;
    }

    public BroadcastDispatcher(RemoteConfigDispatcher remoteConfigDispatcher) {
        this.kind = 14;
        this.target = remoteConfigDispatcher;
    }

    /**
     * Kind 15 selects the detail-screen branch of onMessage.
     */
    public BroadcastDispatcher(DetailActivity detailActivity) {
        this.kind = 15;
        this.target = detailActivity;
    }

    /**
     * Kind 16 reaches the default branch of onMessage, which treats the target as the download
     * list handler.
     */
    public BroadcastDispatcher(DownloadActionHandler downloadActionHandler) {
        this.kind = 16;
        this.target = downloadActionHandler;
    }

    @Override
    public void onFailure(Exception exception) {
        AppUpdateMain.onCheckFailure((AppUpdateMain) this.target, exception);
    }

    @Override
    public void onMessage(Intent intent) {
        // Only 15 has its own case; every other kind runs the default list-handler branch.
        switch (this.kind) {
            case 15: {
                DetailActivity detailActivity = (DetailActivity) this.target;
                // This runs before any extra is checked. So every broadcast, even an unrelated
                // one, dismisses the pending dialog when the item has no movingMap entry.
                if (DownloadState.movingMap.get(detailActivity.itemId) == null) {
                    detailActivity.cancelPendingDialog();
                }
                // An intent needs all three extras to be handled here; otherwise only the dialog
                // step above has any effect.
                if (intent.hasExtra("message_broadcast") && intent.hasExtra("param_broadcast_for_detail") && intent.hasExtra("param_broadcast_id")) {
                    int broadcastId = intent.getIntExtra("param_broadcast_id", -1);
                    // A missing or non-positive id, including the -1 default, ends handling here,
                    // and so does an id for another item. For example, itemId 7 with broadcast id
                    // 8 returns.
                    if (broadcastId <= 0 || detailActivity.itemId != broadcastId) {
                        return;
                    }
                    detailActivity.cancelPendingDialog();
                    // When the message name is in DetailActivity.messageKeys, queued messages in
                    // the shared manager are dropped. The clear runs while holding the manager's
                    // monitor, so it is excluded against any other block synchronized on that same
                    // instance.
                    if (DetailActivity.messageKeys.contains(intent.getStringExtra("message_broadcast"))) {
                        DownloadStateManager manager = DownloadStateManager.instance;
                        synchronized (manager) {
                            manager.messageQueue.clear();
                        }
                    }
                    String messageName = intent.getStringExtra("message_broadcast");
                    // Message names not listed below return with no further action.
                    switch (messageName) {
                        case "message_content_move_canceled":
                            // The item title fills the format slot of the localized text.
                            Toast.makeText(detailActivity, String.format(detailActivity.getString(R.string.offline_message_move_canceled), detailActivity.title), Toast.LENGTH_SHORT).show();
                            return;
                        case "message_content_move_done":
                            Toast.makeText(detailActivity, String.format(detailActivity.getString(R.string.offline_message_moved), detailActivity.title), Toast.LENGTH_SHORT).show();
                            // After a finished move, the views are bound again so the screen shows
                            // the item's current data.
                            detailActivity.bindViews();
                            return;
                        case "message_system_error": {
                            // The latest DownloadState log goes on a new line under the localized
                            // error. The logs are then cleared, so a later error does not show the
                            // same entry again.
                            String message = detailActivity.getString(R.string.offline_message_system_error) + "\n" + DownloadState.getLastLog();
                            DownloadState.clearLogs();
                            // The dialog the factory returns is kept in currentDialog.
                            detailActivity.currentDialog = detailActivity.dialogFactory.showErrorDialog(message);
                            return;
                        }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            }
            default:
                DownloadActionHandler downloadActionHandler = (DownloadActionHandler) this.target;
                // The texts are gathered only while the fragment is added, because
                // Fragment.getString needs an attached host. When it is not added, the map stays
                // empty and the status-text branch at the end is skipped.
                HashMap<String, String> statusTexts = new HashMap<>();
                if (downloadActionHandler.isAdded()) {
                    statusTexts.put("message_download_pending", downloadActionHandler.getString(R.string.offline_message_pending));
                    statusTexts.put("message_download_retry_waiting", downloadActionHandler.getString(R.string.offline_message_retry_waiting));
                    statusTexts.put("message_download_no_network", downloadActionHandler.getString(R.string.offline_message_no_network));
                    statusTexts.put("message_download_no_wifi", downloadActionHandler.getString(R.string.offline_message_no_wifi_show_details));
                    statusTexts.put("message_download_checking_license", downloadActionHandler.getString(R.string.offline_message_checking_license));
                }
                // Once the service reports it is initialized, any running swipe refresh is stopped
                // and the stored layout is cleared. That lets CallbackDispatcher.onRefresh start a
                // new refresh, since it returns early while refreshLayout is set.
                if (intent.hasExtra("message_broadcast") && intent.getStringExtra("message_broadcast").equals("message_service_initialized")) {
                    SwipeRefreshLayout swipeRefreshLayout = downloadActionHandler.refreshLayout;
                    if (swipeRefreshLayout != null) {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        downloadActionHandler.refreshLayout = null;
                    }
                    downloadActionHandler.reloadList();
                }
                // The branches below are exclusive. An intent is handled by the first extra that
                // matches, in this order: count, progress, pending/playback/done, canceled, then
                // the status texts.
                if (intent.hasExtra("message_download_count")) {
                    boolean stopped;
                    // With no context, the downloads are treated as stopped.
                    if (downloadActionHandler.getContext() != null) {
                        stopped = DownloadUtils.isStopped(downloadActionHandler.getContext().getApplicationContext());
                    } else {
                        stopped = true;
                    }
                    boolean hasDownloads = intent.getIntExtra("message_download_count", 0) != 0;
                    // The host is told only when one of the two flags flips. For example, a count
                    // going from 3 to 5 with stopped unchanged keeps hasDownloads true, so no
                    // update is sent.
                    boolean changed = downloadActionHandler.hasDownloads != hasDownloads || downloadActionHandler.stopped != stopped;
                    downloadActionHandler.hasDownloads = hasDownloads;
                    downloadActionHandler.stopped = stopped;
                    if (changed) {
                        HostActivity hostActivity = (HostActivity) downloadActionHandler.getActivity();
                        if (hostActivity != null) {
                            hostActivity.updateDownloadState();
                        }
                    }
                } else if (intent.hasExtra("message_download_progress")) {
                    // With the -1 defaults, a missing id makes the lookups search for tags such as
                    // "tag_item_status-1", and missing sizes pass -1 to the formatting and percent
                    // helpers.
                    int itemId = intent.getIntExtra("message_download_progress", -1);
                    long current = intent.getLongExtra("param_download_progress_current", -1L);
                    long total = intent.getLongExtra("param_download_progress_total", -1L);
                    if (downloadActionHandler.getContext() != null) {
                        Context context = downloadActionHandler.getContext();
                        // Rows that the list view does not currently hold return null, and they
                        // are left unchanged.
                        TextView tvState = (TextView) ListViewTags.findTaggedView("tag_item_status", itemId, downloadActionHandler.listView);
                        TextView tvSize = (TextView) ListViewTags.findTaggedView("tag_item_size", itemId, downloadActionHandler.listView);
                        if (tvState != null && tvSize != null) {
                            tvState.setText(context.getString(R.string.offline_message_downloading));
                            // The row shows the two formatted sizes as "current / total".
                            tvSize.setText(OfflineUtils.formatSize(current, 2) + " / " + OfflineUtils.formatSize(total, 2));
                        }
                        ProgressBar bar = (ProgressBar) ListViewTags.findTaggedView("tag_item_progress", itemId, downloadActionHandler.listView);
                        TextView tvRate = (TextView) ListViewTags.findTaggedView("tag_item_rate", itemId, downloadActionHandler.listView);
                        if (bar != null && tvRate != null) {
                            // The bar gets the percent truncated to an int, and the label shows
                            // one decimal rounded down. For example, 37.86 gives bar 37 and
                            // "37.8%". Going through String.valueOf rounds the double's decimal
                            // text rather than its exact binary value.
                            double percent = OfflineUtils.percent(current, total);
                            bar.setProgress((int) percent);
                            tvRate.setText(new BigDecimal(String.valueOf(percent)).setScale(1, RoundingMode.DOWN).toPlainString() + "%");
                        }
                    }
                } else if (intent.hasExtra("message_download_pending") || intent.hasExtra("message_download_allow_playback") || intent.hasExtra("message_download_done")) {
                    downloadActionHandler.reloadList();
                } else if (intent.hasExtra("message_download_canceled")) {
                    int canceledId = intent.getIntExtra("message_download_canceled", -1);
                    // The canceled item's library files are discarded before the list reloads.
                    LibraryFiles.discardItem(downloadActionHandler.getContext(), canceledId);
                    downloadActionHandler.reloadList();
                } else if (!statusTexts.isEmpty()) {
                    // Each status key found in the intent carries an item id as its int value, so
                    // several keys in one intent each update their own row's status text.
                    for (String key : statusTexts.keySet()) {
                        if (intent.hasExtra(key)) {
                            int itemId = intent.getIntExtra(key, -1);
                            String statusText = statusTexts.get(key);
                            TextView tvState = (TextView) ListViewTags.findTaggedView("tag_item_status", itemId, downloadActionHandler.listView);
                            if (tvState != null) {
                                tvState.setText(statusText);
                            }
                        }
                    }
                }
                return;
        }
    }
}
