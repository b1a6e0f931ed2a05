/*
 * Runs one of eight delayed jobs on Android, chosen by an integer id that each constructor
 * overload sets together with the object the job acts on. run switches on that id and casts target
 * back to the matching type. Most branches repost a fresh or cached instance through a Handler, so
 * one post becomes a polling chain that stops only on its own condition. The foreground-service
 * branch instead loops and sleeps on the thread that runs it. The player branch sets up playback
 * reporting, builds the player and loads the pending media. The branches read shared static flags
 * and maps from DownloadState and LicenseLoader, and write fields of the target objects.
 */
package app.offline.support;

import android.app.Service;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.config.ConfigInitTask;
import app.identity.legacy.LegacyInstallationId;
import app.identity.legacy.LegacyUserAgentBuilder;
import app.offline.DownloadState;
import app.offline.LicenseLoader;
import app.offline.OfflineUtils;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineDialogFragment;
import app.offline.OfflineLibraryFragment;
import app.player.DrmInitInfo;
import app.player.PlayerCallback;
import app.player.PlayerManager;
import app.player.PlayerSettings;
import app.player.ui.PlayerEventListener;
import app.player.ui.PlayerFragment;
import util.IsoFormatUtils;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Objects;

import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.DeleteContentService;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;
import jp.co.ixnerex.cencplayerlib.player.core.PlaybackReporter;
import jp.co.ixnerex.cencplayerlib.player.logger.SenderController;

import org.json.JSONException;

