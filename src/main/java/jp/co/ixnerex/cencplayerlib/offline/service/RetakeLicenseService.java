/*
 * Foreground service that runs the license retake for one PlayerConfig per handled intent.
 * SmartForegroundService supplies the start counting, notification channel and worker thread. This
 * subclass supplies the channel, the notification and the per-intent work, which builds a
 * RetakeLicenseRunnable and runs it on the calling thread. The static pendingIntents queue and
 * handler are shared with SyncToAppServer, which starts the next queued intent once this service
 * no longer counts as running.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import com.gigaadvance.mrdp.R;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

public class RetakeLicenseService extends SmartForegroundService {

    /**
     * A copy-on-write list, so reads and removals from different threads need no extra locking.
     */
    public static List<Intent> pendingIntents = new CopyOnWriteArrayList<>();
    public static final Handler handler = new Handler();

    @Override
    public String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_retake_license_service);
    }

    @Override
    public int getChannelImportance() {
        // IMPORTANCE_DEFAULT on API 24 and later, and 0 on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_DEFAULT : 0;
    }

    @Override
    public String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_retake_license_service);
    }

    @Override
    public int getNotificationId() {
        return -4;
    }

    @Override
    public Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                getString(R.string.offline_channel_id_foreground_retake_license_service));
        builder.setContentTitle(getString(R.string.offline_message_foreground_retake_license_service_title));
        builder.setContentText(getString(R.string.offline_message_foreground_retake_license_service_text));
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_image));
        builder.setSmallIcon(R.drawable.notification_image);
        return builder.build();
    }

    @Override
    public boolean isAppForeground() {
        return ActivityLifecycleCallbacksImp.isAnyActivityActive();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The intent must carry a PlayerConfig under extra_app_parameters; run is called directly,
        // so the retake blocks this thread and is counted in Runner.runningCount.
        PlayerConfig config = (PlayerConfig) intent.getSerializableExtra("extra_app_parameters");
        RetakeLicenseRunnable r = new RetakeLicenseRunnable(this, config);
        r.run();
    }
}
