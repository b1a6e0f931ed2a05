/*
 * Supplies the texts, icons and notification channel for moving content to the shared progress
 * service, and turns each start intent into one MoveContentRunnable. The runnable is invoked
 * through run() on whatever thread calls handleIntent, not on a new thread of its own.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Intent;
import android.os.Bundle;

import com.gigaadvance.mrdp.R;

import androidx.core.content.ContextCompat;

/**
 * Foreground service for moving content between locations. It adds no launch or notification
 * extras, and it cancels every finished notification.
 */
public class MoveContentService extends ProgressForegroundService {
    /**
     * Hides the parent's constant of the same name, with the same value 0.
     */
    public final static int notificationId = 0;

    @Override
    public Bundle getNotificationExtras() {
        return null;
    }

    @Override
    public Bundle getLaunchExtras() {
        return null;
    }

    @Override
    public boolean shouldCancelNotification(int id) {
        return true;
    }

    @Override
    public String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_move_content_service);
    }

    @Override
    public String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_move_content_service);
    }

    @Override
    public String getProgressText() {
        return getString(R.string.offline_message_foreground_move_content_service_text_progressing);
    }

    @Override
    public String getCompletedText() {
        return getString(R.string.offline_message_foreground_move_content_service_text_completed);
    }

    @Override
    public String getReadyText() {
        return getString(R.string.offline_message_foreground_move_content_service_text_ready);
    }

    @Override
    public int getLargeIconPlaceholder() {
        // Returns a string resource id as the placeholder, which the parent passes to
        // OfflineContentUtils.decodeScaledBitmap along with the icon path.
        return R.string.offline_no_image;
    }

    @Override
    public int getLargeIconSize() {
        return getResources().getDimensionPixelSize(R.dimen.offline_notification_image_size);
    }

    @Override
    public int getSmallIconResource() {
        return R.drawable.ic_action_moving;
    }

    @Override
    public int getColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);
    }

    /**
     * Missing int extras default to 0, so an intent without extra_current_location is treated as
     * being at location 0 and is moved to location 1. A null legacy file name skips all
     * legacy-file steps.
     */
    @Override
    public void handleIntent(Intent intent) {
        final int contentId = intent.getIntExtra("extra_content_id", 0);
        final String path = intent.getStringExtra("extra_path");
        final int location = intent.getIntExtra("extra_current_location", 0);
        final long totalSize = intent.getLongExtra("extra_total_size", 0);
        final String compatOldWsdcFileName = intent.getStringExtra("extra_compat_old_wsdc_file_name");
        MoveContentRunnable r = new MoveContentRunnable(this, contentId, location, path, totalSize, compatOldWsdcFileName);
        r.run();
    }

}
