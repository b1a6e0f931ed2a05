package app.dispatch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.ExoPlayerImpl;
import com.google.android.exoplayer2.ExoPlayerImplInternal;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.mediacodec.AsynchronousMediaCodecCallback;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.ads.ServerSideInsertedAdsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistTracker;
import com.google.android.exoplayer2.util.NetworkTypeObserver;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.EventBus;
import com.google.firebase.components.LazySet;
import com.google.firebase.components.OptionalProvider;
import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import notification.NotificationBuilder;
import notifier.NotificationHelper;
import prefs.PreferenceStore;
import app.ui.BaseBrowserFragment;
import drm.provisioning.ProvisioningHelper;
import drm.provisioning.ProvisioningLogNames;
import jp.co.ixnerex.cencplayerlib.offline.service.ProgressForegroundService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

/**
 * One Runnable type that carries a kind tag, a target and a payload. Each constructor fixes the
 * tag so that run() casts both objects back to the types that constructor took.
 */
public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    @Override
    public final void run() {
        // The casts are safe only while every constructor sets the kind whose case expects its
        // parameter types. A mismatch shows up only when run() throws ClassCastException.
        switch (kind) {
            case 1: ExoPlayerImpl.v((ExoPlayerImpl) target, (ExoPlayerImplInternal.PlaybackInfoUpdate) payload); break;
            case 2: ExoPlayerImplInternal.b((ExoPlayerImplInternal) target, (PlayerMessage) payload); break;
            case 3: AudioRendererEventListener.EventDispatcher.g((AudioRendererEventListener.EventDispatcher) target, (String) payload); break;
            case 4: DefaultDrmSessionManager.PreacquiredSessionReference.b((DefaultDrmSessionManager.PreacquiredSessionReference) target, (Format) payload); break;
            case 5: AsynchronousMediaCodecCallback.a((AsynchronousMediaCodecCallback) target, (Runnable) payload); break;
            case 6: DownloadHelper.c((DownloadHelper) target, (IOException) payload); break;
            case 7: DownloadHelper.f((DownloadHelper) target, (DownloadHelper.Callback) payload); break;
            case 8: DownloadService.DownloadManagerHelper.a((DownloadService.DownloadManagerHelper) target, (DownloadService) payload); break;
            case 9: ProgressiveMediaPeriod.b((ProgressiveMediaPeriod) target, (SeekMap) payload); break;
            case 10: AdsMediaSource.AdPrepareListener.b((AdsMediaSource.AdPrepareListener) target, (MediaSource.MediaPeriodId) payload); break;
            case 11: AdsMediaSource.ComponentListener.a((AdsMediaSource.ComponentListener) target, (AdPlaybackState) payload); break;
            case 12: ServerSideInsertedAdsMediaSource.a((ServerSideInsertedAdsMediaSource) target, (AdPlaybackState) payload); break;
            case 13: DefaultHlsPlaylistTracker.MediaPlaylistBundle.a((DefaultHlsPlaylistTracker.MediaPlaylistBundle) target, (Uri) payload); break;
            case 14: NetworkTypeObserver.a((NetworkTypeObserver) target, (NetworkTypeObserver.Listener) payload); break;
            case 15: VideoRendererEventListener.EventDispatcher.h((VideoRendererEventListener.EventDispatcher) target, (VideoSize) payload); break;
            case 16: VideoRendererEventListener.EventDispatcher.b((VideoRendererEventListener.EventDispatcher) target, (String) payload); break;
            case 17: VideoRendererEventListener.EventDispatcher.c((VideoRendererEventListener.EventDispatcher) target, (Exception) payload); break;
            case 18: SphericalGLSurfaceView.a((SphericalGLSurfaceView) target, (SurfaceTexture) payload); break;
            case 19: ComponentRuntime.d((OptionalProvider) target, (Provider) payload); break;
            case 20: ComponentRuntime.c((LazySet) target, (Provider) payload); break;
            case 21: EventBus.a((Map.Entry) target, (Event) payload); break;
            case 22: ((BaseBrowserFragment) target).loadUrlIfChanged((String) payload); break;
            case 23: completeProgressTask((ProgressForegroundService) target, (Intent) payload); break;
            case 24: completeSmartTask((SmartForegroundService) target, (Intent) payload); break;
            case 25: OverlayView.applyText((OverlayView) target, (String) payload); break;
            // Kind 26 and any other value land here. This branch casts target to Context, so a tag
            // matched by no case and no constructor would fail with ClassCastException.
            default: dispatchCacheSetup((Context) target, (ProvisioningHelper.Action) payload); break;
        }
    }

    // Runs the task, then turns its progress notification into a tappable, dismissable one.
    private static void completeProgressTask(ProgressForegroundService service, Intent intent) {
        // The notification is only updated after handleIntent returns. If that call throws, the
        // progress notification stays ongoing and the service stays in the foreground.
        service.handleIntent(intent);
        int notificationId = intent.getIntExtra("extra_notification_id", 0);
        // An id of 0 counts as a missing extra. It throws after the intent has already been
        // handled.
        if (notificationId == 0) {
            throw new IllegalArgumentException();
        }
        // This reads the same extra as notificationId, so both hold the same value.
        int launchNotificationId = intent.getIntExtra("extra_notification_id", 0);
        if (launchNotificationId == 0) {
            throw new IllegalArgumentException();
        }
        Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        // This is null when the package has no launcher activity.
        if (launchIntent == null) {
            throw new IllegalStateException();
        }
        launchIntent.putExtra("extra_content_id", launchNotificationId);
        Bundle extras = service.getLaunchExtras();
        if (extras != null) {
            launchIntent.putExtras(extras);
        }
        int sdk = Build.VERSION.SDK_INT;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        int flags = sdk >= 31
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the notification id, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one that has the
        // same id.
        PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), launchNotificationId,
                launchIntent, flags);
        NotificationBuilder builder = service.notificationBuilders.get(launchNotificationId);
        // Without a tracked builder no completed notification is shown, but the service still
        // leaves the foreground.
        if (builder != null) {
            builder.contentIntent = contentIntent;
            builder.setContentText(service.getCompletedText());
            builder.setProgress(0, 0, false);
            // The finished notification is dismissed by a tap and, no longer ongoing, can be
            // swiped away.
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, false);
            NotificationHelper.showNotification(service, launchNotificationId, builder.build(), false);
        }
        if (26 <= sdk) {
            // 2: detach the notification from the service
            service.stopForeground(2);
        } else {
            // false keeps the notification shown after leaving the foreground.
            service.stopForeground(false);
        }
        if (service.hasNotification(notificationId)) {
            NotificationHelper.cancelNotification(service, notificationId);
        }
        service.notificationBuilders.remove(Integer.valueOf(notificationId));
    }

    // Runs the task, then counts down the running tasks of this service class.
    private static void completeSmartTask(SmartForegroundService service, Intent intent) {
        service.onHandleIntent(intent);
        // The lock makes the read, decrement and write one step when several tasks finish at once.
        synchronized (SmartForegroundService.runningCountsLock) {
            Integer count = SmartForegroundService.runningCounts.get(service.getClass());
            // With no entry there is nothing to count down.
            if (count != null) {
                int remaining = count - 1;
                // At zero the entry is removed, so an absent key means none are running. For
                // example, a count of 3 becomes 2, and a count of 1 is removed.
                if (remaining == 0) {
                    SmartForegroundService.runningCounts.remove(service.getClass());
                } else {
                    SmartForegroundService.runningCounts.replace(service.getClass(), remaining);
                }
            }
        }
    }

    /**
     * On API 28 and up, this provisions the device only when no "offline" directory exists on any
     * usable external files directory and the stored provisioning count is 0. The action always
     * runs afterwards.
     */
    private static void dispatchCacheSetup(Context context, ProvisioningHelper.Action provisioningAction) {
        if (Build.VERSION.SDK_INT >= 28) {
            File[] downloadsDirs = context.getExternalFilesDirs(null);
            List<File> usable = new ArrayList<>();
            for (File f : downloadsDirs) {
                // getExternalFilesDirs gives null for volumes that are not available.
                if (f == null) continue;

                // Removable volumes count only when mounted, read-write or read-only.
                // Non-removable ones are always kept.
                if (Environment.isExternalStorageRemovable(f)) {
                    String state = Environment.getExternalStorageState(f);
                    if (!Objects.requireNonNull(state).equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                        continue;
                }

                usable.add(new File(f, "offline"));
            }

            boolean somethingToProvision = false;
            for (File f : usable) {
                // One existing directory is enough to skip provisioning.
                if (f.exists()) somethingToProvision = true;
            }

            // Provision once, and only while no offline content directory exists.
            {
                boolean offlineDirsExist = somethingToProvision;
                boolean provisionDevice = !offlineDirsExist
                        && PreferenceStore.get(context, ProvisioningLogNames.getPreferencesName(context),
                                context.getString(R.string.pref_key_provisioning_count), Integer.valueOf(0)).intValue() == 0;
                boolean dirty = false;
                if (provisionDevice) {
                    try {
                        ProvisioningHelper.provisionDevice();
                        dirty = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        dirty = true;
                    }
                    // The count is set to 1, not incremented.
                    if (dirty) {
                        PreferenceStore.put(context, ProvisioningLogNames.getPreferencesName(context),
                                context.getString(R.string.pref_key_provisioning_count), 1);
                    }
                }
            }
        }

        // This runs on every API level and whatever provisioning did, after it returns.
        if (provisioningAction != null) {
            provisioningAction.onComplete();
        }
    }

    public TaskDispatcher(ExoPlayerImpl target, ExoPlayerImplInternal.PlaybackInfoUpdate payload) {
        kind = 1;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(ExoPlayerImplInternal target, PlayerMessage payload) {
        kind = 2;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(AudioRendererEventListener.EventDispatcher target, String payload) {
        kind = 3;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(DefaultDrmSessionManager.PreacquiredSessionReference target, Format payload) {
        kind = 4;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(AsynchronousMediaCodecCallback target, Runnable payload) {
        kind = 5;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(DownloadHelper target, IOException payload) {
        kind = 6;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(DownloadHelper target, DownloadHelper.Callback payload) {
        kind = 7;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(DownloadService.DownloadManagerHelper target, DownloadService payload) {
        kind = 8;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(ProgressiveMediaPeriod target, SeekMap payload) {
        kind = 9;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(AdsMediaSource.AdPrepareListener target, MediaSource.MediaPeriodId payload) {
        kind = 10;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(AdsMediaSource.ComponentListener target, AdPlaybackState payload) {
        kind = 11;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(ServerSideInsertedAdsMediaSource target, AdPlaybackState payload) {
        kind = 12;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(DefaultHlsPlaylistTracker.MediaPlaylistBundle target, Uri payload) {
        kind = 13;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(NetworkTypeObserver target, NetworkTypeObserver.Listener payload) {
        kind = 14;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(VideoRendererEventListener.EventDispatcher target, VideoSize payload) {
        kind = 15;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Kinds 16 and 17 share a target type and differ only by payload type. The overload, and so
     * the kind, is picked from the payload's static type, and a bare null argument does not
     * compile.
     */
    public TaskDispatcher(VideoRendererEventListener.EventDispatcher target, Exception payload) {
        kind = 17;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(VideoRendererEventListener.EventDispatcher target, String payload) {
        kind = 16;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(SphericalGLSurfaceView target, SurfaceTexture payload) {
        kind = 18;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(OptionalProvider target, Provider payload) {
        kind = 19;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(LazySet target, Provider payload) {
        kind = 20;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(Map.Entry target, Event payload) {
        kind = 21;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(BaseBrowserFragment target, String payload) {
        kind = 22;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(ProgressForegroundService target, Intent payload) {
        kind = 23;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(SmartForegroundService target, Intent payload) {
        kind = 24;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(OverlayView target, String payload) {
        kind = 25;
        this.target = target;
        this.payload = payload;
    }

    public TaskDispatcher(Context target, ProvisioningHelper.Action payload) {
        kind = 26;
        this.target = target;
        this.payload = payload;
    }
}
