/*
 * Runs a download preparation step as a foreground service with a fixed notification. Callers
 * start it either with a content id through startPrepare or with an intent carrying app
 * parameters. onHandleIntent picks the matching PrepareDownloadRunnable constructor and runs it in
 * place. The channel, importance, notification id and foreground check are supplied to the
 * SmartForegroundService base through overrides.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.gigaadvance.mrdp.R;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

public class PrepareDownloadService extends SmartForegroundService {
    public final static int notificationId = 0;

    @Override
    public String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_prepare_download_service);
    }

    @Override
    public String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_prepare_download_service);
    }

    @Override
    public int getChannelImportance() {
        // Below Android N this returns 0 rather than an importance constant.
        return (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) ? NotificationManager.IMPORTANCE_LOW : 0;
    }

    @Override
    public int getNotificationId() {
        // Fixed notification id -3 for this service.
        return -3;
    }

    /**
     * The app counts as in the foreground when at least one activity is active, as tracked by
     * ActivityLifecycleCallbacksImp.
     */
    @Override
    public boolean isAppForeground() {
        return ActivityLifecycleCallbacksImp.isAnyActivityActive();
    }

    @Override
    public Notification createNotification() {
        // Uses the same channel id string as getChannelId.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(),
                getString(R.string.offline_channel_id_foreground_prepare_download_service)
        );
        builder.setContentTitle(getString(R.string.offline_message_foreground_prepare_download_service_title));
        builder.setContentText(getString(R.string.offline_message_foreground_prepare_download_service_text));
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        // The large and small icons come from the same drawable; the large one is decoded on each
        // call.
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_image));
        builder.setSmallIcon(R.drawable.notification_image);
        return builder.build();
    }

    /**
     * From Android O, a background start must use startForegroundService, and the service must
     * then call startForeground promptly. This intent carries only a content id, which selects the
     * second branch of onHandleIntent.
     */
    public static void startPrepare(Context context, int contentId) {
        Intent intent = new Intent(context, PrepareDownloadService.class);
        intent.putExtra("extra_content_id", contentId);
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Exactly one of the two extras must be present; an intent with both or with neither does
        // nothing.
        if (intent.hasExtra("extra_app_parameters") && (false == intent.hasExtra("extra_content_id"))) {
            PlayerConfig config = (PlayerConfig) intent.getSerializableExtra("extra_app_parameters");
            PrepareDownloadRunnable r = new PrepareDownloadRunnable(this, config);
            r.run();
        } else if ((false == intent.hasExtra("extra_app_parameters")) && intent.hasExtra("extra_content_id")) {
            final int contentId = intent.getIntExtra("extra_content_id", 0);
            PrepareDownloadRunnable r = new PrepareDownloadRunnable(this, contentId);
            r.run();
        }
    }
}
