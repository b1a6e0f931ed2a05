/*
 * Runs the cleanup in DeleteContentRunnable as a foreground service by filling in the
 * SmartForegroundService hooks: a notification id, the channel id, name and importance, the
 * notification itself, and an app-foreground check that asks ActivityLifecycleCallbacksImp whether
 * any activity is active. startIfEnabled is the static entry point. It refuses to start before
 * DownloadState is initialized or while another instance is running, and it picks the start call
 * by API level.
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

import app.offline.DownloadState;

public class DeleteContentService extends SmartForegroundService
{
    @Override
    public int getNotificationId()
    {
        return -5;
    }

    @Override
    public int getChannelImportance()
    {
        // IMPORTANCE_LOW exists only from API 24, so older releases get 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_LOW : 0;
    }

    @Override
    public Notification createNotification()
    {
        // The builder uses the same string resource as getChannelId, so the notification is posted
        // to the channel this service names.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(),
                this.getString(R.string.offline_channel_id_foreground_delete_unnecessary_content_service));
        builder.setContentTitle(this.getString(R.string.offline_message_foreground_delete_unnecessary_content_service_title));
        builder.setContentText(this.getString(R.string.offline_message_foreground_delete_unnecessary_content_service_text));
        builder.setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimaryDark));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_image));
        builder.setSmallIcon(R.drawable.notification_image);

        return builder.build();
    }

    @Override
    public String getChannelId()
    {
        return this.getString(R.string.offline_channel_id_foreground_delete_unnecessary_content_service);
    }

    @Override
    public String getChannelName()
    {
        return this.getString(R.string.offline_channel_name_foreground_delete_unnecessary_content_service);
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // The cleanup runs directly inside onHandleIntent with the application context, so it
        // finishes before this method returns.
        new DeleteContentRunnable(this.getApplicationContext()).run();
    }

    @Override
    public boolean isAppForeground()
    {
        return ActivityLifecycleCallbacksImp.isAnyActivityActive();
    }

    /**
     * Returns false when DownloadState.initialized is false or an instance is already running, and true
     * once a start has been requested.
     */
    public static boolean startIfEnabled(Context context)
    {
        if (!DownloadState.initialized)
        {
            return false;
        }

        if (SmartForegroundService.isServiceRunning(DeleteContentService.class))
        {
            return false;
        }

        Intent intent = new Intent(context, DeleteContentService.class);
        // From API 26 a service started from the background needs startForegroundService, and the
        // started service must then call startForeground promptly; older releases use
        // startService.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }

        return true;
    }
}
