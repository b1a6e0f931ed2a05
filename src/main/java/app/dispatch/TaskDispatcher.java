/*
 * Packs one of five deferred actions into a Runnable: the constructor overload picks a kind code
 * and stores a target and a payload, and run() casts both back and branches on that code. Two
 * kinds finish a foreground service's work. One runs an intent, then reworks that service's
 * notification, its foreground state and its map of notification builders. The other runs an
 * intent and lowers a per-class start count under a shared lock. Two kinds hand a string to a
 * fragment or a view. The last provisions the device under stored conditions and then calls back.
 */
package app.dispatch;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.core.app.NotificationCompat;
import app.offline.OfflineUtils;
import storage.PreferenceStore;
import app.ui.BaseBrowserFragment;
import drm.provisioning.ProvisioningHelper;
import drm.provisioning.ProvisioningLogNames;
import jp.co.ixnerex.cencplayerlib.offline.service.ProgressForegroundService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

public final class TaskDispatcher implements Runnable {
    /**
     * Set only by the constructors to one of 22 to 26. It must match the cast that run() applies
     * to target and payload, or run() throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 22: ((BaseBrowserFragment) target).loadUrlIfChanged((String) payload); break;
            case 23: completeProgressTask((ProgressForegroundService) target, (Intent) payload); break;
            case 24: completeSmartTask((SmartForegroundService) target, (Intent) payload); break;
            case 25: OverlayView.applyText((OverlayView) target, (String) payload); break;
            // Only the Context constructor sets 26, so this branch covers exactly that kind.
            default: provisionThenRun((Context) target, (ProvisioningHelper.Action) payload); break;
        }
    }

    // Runs the task, then turns its progress notification into a tappable, dismissable one.
    private static void completeProgressTask(ProgressForegroundService service, Intent intent) {
        service.handleIntent(intent);
        // getIntExtra returns 0 when the extra is missing, so 0 counts as absent. The throw comes
        // after handleIntent has already run, and before any notification change.
        int notificationId = intent.getIntExtra("extra_notification_id", 0);
        if (notificationId == 0) {
            throw new IllegalArgumentException();
        }
        int launchNotificationId = intent.getIntExtra("extra_notification_id", 0);
        if (launchNotificationId == 0) {
            throw new IllegalArgumentException();
        }
        // This is null when the package has no launcher activity.
        Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (launchIntent == null) {
            throw new IllegalStateException();
        }
        launchIntent.putExtra("extra_content_id", launchNotificationId);
        // If the service supplies extras, they ride along on the launch intent.
        Bundle extras = service.getNotificationExtras();
        if (extras != null) {
            launchIntent.putExtras(extras);
        }
        int sdk = Build.VERSION.SDK_INT;
        // From Android 12 (S) a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT
        // makes an existing matching PendingIntent take this intent's extras.
        int flags = sdk >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The notification id serves as the request code. Each notification therefore keeps its
        // own PendingIntent and does not overwrite another's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), launchNotificationId,
                launchIntent, flags);
        // With no builder, the notification is left unchanged, but the foreground stop and map
        // cleanup below still run.
        NotificationCompat.Builder builder = service.notifications.get(launchNotificationId);
        if (builder != null) {
            builder.setContentIntent(contentIntent);
            builder.setContentText(service.getCompletedText());
            // Zero max and progress with determinate mode removes the progress bar.
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            OfflineUtils.notifyThrottled(service, launchNotificationId, builder.build(), false);
        }
        if (Build.VERSION_CODES.O <= sdk) {
            // 2: detach the notification from the service
            service.stopForeground(Service.STOP_FOREGROUND_DETACH);
        } else {
            // false leaves foreground state but keeps the notification shown.
            service.stopForeground(false);
        }
        // Otherwise the completed notification stays visible after the service stops.
        if (service.shouldCancelNotification(notificationId)) {
            OfflineUtils.cancelNotification(service, notificationId);
        }
        // Boxing to Integer makes this remove by key.
        service.notifications.remove(Integer.valueOf(notificationId));
        // Each start adds its notification before its task runs, so an empty map means no task of
        // this service is left: the service stops itself.
        if (service.notifications.isEmpty()) {
            service.stopSelf();
        }
    }

    // Runs the task, then counts down the running tasks of this service class.
    private static void completeSmartTask(SmartForegroundService service, Intent intent) {
        service.onHandleIntent(intent);
        // countLock guards startCounts. Reading, decrementing and removing must form one step so a
        // concurrent update of the same class's count is not lost.
        synchronized (SmartForegroundService.countLock) {
            Integer count = SmartForegroundService.startCounts.get(service.getClass());
            if (count != null) {
                // Example: a count of 2 becomes 1 and is stored back; a count of 1 becomes 0 and
                // the entry is removed, so a missing key means none are running. A null count is
                // left alone.
                int remaining = count - 1;
                if (remaining == 0) {
                    SmartForegroundService.startCounts.remove(service.getClass());
                } else {
                    SmartForegroundService.startCounts.replace(service.getClass(), remaining);
                }
            }
        }
    }

    private static void provisionThenRun(Context context, ProvisioningHelper.Action provisioningAction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // One entry per storage volume; an entry is null when its volume is unavailable.
            File[] filesDirs = context.getExternalFilesDirs(null);
            List<File> usable = new ArrayList<>();
            for (File f : filesDirs) {
                if (f == null) continue;

                // Removable volumes count only while mounted, read-write or read-only;
                // non-removable volumes always count.
                if (Environment.isExternalStorageRemovable(f)) {
                    String state = Environment.getExternalStorageState(f);
                    if (!Objects.requireNonNull(state).equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                        continue;
                }

                // Only the "offline" subdirectory of each volume is checked for existence below.
                usable.add(new File(f, "offline"));
            }

            boolean offlineDirsExist = false;
            for (File f : usable) {
                if (f.exists()) offlineDirsExist = true;
            }

            // Provision once, and only while no offline content directory exists.
            {
                // A count never stored reads as the default 0, so a fresh install qualifies if no
                // offline directory exists.
                boolean provisionDevice = !offlineDirsExist
                        && PreferenceStore.getValue(context, ProvisioningLogNames.getProvisioningLogName(context),
                                context.getString(R.string.pref_key_provisioning_count), Integer.valueOf(0)).intValue() == 0;
                boolean dirty = false;
                if (provisionDevice) {
                    try {
                        ProvisioningHelper.provisionDevice();
                        dirty = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        // A Throwable that is not an Exception, such as an Error, still records
                        // the attempt.
                        e.printStackTrace();
                        dirty = true;
                    }
                    if (dirty) {
                        // Storing 1 makes the count check above fail on later runs, so this path
                        // is not taken again.
                        PreferenceStore.putValue(context, ProvisioningLogNames.getProvisioningLogName(context),
                                context.getString(R.string.pref_key_provisioning_count), 1);
                    }
                }
            }
        }

        // The callback runs whatever the SDK level or provisioning outcome; a null action is
        // skipped.
        if (provisioningAction != null) {
            provisioningAction.afterProvisioning();
        }
    }

    /**
     * Each constructor fixes the kind code that selects the matching case in run().
     */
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
