/*
 * Runs the offline download screen's work: it answers download requests, the answers to its own
 * dialogs, and requests to open downloaded items. onAttach must run first, because it fills the
 * database, the dialog factory, the storage flags and the optional listener that every later
 * method uses. initializeOffline registers two receivers, and releaseResources unregisters them.
 * handleRequest either retakes a license or prepares a download, and it may hold the request in
 * pendingRequest until the SD card warning is answered. openItem and prepareItem end either in
 * direct playback or in the license loader, whose callbacks start playback for the id it returns.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import app.offline.BitmapCache;
import app.offline.DialogPostTask;
import app.offline.DownloadListener;
import app.offline.DownloadMessageHandler;
import app.offline.DownloadState;
import app.offline.DownloadUtils;
import app.offline.LibraryFiles;
import app.offline.LicenseLoader;
import app.offline.OfflineDbHelper;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;
import app.offline.OfflineDialogFragment;
import app.player.PlaybackParamsReceiver;

import jp.co.ixnerex.cencplayerlib.offline.service.DeleteContentService;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.PrepareDownloadService;
import jp.co.ixnerex.cencplayerlib.offline.service.RetakeLicenseService;
import jp.co.ixnerex.cencplayerlib.offline.service.SyncToAppServer;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

import util.ContentTypes;
import factory.DialogFactory;

public class OfflineDownloadFragment extends Fragment
        implements OfflineDialogFragment.Callback, DownloadListener, HelperLifecycleObserver.LifecycleTarget {

    /**
     * Handed to OfflineMessageReceiver.register in initializeOffline, together with a
     * DownloadMessageHandler of kind 1.
     */
    public static final ArrayList<String> MESSAGE_KEYS = new ArrayList<>(Arrays.asList(new String[]{
            "message_now_moving", "message_now_downloading",
            "message_error_no_network", "message_error_no_wifi",
            "message_error_out_of_disk_space", "message_pending_2gb_limit",
            "message_error_4gb_limit", "message_prepare_download_done",
            "message_retake_license_done", "message_system_error",
            "message_service_initialize_error"}));

    /**
     * Opened in onAttach and used for raw SQL on the library table by openItem and the action-103
     * dialog answers. It is null before attach.
     */
    public SQLiteDatabase database = null;
    /**
     * Must be non-null before an action-102 dialog is answered, because both dialog callbacks read
     * its length and use the dialog id as an index into it.
     */
    public int itemIds[];
    /**
     * Both are set in onAttach. isSdCardWarningRequired looks at the marker file only when both
     * are true.
     */
    public boolean storageAvailable = false, sdCardStorage = false;

    /** Offline request listener. */
    public interface OfflineDownloadListener {
        void onListChanged();
        void onContentDeleted();
        void onRetakeLicense();
        void onCacheCleared();
        void onRefreshRequested();
        boolean isVisibleToUser();
    }

    /**
     * Set in onAttach only when the host context implements the interface, and cleared in
     * onDestroy. Every call site checks it for null.
     */
    public OfflineDownloadListener listener;
    /**
     * offlinePartReceiver and downloadMessageReceiver are created in initializeOffline. They stay
     * null until then, which is why releaseResources checks them.
     */
    public PlaybackParamsReceiver offlinePartReceiver;
    public OfflineMessageReceiver downloadMessageReceiver;
    public DialogFactory uiHelper;

    /** Loader callbacks that hand their fragment to DialogPostTask. */
    public abstract class PendingAction implements LoaderManager.LoaderCallbacks<Integer> {
        public final OfflineDownloadFragment fragment = OfflineDownloadFragment.this;
    }

    /** Loader callbacks. */
    public final PendingAction loaderCallbacks = new PendingAction() {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            // arg_id is the library id given to restartLoader, or -1 when it was called with no
            // id.
            return new LicenseLoader(getContext(), args.getInt("arg_id"));
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer value) {
            // The loader is destroyed before its result is acted on, so a finished load is not
            // delivered a second time to these callbacks.
            LoaderManager.getInstance(OfflineDownloadFragment.this).destroyLoader(loader.getId());
            if (null != getActivity()) {
                // Task kind 1 is posted on every finish while an activity is attached, whatever
                // the value. It is skipped once the fragment is detached.
                getActivity().runOnUiThread(new DialogPostTask(this, 1));
            }
            // Only -1 posts task kind 0. Any other value is treated as a library id and played.
            if (-1 == value) {
                new Handler().post(new DialogPostTask(this, 0));
            } else {
                OfflineContentUtils.startPlayback(getContext(), value);
            }
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
        }
    };

    /**
     * Holds one request at a time, so a second request that reaches the SD card warning replaces
     * the first.
     */
    public PlayerConfig pendingRequest = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        uiHelper = new DialogFactory(context, getFragmentManager(), this);
        if (context instanceof OfflineDownloadListener) {
            this.listener = (OfflineDownloadListener) context;
        }
        storageAvailable = OfflineUtils.isStorageAvailable(context);
        sdCardStorage = OfflineUtils.isSdCardStorage(context);
        // Opened here so database is never null in the dialog callbacks or in openItem, which can
        // only run after attach.
        database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        BitmapCache.getInstance(context);
        getLifecycle().addObserver(new HelperLifecycleObserver(this));
    }

    /**
     * Returns true only when storage is available, it is on the SD card, the storage destination
     * is not 0, and the marker file in offline directory 1 is absent. The dialog answer for action
     * 112 sets the modified time of the same path when its box is checked.
     */
    public final boolean isSdCardWarningRequired() {
        if (!storageAvailable || !sdCardStorage) {
            return false;
        }
        if (0 == OfflineUtils.getStorageDestination(getContext())) {
            return false;
        }

        String path = OfflineContentUtils.getOfflineDirectory(getContext(), 1)
                + "/.E4A3DD1C-5744-431C-A67E-33D5B17A6637";
        boolean result = !new File(path).exists();
        return result;
    }

    /** Does initialization related to offline playback. */
    public void initializeOffline() {
        // join blocks the calling thread until the date and time check finishes. An interruption
        // is only printed, and initialization goes on.
        try {
            if (OfflineUtils.isDateTimeSettingRequired(getContext())) {
                Thread thread = new Thread(new OfflineDateTimeCheckRunnable(getContext()));
                thread.start();
                thread.join();
            }
        } catch (InterruptedException err) {
            err.printStackTrace();
        }

        // User-agent part
        OfflineUtils.saveUserAgent(getContext());

        // Starts the initialize service; when it does not start, the caches are cleared here.
        if (!InitializeService.start(getContext(),
                InitializeService.START_MODE.ACTION_NORMAL)) {
            // Passing false clears the listener's and bitmap caches without starting
            // DeleteContentService.
            clearCaches(false);
        }

        // Offline part
        Context context = getContext();
        // The offline_part receiver gets a handler of kind 0, while the message receiver below
        // gets kind 1.
        DownloadMessageHandler handler = new DownloadMessageHandler(this, 0);
        offlinePartReceiver = new PlaybackParamsReceiver(context, handler, "offline_part");

        //setup download message receiver
        downloadMessageReceiver = OfflineMessageReceiver.register(getContext(), MESSAGE_KEYS,
                new DownloadMessageHandler(this, 1));

        // restartLoader is called with no id here, so the loader is created with arg_id -1.
        if (LicenseLoader.initialized) {
            restartLoader();
        }
    }

    @Override
    public void onLifecycleStart() {
        // A ready offline service forces re-initialization instead of the normal start mode.
        if (DownloadState.initialized) {
            InitializeService.start(getContext(),
                    InitializeService.START_MODE.ACTION_FORCE_INITIALIZE);
        }
    }

    /** Does cleanup for offline playback. */
    public void releaseResources() {
        // overwriteChoice is static in DownloadState, so resetting it stops a choice from an
        // earlier 102 dialog outliving this fragment.
        if (DownloadState.overwriteChoice != 0) {
            DownloadState.overwriteChoice = 0;
        }
        // The receivers are still null when initializeOffline never ran, so this method can be
        // called either way.
        PlaybackParamsReceiver receiver = offlinePartReceiver;
        if (null != receiver) {
            receiver.broadcaster.unregisterReceiver(receiver);
        }
        OfflineMessageReceiver messageReceiver = downloadMessageReceiver;
        if (null != messageReceiver) {
            messageReceiver.localBroadcastManager.unregisterReceiver(messageReceiver);
        }
    }

    /** Starts preparing a download or retaking a license for the given parameters. */
    public void handleRequest(PlayerConfig params) {
        if (null == params) {
            return;
        }
        // Style code 2 and launch code 6 skip the tag mapping and fall through to the shared SD
        // card check at the end. Otherwise the tag picks sourceType: for example "/castle/" gives
        // 3, "/license/" keeps 6, and an unknown tag gives 1.
        if (2 != params.styleCode()) {
            int launchCode = params.getLaunchCode();
            int sourceType = 6;
            if (6 != launchCode) {
                String sourceTag = params.sourceTag;
                // A null sourceTag on this path throws NullPointerException instead of being
                // mapped.
                Objects.requireNonNull(sourceTag);
                switch (sourceTag) {
                    case "/start/":
                        sourceType = 4;
                        break;
                    case "/activity/quit/":
                        sourceType = 7;
                        break;
                    case "/heartbeat/":
                        sourceType = 2;
                        break;
                    case "/castle/":
                        sourceType = 3;
                        break;
                    case "/config/":
                        sourceType = 5;
                        break;
                    case "/license/":
                        break;
                    default:
                        sourceType = 1;
                        break;
                }

                // Ordinal 2 goes through the SD card warning and then prepares the download. Ordinal 5
                // retakes the license. Any other ordinal just returns.
                int ordinal = ContentTypes.ordinal(sourceType);
                if (ordinal != 2) {
                    if (ordinal == 5) {
                        uiHelper.showLicenseAcquiringDialog();
                        Context context = getContext();
                        List<Intent> pendingIntents = RetakeLicenseService.pendingIntents;
                        // DownloadState.prepare is called before every service start, the same as
                        // in startPrepareDownload.
                        DownloadState.prepare();
                        Intent intent = new Intent(context, RetakeLicenseService.class);
                        intent.putExtra("extra_app_parameters", params);
                        // The service is started directly only when RetakeLicenseService is not
                        // running and its queue is empty. Otherwise the intent waits in
                        // pendingIntents.
                        if (!SmartForegroundService.isServiceRunning(RetakeLicenseService.class)
                                && pendingIntents.size() <= 0) {
                            // From Android O, an app in the background must use
                            // startForegroundService, and the started service must then promptly
                            // call startForeground.
                            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                                context.startForegroundService(intent);
                            } else {
                                context.startService(intent);
                            }
                        } else {
                            // Queue the request; the first queued one schedules the delayed start.
                            pendingIntents.add(intent);
                            if (1 == pendingIntents.size()) {
                                // Only the first queued intent posts SyncToAppServer, delayed by
                                // 1000 ms. Later intents rely on that one post.
                                RetakeLicenseService.handler.postDelayed(new SyncToAppServer(context), 1000L);
                            }
                        }
                    }
                } else if (isSdCardWarningRequired()) {
                    uiHelper.showModifyDateDialog();
                    // The request is held until the SD card warning is answered (action 112) or
                    // request code 2000 returns.
                    pendingRequest = params;
                } else {
                    startPrepareDownload(params);
                }
                return;
            }
        }
        // Style code 2 or launch code 6 skips the tag mapping and always takes the SD card warning
        // path.
        if (isSdCardWarningRequired()) {
            uiHelper.showModifyDateDialog();
            pendingRequest = params;
            return;
        }
        startPrepareDownload(params);
    }

    /**
     * Replaces the helper's current dialog with a loading dialog, then starts
     * PrepareDownloadService with the request under extra_app_parameters. The helper's context,
     * manager and target fragment are all read from uiHelper, which onAttach set.
     */
    public final void startPrepareDownload(PlayerConfig params) {
        DialogFactory helper = this.uiHelper;
        Context helperContext = helper.context;
        OfflineDialogFragment current = helper.dialog;
        FragmentManager fragmentManager = helper.fragmentManager;
        Fragment target = helper.targetFragment;
        OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
        builder.message = helperContext.getString(R.string.offline_message_preparing_to_download);
        builder.loading = true;
        builder.targetFragment = target;
        // helper.dialog is set to the dialog that show returns, so later uiHelper calls work on
        // the loading dialog.
        helper.dialog = builder.show(fragmentManager);

        Context context = getContext();
        DownloadState.prepare();
        Intent intent = new Intent(context, PrepareDownloadService.class);
        intent.putExtra("extra_app_parameters", params);
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            PlayerConfig params = pendingRequest;
            // Cleared before replaying so a repeated result cannot run the same request twice.
            // handleRequest repeats the SD card check, and returns at once if the held request is
            // null.
            pendingRequest = null;
            handleRequest(params);
        }
    }

    @Override
    public void onDialogPositive(DialogFragment dialog) {
        // id is a library id for most actions, but an index into itemIds for action 102. A null
        // checked counts as false.
        int id = ((OfflineDialogFragment) dialog).id;
        int action = ((OfflineDialogFragment) dialog).callbackId;
        boolean checked = ((OfflineDialogFragment) dialog).checked != null && ((OfflineDialogFragment) dialog).checked.booleanValue();
        // Action 101 opens the dialog id directly as a library id.
        if (101 == action) {
            openItem(id);
        } else if (102 == action) {
            DownloadState.overwriteChoice = 0;
            // For 102 the choice is always reset to 0 first. The item is opened only when id is a
            // valid index.
            if (-1 != id && id < itemIds.length) {
                openItem(itemIds[id]);
            }
        } else if (106 == action) {
            if (null != listener) {
                listener.onRetakeLicense();
            }
        } else if (103 == action) {
            // The positive answer to 103 clears the row's cause, starts preparation again for that
            // row, and refreshes the list. An id of -1 does nothing.
            if (-1 != id) {
                database.execSQL("update library set cause=0 where _id=?;",
                        new String[]{String.valueOf(id)});
                PrepareDownloadService.startPrepare(getContext(), id);
                notifyListenerUpdate();
            }
        } else if (112 == action) {
            if (checked) {
                String path = OfflineContentUtils.getOfflineDirectory(getContext(), 1)
                        + "/.E4A3DD1C-5744-431C-A67E-33D5B17A6637";
                Date date = new Date();
                OfflineUtils.setFileLastModified(path, date);
            }

            // After action 112 the held request starts without another SD card check. The marker's
            // time is updated only when the box was checked. With no request held (the fragment
            // was made again, or the request was already taken) nothing is started.
            PlayerConfig params = pendingRequest;
            pendingRequest = null;
            if (null != params) {
                startPrepareDownload(params);
            }
        } else if (113 == action) {
            // FLAG_ACTIVITY_NEW_TASK starts the system date settings in a new task.
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (110 == action || 111 == action) {
            // Actions 110 and 111 are handled the same way: the item is discarded and the listener
            // is told.
            LibraryFiles.discardItem(getContext(), id);
            if (null != listener) {
                listener.onContentDeleted();
            }
        }
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        int id = ((OfflineDialogFragment) dialog).id;
        int action = ((OfflineDialogFragment) dialog).callbackId;
        boolean checked = ((OfflineDialogFragment) dialog).checked != null && ((OfflineDialogFragment) dialog).checked.booleanValue();

        if (102 == action) {
            if (-1 != id && id < itemIds.length) {
                // For action 102 the dialog id is an index into itemIds, not a library id, and -1
                // means no selection. An invalid index resets overwriteChoice to 0.
                DownloadState.overwriteTargetId = itemIds[id];
                DownloadState.overwriteChoice = 2;
            } else {
                DownloadState.overwriteChoice = 0;
            }
        } else if (103 == action) {
            if (-1 != id) {
                // Cancelling 103 gives the row a fresh random UUID as its path, sets status 4,
                // copies create_date into downloaded_date, and removes the id from preparingIds
                // before the list refreshes.
                database.execSQL("update library set path=?, status=4, downloaded_date=create_date where _id=?;",
                        new String[]{UUID.randomUUID().toString(), String.valueOf(id)});
                DownloadState.preparingIds.remove(Integer.valueOf(id));
                notifyListenerUpdate();
            }
        } else if (112 == action) {
            // Cancelling 112 touches the marker only when the box was checked. It neither starts
            // nor clears pendingRequest, which stays held until request code 2000 or a new
            // request.
            if (checked) {
                String path = OfflineContentUtils.getOfflineDirectory(getContext(), 1)
                        + "/.E4A3DD1C-5744-431C-A67E-33D5B17A6637";
                Date date = new Date();
                OfflineUtils.setFileLastModified(path, date);
            }
        }
    }

    @Override
    public void onStateChanged(boolean enabled) {
    }

    @Override
    public void onProgress(int id) {
        // Restarts the license loader for the item that reported progress, so onLoadFinished may
        // start its playback.
        restartLoader(id);
    }

    @Override
    public void onPageShown() {
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        // Turned back on only as far as the swiping setting allows.
        if (getActivity() instanceof jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity) {
            boolean swiping = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(getString(R.string.pref_key_offline_enable_swiping), true);
            ((jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity) getActivity()).pagerController.pager
                    .setSwipeEnabled(enabled && swiping);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later callbacks still run after this, but they skip listener notifications.
        listener = null;
    }

    public void notifyListenerUpdate() {
        if (null != listener) {
            listener.onListChanged();
        }
    }

    /**
     * The listener is told first, then every bitmap in the shared LRU cache is evicted.
     * DeleteContentService is started only when removeMovingContent is true.
     */
    public final void clearCaches(boolean removeMovingContent) {
        if (null != listener) {
            listener.onCacheCleared();
        }
        Objects.requireNonNull(BitmapCache.getInstance(getContext()));
        LruCache<String, Bitmap> cache = BitmapCache.cache;
        if (null != cache) {
            cache.evictAll();
        }
        if (removeMovingContent) {
            DeleteContentService.startIfEnabled(getContext());
        }
    }

    /**
     * Only a call with exactly one argument passes an id. For example, restartLoader(5) loads with
     * arg_id 5, while restartLoader() or restartLoader(5, 6) loads with -1.
     */
    public final void restartLoader(int... args) {
        int id = -1;
        Bundle bundle = new Bundle();
        if (1 == args.length) {
            id = args[0];
        }
        bundle.putInt("arg_id", id);
        LoaderManager.getInstance(this).restartLoader(1, bundle, loaderCallbacks);
    }

    /**
     * Returns quietly when detached, when the date check fails, when the library row is missing,
     * or when the document cannot be loaded. Otherwise it plays the item, starts license
     * acquisition, opens a browse link, or shows a dialog.
     */
    public void openItem(int id) {
        if (null == getContext()) {
            return;
        }

        if (!isDateValid()) {
            return;
        }

        Cursor cursor = database.rawQuery("select universal_name, revision, path, status, location from library where _id=?",
                new String[]{String.valueOf(id)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        String name = cursor.getString(0);
        String revision = cursor.getString(1);
        String path = cursor.getString(2);
        int status = cursor.getInt(3);
        int location = cursor.getInt(4);
        cursor.close();

        // The stored path is relative to the offline directory of the row's location. For example,
        // location 1 and path "abc" give "<directory for 1>/abc".
        path = OfflineContentUtils.getOfflineDirectory(getContext(), location) + "/" + path;

        ParcelDocument document = new ParcelDocument();
        if (!document.load(path)) {
            return;
        }

        String mediaPath = OfflineUtils.canonicalPath(path + "/" + document.getMediaUrl());
        // Type 2 goes straight to playback with no license check. Type 1 goes through the license
        // rules below, and any other type shows a toast and stops.
        int type = OfflineUtils.resolveMediaType(getContext(), mediaPath, document.getMediaType());
        if (2 == type) {
            String[] formats = OfflineUtils.DATE_FORMATS;
        } else {
            if (1 != type) {
                Toast.makeText(getContext(), getString(R.string.offline_error_media_type_is_not_supported), Toast.LENGTH_LONG).show();
                return;
            }

            String url = document.getLicenseRetakeUrl();
            // remaining is compared with 0, Long.MIN_VALUE, and -9223372036854775807L, which is
            // Long.MIN_VALUE + 1. Any other value ends in playback.
            long remaining = OfflineLicenseUtils.getRemainingPlaybackTime(getContext(), name, revision);
            // Status 0 stops here. For status 3 and above, 0 or MIN_VALUE + 1 leads to the browse
            // link or a dialog, and MIN_VALUE leads to prepareItem. For lower statuses, any of the
            // three values leads to prepareItem.
            if (0 == status) {
                return;
            } else if (3 <= status) {
                if ((0 == remaining) || (-9223372036854775807L == remaining)) {
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getContext().getPackageName() + ":browse:" + url));
                        startActivity(intent);
                        return;
                    }

                    // With no retake URL, 0 shows the expired dialog and MIN_VALUE + 1 shows the
                    // unavailable dialog.
                    if (0 == remaining) {
                        uiHelper.showLicenseExpiredDialog(id);
                    } else {
                        uiHelper.showLicenseUnavailableDialog(id);
                    }
                    return;
                } else if (Long.MIN_VALUE == remaining) {
                    prepareItem(id);
                    return;
                }
            } else if ((0 == remaining) || (Long.MIN_VALUE == remaining) || (-9223372036854775807L == remaining)) {
                prepareItem(id);
                return;
            }
        }

        OfflineContentUtils.startPlayback(getContext(), id);
    }

    /**
     * The checks run in order: network type 1 shows the network error, then mobile data that is
     * not allowed and a type other than 3 shows the mobile network dialog, then the date check.
     * Only after all three pass are the loader for this id and the acquiring dialog started.
     */
    public void prepareItem(int id) {
        if (null == getContext()) {
            return;
        }
        int type = OfflineUtils.getNetworkType(getContext());
        if (1 == type) {
            uiHelper.showNetworkErrorDialog();
            return;
        } else if (!DownloadUtils.isMobileNetworkAllowed(getContext()) && (3 != type)) {
            uiHelper.showMobileNetworkDialog();
            return;
        }
        if (!isDateValid()) {
            return;
        }

        restartLoader(id);
        uiHelper.showLicenseAcquiringDialog();
    }

    /**
     * Shows the date setting dialog and returns false whenever OfflineUtils reports that the
     * device date and time need setting.
     */
    public boolean isDateValid() {
        if (OfflineUtils.isDateTimeSettingRequired(getContext())) {
            uiHelper.showDateSettingDialog();
            return false;
        }
        return true;
    }
}
