/*
 * Maps compat media settings onto the platform Notification.MediaStyle when the notification is
 * built. apply copies the compact-view action indices and the session token only when each is set.
 * Both content-view hooks return null, so no custom layouts are supplied.
 */
package app.notification;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationBuilderWithBuilderAccessor;

/**
 * Media付きの通知スタイルを実現します。
 */
public class MediaNotificationStyle extends NotificationCompat.Style {
	/**
	 * Indices of actions shown in the compact view; null leaves the platform default.
	 */
	public int[] actionsInCompactView = null;
	public MediaSessionCompat.Token mediaSessionToken;

	@Override
	public void apply(NotificationBuilderWithBuilderAccessor accessor) {
		Notification.Builder builder = accessor.getBuilder();
		Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
		if (this.actionsInCompactView != null) {
			mediaStyle.setShowActionsInCompactView(this.actionsInCompactView);
		}
		if (this.mediaSessionToken != null) {
			// getToken unwraps the compat token, and the cast expects the framework
			// MediaSession.Token.
			MediaSession.Token token = (MediaSession.Token)this.mediaSessionToken.getToken();
			mediaStyle.setMediaSession(token);
		}
		builder.setStyle(mediaStyle);
	}

	@Override
	public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor accessor) {
		return null;
	}

	@Override
	public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor accessor) {
		return null;
	}
}
