/*
 * Foreground service that runs the library initialization and then starts the next download. start
 * skips the service when DownloadState is already initialized and goes straight to the next
 * download; otherwise it launches the service, in the foreground from Android O on. A forced start
 * first clears the initialized flag, sets the restart and stop flags, and waits for every Runner
 * to finish. onHandleIntent runs InitializeRunnable synchronously and starts the next download
 * only if that run set initialized.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.gigaadvance.mrdp.R;

import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

import app.offline.DownloadState;
import app.offline.OfflineUtils;

public class InitializeService extends SmartForegroundService
{
	///////////////////////////////////////////////////////////////////////////
	// 定数定義
	///////////////////////////////////////////////////////////////////////////
	public enum START_MODE
	{
		ACTION_NORMAL,
		ACTION_FORCE_INITIALIZE;
	}

	///////////////////////////////////////////////////////////////////////////
	// Static method
	///////////////////////////////////////////////////////////////////////////
	public static boolean start(final Context context, final START_MODE mode)
	{
		// Returns true when the service was already running or has just been started, and false
		// when initialization was already done and the next download was started directly.
		boolean start = true;

		// 既に起動中であればそのままtrueを返す
		if (!SmartForegroundService.isServiceRunning(InitializeService.class)) {
			if (START_MODE.ACTION_FORCE_INITIALIZE.equals(mode)) {
				DownloadState.initialized = false;
				DownloadState.restartRequested = true;
				DownloadState.stopped = true;
				// Polls every 100 ms, reading runningCount under Runner.lock, and continues only
				// when no runner is active, so initialization does not overlap a running task.
				while (true) {
					synchronized (Runner.lock) {
						if (0 == Runner.runningCount) {
							break;
						}
					}
					OfflineUtils.sleepQuietly(100L);
				}
			}

			if (DownloadState.initialized) {
				start = false;

				DownloadService.startNextDownload(context.getApplicationContext());

			} else {
				final Intent intent = new Intent(context, InitializeService.class);
				// From Android O a background start has to go through startForegroundService, and
				// the service must then post its notification.
				if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}
			}
		}

		return start;
	}

	///////////////////////////////////////////////////////////////////////////
	// メソッド
	///////////////////////////////////////////////////////////////////////////
	@Override
	public Notification createNotification()
	{
		final String channelId = this.getString(R.string.offline_channel_id_foreground_initialize_service);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);

		builder.setContentTitle(this.getString(R.string.offline_message_foreground_initialize_service_title))
			.setContentText(this.getString(R.string.offline_message_foreground_initialize_service_text))
			.setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimaryDark))
			.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_image))
			.setSmallIcon(R.drawable.notification_image);

		return builder.build();
	}

	@Override
	public String getChannelId()
	{
		return this.getString(R.string.offline_channel_id_foreground_initialize_service);
	}

	@Override
	public String getChannelName()
	{
		return this.getString(R.string.offline_channel_name_foreground_initialize_service);
	}

	@Override
	public int getChannelImportance()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_LOW : 0;
	}

	@Override
	public int getNotificationId()
	{
		return -2;
	}

	@Override
	public boolean isAppForeground()
	{
		return ActivityLifecycleCallbacksImp.isAnyActivityActive();
	}

	@Override
	public void onHandleIntent(final Intent intent)
	{
		// Runs on this call's thread and must finish before the flag below is read, because
		// execute sets DownloadState.initialized only on success.
		new InitializeRunnable(this.getApplicationContext()).run();

		if (DownloadState.initialized) {
			DownloadService.startNextDownload(this.getApplicationContext());
		}
	}
}