public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run. Only the constructors set it, and each one pairs it with the type
     * that branch casts target to.
     */
    public final int taskId;
    /**
     * Kept as Object and cast in run. A target of the wrong type for its id would fail with
     * ClassCastException, but each constructor takes only the matching type.
     */
    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        int taskId = this.taskId;
        // The task ids run from 13 to 20.
        if (taskId >= 13) {
            // Ids 17 to 20 are tested before 13 to 16. An id above 20 matches no branch and does
            // nothing.
            if (taskId == 17) {
                SmartForegroundService service = (SmartForegroundService) this.target;
                // Fails at once with NullPointerException if the service was null, before the loop
                // starts.
                Objects.requireNonNull(service);
                // The body runs at least once and then polls every 100 ms while the service class
                // is still reported running. While an activity of the app is shown, it leaves the
                // foreground state but keeps looping, so it goes foreground again once none is.
                // stopSelf is reached only after the loop ends.
                do {
                    // The sleep comes before the first check, so even the first decision happens
                    // about 100 ms after run starts. Because the loop repeats until the service
                    // class stops running, it holds whichever thread runs it for that whole time.
                    OfflineUtils.sleepQuietly(100L);
                    if (service.isAppForeground()) {
                        // The flag is read and cleared under the shared static lock, so the flag
                        // and the foreground state change together for any other code that takes
                        // the same lock.
                        synchronized (SmartForegroundService.notificationLock) {
                            if (service.foregroundStarted) {
                                service.foregroundStarted = false;
                                // Both branches remove the notification: STOP_FOREGROUND_REMOVE on
                                // the int overload and true on the boolean overload.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                                } else {
                                    service.stopForeground(true);
                                }
                            }
                        }
                        continue;
                    } else {
                        service.startForegroundIfNeeded();
                        continue;
                    }
                } while (SmartForegroundService.isServiceRunning(service.getClass()));
                // Reached once isServiceRunning reports false for this service class.
                service.stopSelf();
            } else if (taskId == 18) {
                OfflineLibraryFragment libraryFragment = (OfflineLibraryFragment) this.target;
                // The list is reloaded before the next post, so the first reload happens as soon
                // as this task runs. The chain has no stop condition of its own.
                libraryFragment.reloadList();
                Handler handler = libraryFragment.handler;
                if (libraryFragment.refreshTask == null) {
                    // The instance is created once and cached on the fragment, so every 10 s post
                    // reuses the same Runnable object.
                    libraryFragment.refreshTask = new DeferredTask(libraryFragment);
                }
                handler.postDelayed(libraryFragment.refreshTask, 10000L);
            } else if (taskId == 19) {
                OfflineDialogFragment dialogFragment = (OfflineDialogFragment) this.target;
                // A null completionRate ends this 100 ms polling chain. A non-null value keeps it
                // rescheduling even while moveProgressMap has no entry for the id yet.
                if (dialogFragment.completionRate != null) {
                    if (DownloadState.moveProgressMap.get(dialogFragment.id) != null) {
                        Double completionRate = DownloadState.moveProgressMap.get(dialogFragment.id);
                        // Rechecks both values, because completionRate and the map entry were read
                        // separately from the first check.
                        if (!(completionRate == null || dialogFragment.completionRate == null)) {
                            double v = completionRate.doubleValue();
                            // Worked example: a map value of 42.87 gives progress 42 and also
                            // becomes the stored completionRate.
                            int intValue = (int) v;
                            dialogFragment.completionRate = Integer.valueOf(intValue);
                            dialogFragment.progressBar.setProgress(intValue);
                            // String.valueOf gives BigDecimal the short decimal text rather than
                            // the exact binary value of the double. With scale 1 and
                            // RoundingMode.DOWN, 42.87 becomes "42.8", so the message reads "42.8%
                            // " followed by the dialog message.
                            String percent = new BigDecimal(String.valueOf(v)).setScale(1, RoundingMode.DOWN).toPlainString();
                            dialogFragment.messageView.setText(OfflineUtils.toHtml(percent + "%" + " " + dialogFragment.message));
                        }
                    }
                    // A new Handler with no arguments binds to the Looper of the current thread,
                    // so this chain needs a Looper thread. Each pass posts a new task instead of
                    // reusing one.
                    new Handler().postDelayed(new DeferredTask(dialogFragment), 100L);
                }
            } else if (taskId == 20) {
                PlayerFragment playerFragment = (PlayerFragment) this.target;
                PlayerConfig appParams = playerFragment.appParams;
                PlaybackReporter playbackReporter = playerFragment.playbackReporter;
                // restored becomes true only when appParams exists and the reporter had no
                // settings yet, in which case the heartbeat config is copied in. When appParams is
                // null, the fragment's restored value from earlier is left as it was.
                boolean restored = false;
                if (appParams != null) {
                    PlayerConfig.HeartbeatConfig heartbeatConfig = appParams.heartbeatConfig;
                    if (playbackReporter.settings == null) {
                        playbackReporter.settings = heartbeatConfig;
                        restored = true;
                    }
                    playerFragment.restored = restored;
                }
                // Set to the inverse of restored, so it is false right after settings were filled
                // in above.
                playerFragment.playbackReporter.clearPendingOnSettings = !playerFragment.restored;
                if (playerFragment.playbackReporter.logger == null) {
                    try {
                        // Runs only while no logger exists. A JSONException is printed and run
                        // goes on, which may leave logger null and skip the block below.
                        playbackReporter.applySettings();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SenderController senderController = playerFragment.playbackReporter.logger;
                if (senderController != null) {
                    // The database is opened for a single "StartService" row before the sender
                    // starts. The finally block closes it even if writeLog or startSender throws.
                    SQLiteDatabase db = SenderController.LogDatabase.openDatabase(senderController.context);
                    try {
                        senderController.logWriter.writeLog(db, "StartService", "");
                        senderController.startSender(false);
                    } finally {
                        db.close();
                    }
                }
                // Cleared after use, so the next run of this branch starts from false unless
                // appParams sets it again.
                playerFragment.restored = false;
                try {
                    // The default agent is always kept in userAgent. Only httpUserAgent is
                    // replaced when the keep_old_user_agent resource is false.
                    String defaultUserAgent = Util.getUserAgent(playerFragment.getActivity(), playerFragment.getContext().getPackageName());
                    String httpUserAgent = defaultUserAgent;
                    if (!playerFragment.getContext().getResources().getBoolean(R.bool.keep_old_user_agent)) {
                        String userIdentifier = LegacyInstallationId.create(playerFragment.getActivity().getApplication()).getOrCreateId();
                        LegacyUserAgentBuilder legacyUserAgentBuilder = new LegacyUserAgentBuilder(playerFragment.getActivity().getApplication(), userIdentifier);
                        HashMap<String, String> custom = new HashMap<>();
                        // The platform value is "AndroidTV" on a television device and "Android"
                        // otherwise, and it is passed as a custom field to the legacy user-agent
                        // builder.
                        custom.put("platform", IsoFormatUtils.isTelevision(playerFragment.getContext()) ? "AndroidTV" : "Android");
                        httpUserAgent = legacyUserAgentBuilder.buildUserAgent(null, null, custom);
                    }
                    PlayerSettings mPlayerSettings = new PlayerSettings(playerFragment.getActivity());
                    mPlayerSettings.userAgent = defaultUserAgent;
                    mPlayerSettings.httpUserAgent = httpUserAgent;
                    if (playerFragment.movie != null) {
                        mPlayerSettings.movie = playerFragment.movie;
                        // Out-of-range values leave the PlayerSettings defaults in place. For
                        // example, a maxInitialBitrate of 500 is ignored and 2000000 is applied.
                        // The two duration checks accept 1000 to 60000, so 15000 sets the buffer
                        // value and 500 does not.
                        if (playerFragment.movie.maxInitialBitrate >= 1000 && playerFragment.movie.maxInitialBitrate <= 1000000000) {
                            mPlayerSettings.initialBitrate = playerFragment.movie.maxInitialBitrate;
                        }
                        if (playerFragment.movie.maxDurationForQualityDecrease >= 1000 && playerFragment.movie.maxDurationForQualityDecrease <= 60000) {
                            mPlayerSettings.maxBufferMs = playerFragment.movie.maxDurationForQualityDecrease;
                        }
                        if (playerFragment.movie.minDurationForQualityIncrease >= 1000 && playerFragment.movie.minDurationForQualityIncrease <= 60000) {
                            mPlayerSettings.minBufferMs = playerFragment.movie.minDurationForQualityIncrease;
                        }
                    }
                    mPlayerSettings.tunnelingEnabled = playerFragment.getResources().getBoolean(R.bool.USE_TUNNELED_VIDEO_PLAYBACK);
                    mPlayerSettings.playWhenReady = playerFragment.playWhenReady;
                    mPlayerSettings.listener = new PlayerEventListener(playerFragment);
                    PlayerManager playerManager = new PlayerManager(mPlayerSettings);
                    // Any exception in this try block is only printed, and the callback, media
                    // loading and speed steps below still run.
                    playerManager.initPlayer();
                    playerFragment.playerManager = playerManager;
                    playerFragment.playerView.setPlayer(playerManager.player);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PlayerCallback playerCallback = playerFragment.callback;
                if (playerCallback != null) {
                    // Called after player setup and before any media source is set.
                    playerCallback.onPrepared();
                }
                if (playerFragment.movie != null) {
                    PlayerManager playerManager = playerFragment.playerManager;
                    long position = playerFragment.position;
                    // An empty resolvedUrl skips building the media source, so no media is set and
                    // prepare is not called here.
                    if (!TextUtils.isEmpty(playerManager.getMrdpDataSource().resolvedUrl)) {
                        // A saved position of -1 means no seek. Any other value is passed to
                        // seekTo.
                        boolean seekTo = position != -1L;
                        DrmInitInfo mrdpDataSource = playerManager.getMrdpDataSource();
                        MediaItem.Builder builder = new MediaItem.Builder().setUri(mrdpDataSource.resolvedUrl);
                        // Any drmUuid other than UUID_NIL adds the license URL and sets the
                        // Widevine scheme, whatever that uuid is. A stored keySetId lets the
                        // player use an offline license obtained earlier.
                        if (!mrdpDataSource.drmUuid.equals(C.UUID_NIL)) {
                            builder.setDrmLicenseUri(mrdpDataSource.licenseUrl).setDrmUuid(C.WIDEVINE_UUID);
                            byte[] keySetId = mrdpDataSource.keySetId;
                            if (keySetId != null) {
                                builder.setDrmKeySetId(keySetId);
                            }
                        }
                        // 0 builds DASH, 1 SmoothStreaming, 2 HLS and 4 progressive. Any other
                        // value throws IllegalStateException, which is outside the try block and
                        // so propagates out of run. DASH and SmoothStreaming use separate data
                        // source factories for chunks and manifest. Every type gets a DRM provider
                        // built on the HTTP data source factory.
                        int dataType = mrdpDataSource.dataType;
                        BaseMediaSource mediaSource;
                        if (dataType == 0) {
                            DataSource.Factory factory = playerManager.buildDataSourceFactory();
                            DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(factory);
                            DataSource.Factory manifestFactory = playerManager.buildDataSourceFactory();
                            mediaSource = new DashMediaSource.Factory(chunkSourceFactory, manifestFactory)
                                    .setDrmSessionManagerProvider(drmProvider(playerManager.buildHttpDataSourceFactory())).createMediaSource(builder.build());
                        } else if (dataType == 1) {
                            DataSource.Factory factory = playerManager.buildDataSourceFactory();
                            DefaultSsChunkSource.Factory chunkSourceFactory = new DefaultSsChunkSource.Factory(factory);
                            DataSource.Factory manifestFactory = playerManager.buildDataSourceFactory();
                            mediaSource = new SsMediaSource.Factory(chunkSourceFactory, manifestFactory)
                                    .setDrmSessionManagerProvider(drmProvider(playerManager.buildHttpDataSourceFactory())).createMediaSource(builder.build());
                        } else if (dataType == 2) {
                            DataSource.Factory factory = playerManager.buildDataSourceFactory();
                            mediaSource = new HlsMediaSource.Factory(factory).setDrmSessionManagerProvider(drmProvider(playerManager.buildHttpDataSourceFactory()))
                                    .createMediaSource(builder.build());
                        } else if (dataType == 4) {
                            DataSource.Factory factory = playerManager.buildDataSourceFactory();
                            mediaSource = new ProgressiveMediaSource.Factory(factory)
                                    .setDrmSessionManagerProvider(drmProvider(playerManager.buildHttpDataSourceFactory())).createMediaSource(builder.build());
                        } else {
                            throw new IllegalStateException("Unsupported type: 16843169");
                        }
                        playerManager.player.setMediaSource(mediaSource);
                        // Seeking before prepare makes the player start loading from that
                        // position.
                        if (seekTo) {
                            playerManager.player.seekTo(position);
                        }
                        playerManager.player.prepare();
                    }
                }
                PlayerFragment.RateControl rateControl = playerFragment.rateControl;
                // Reapplies the stored speed to the newly built player.
                rateControl.setSpeed(rateControl.speed);
                // Clearing the pending movie and position means a later run of this branch with no
                // new movie skips media loading.
                playerFragment.movie = null;
                playerFragment.position = C.TIME_UNSET;
                playerFragment.needsRestore = false;
                if (playerFragment.webApi != null) {
                    // The web APIs start only after the player has been set up and media prepared.
                    playerFragment.webApi.startAPIs();
                }
            } else if (taskId == 13) {
                DetailActivity detailActivity = (DetailActivity) this.target;
                Objects.requireNonNull(detailActivity);
                // The views are updated only while the item has no movingMap entry and the
                // loader is not initialized. The 10 s reposting continues either way.
                if (DownloadState.movingMap.get(detailActivity.itemId) == null && !LicenseLoader.initialized) {
                    detailActivity.updateDetailViews();
                }
                Handler handler = detailActivity.handler;
                if (detailActivity.refreshTask == null) {
                    // Created once and cached on the activity, like the library fragment's refresh
                    // task.
                    detailActivity.refreshTask = new DeferredTask(detailActivity);
                }
                handler.postDelayed(detailActivity.refreshTask, 10000L);
            } else if (taskId == 14) {
                HomeActivity homeActivity = (HomeActivity) this.target;
                Fragment fragment = homeActivity.offlineFragment;
                boolean finished = false;
                if (fragment != null) {
                    // Polling every 100 ms goes on while the fragment is null or the offline service is not
                    // ready. The first ready check starts a forced initialize once and ends the
                    // chain.
                    if (DownloadState.initialized) {
                        InitializeService.start(fragment.getContext(), InitializeService.START_MODE.ACTION_FORCE_INITIALIZE);
                        finished = true;
                    }
                    if (finished) {
                        return;
                    }
                }
                // Reached whenever the fragment is null or the service is not yet initialized.
                // Each retry posts a new task holding the same activity.
                new Handler().postDelayed(new DeferredTask(homeActivity), 100L);
            } else if (taskId == 15) {
                Context context = (Context) this.target;
                // Retries every second until startIfEnabled returns true. Each retry holds the
                // same context.
                if (!DeleteContentService.startIfEnabled(context)) {
                    new Handler().postDelayed(new DeferredTask(context), 1000L);
                }
            } else if (taskId == 16) {
                OfflineLicenseUtils.LicenseCallback licenseCallback = (OfflineLicenseUtils.LicenseCallback) this.target;
                ((ConfigInitTask) licenseCallback).execute();
            }
        }
    }

    /**
     * ExoPlayer 2.19.1 takes the DRM licence HTTP factory through a DrmSessionManagerProvider; the
     * media source factories no longer have setDrmHttpDataSourceFactory.
     */
    private static DefaultDrmSessionManagerProvider drmProvider(DataSource.Factory drmHttpDataSourceFactory) {
        // Each call builds a new provider, so every media source gets its own instance carrying
        // the given HTTP factory.
        DefaultDrmSessionManagerProvider provider = new DefaultDrmSessionManagerProvider();
        provider.setDrmHttpDataSourceFactory(drmHttpDataSourceFactory);
        return provider;
    }

    /**
     * Overload choice happens at compile time from the declared type of the argument. An activity
     * passed through a variable typed Context gets id 15, not 13 or 14.
     */
    public DeferredTask(Context context) {
        this.taskId = 15;
        this.target = context;
    }

    public DeferredTask(DetailActivity detailActivity) {
        this.taskId = 13;
        this.target = detailActivity;
    }

    public DeferredTask(HomeActivity homeActivity) {
        this.taskId = 14;
        this.target = homeActivity;
    }

    public DeferredTask(SmartForegroundService service) {
        this.taskId = 17;
        this.target = service;
    }

    /**
     * run later casts this target to ConfigInitTask, so a callback of any other type fails with
     * ClassCastException there.
     */
    public DeferredTask(OfflineLicenseUtils.LicenseCallback licenseCallback) {
        this.taskId = 16;
        this.target = licenseCallback;
    }

    public DeferredTask(OfflineLibraryFragment libraryFragment) {
        this.taskId = 18;
        this.target = libraryFragment;
    }

    public DeferredTask(OfflineDialogFragment dialogFragment) {
        this.taskId = 19;
        this.target = dialogFragment;
    }

    public DeferredTask(PlayerFragment playerFragment) {
        this.taskId = 20;
        this.target = playerFragment;
    }
}
