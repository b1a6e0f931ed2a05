/*
 * Base for services that show one progress notification per task and run each task off the main
 * thread. onStartCommand builds a notification for the id in the intent, enters the foreground
 * with it, and stores its builder in notifications. It then hands the intent to a TaskDispatcher
 * on a new thread. Task code calls updateProgress or updateProgressNotification with the same id,
 * and every update reuses that stored builder. Subclasses supply texts, icons, color, channel and
 * launch extras through the abstract methods.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ConcurrentHashMap;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;

import app.offline.OfflineUtils;

import app.dispatch.TaskDispatcher;

public abstract class ProgressForegroundService extends Service {

    /**
     * MoveContentService declares its own constant with the same name and value.
     */
    public final static int notificationId = 0;
    // [Int <-> Builder] 1:1
    public ConcurrentHashMap<Integer, NotificationCompat.Builder> notifications;

    /**
     * A concurrent map is used because task threads read and replace builders while onStartCommand
     * inserts them.
     */
    public ProgressForegroundService() {
        notifications = new ConcurrentHashMap<>();
    }

    /**
     * The service is only started, never bound; binding throws.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#onBind do not use");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A nonzero notification id is required; 0 throws IllegalArgumentException before anything
        // is posted.
        final int notifyId = intent.getIntExtra("extra_notification_id", 0);
        if (0 == notifyId) {
            throw new IllegalArgumentException();
        }
        final String channelId = getChannelId();
        final String channelName = getChannelName();

        // ミニマムセット情報
        final String title = intent.hasExtra("extra_content_title")
                ? intent.getStringExtra("extra_content_title") : "";
        // A missing title or icon path falls back to an empty string, and the path is decoded
        // together with the placeholder from getLargeIconPlaceholder.
        String largeIconPath = intent.hasExtra("extra_large_icon_path")
                ? intent.getStringExtra("extra_large_icon_path") : "";

        final int iconSize = getLargeIconSize();
        final Bitmap largeIcon = OfflineContentUtils.decodeScaledBitmap(
                getApplicationContext(), iconSize, iconSize, largeIconPath, getLargeIconPlaceholder()
        );

        // The launch intent carries the notification id as extra_content_id, and the same id is
        // the PendingIntent request code. Each notification therefore keeps its own PendingIntent,
        // instead of FLAG_UPDATE_CURRENT overwriting another notification's extras.
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (null == mainIntent) {
            throw new IllegalStateException();
        }
        mainIntent.putExtra("extra_content_id", notifyId);
        Bundle extras = getLaunchExtras();
        if (null != extras) {
            mainIntent.putExtras(extras);
        }
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent launchIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, mainIntent, flag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentIntent(launchIntent);
        builder.setContentTitle(title);
        builder.setContentText(getReadyText());
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setColor(getColor());
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(getSmallIconResource());

        Context context = getApplicationContext();
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // From Android O the channel must exist before startForeground posts to it.
            OfflineUtils.createNotificationChannel(context, channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        }
        startForeground(notifyId, builder.build());
        notifications.put(notifyId, builder);

        // Each start command runs its task on a new thread. START_NOT_STICKY means the system does
        // not recreate the service after killing it unless start intents are pending.
        new Thread(new TaskDispatcher(this, intent)).start();
        return START_NOT_STICKY;
    }

    /**
     * Same as updateProgressNotification with updateFrequently set to false.
     */
    public final void updateProgress(int id, long current, long total, String message) {
        updateProgressNotification(id, current, total, message, false);
    }

    /**
     * Does nothing for an id with no stored builder. When current and total are both 0, the bar is
     * cleared; otherwise it shows OfflineUtils.percent(current, total) out of 100 with the
     * progress text. A non-null message replaces that text. For example, updateProgress(id, 96,
     * 100, null) sets the bar from percent(96, 100) with the progress text. The built notification
     * is passed to OfflineUtils.notifyThrottled along with the updateFrequently flag.
     */
    public final void updateProgressNotification(int id, long current, long total, String message, boolean updateFrequently) {
        NotificationCompat.Builder builder = notifications.get(id);
        if (null == builder) {
            return;
        }
        if ((0 == current) && (0 == total)) {
            builder.setProgress(0, 0, false);
        } else {
            builder.setProgress(100, (int) OfflineUtils.percent(current, total), false);
            builder.setContentText(getProgressText());
        }
        if (null != message) {
            builder.setContentText(message);
        }
        OfflineUtils.notifyThrottled(this, id, builder.build(), updateFrequently);
        notifications.replace(id, builder);
    }

    public abstract String getProgressText();

    public abstract Bundle getNotificationExtras();

    public abstract Bundle getLaunchExtras();

    public abstract String getCompletedText();

    public abstract String getReadyText();

    public abstract String getChannelId();

    public abstract String getChannelName();

    public abstract int getLargeIconSize();

    public abstract int getSmallIconResource();

    public abstract boolean shouldCancelNotification(int id);

    public abstract int getColor();

    public abstract int getLargeIconPlaceholder();

    /**
     * The per-intent task; MoveContentService builds and runs its runnable here.
     */
    public abstract void handleIntent(Intent intent);
}
