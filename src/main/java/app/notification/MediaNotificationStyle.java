package app.notification;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import app.notification.base.Broadcaster;
import app.notification.base.HelperWidget;
import app.notification.base.NotificationBuilderWrapper;

/**
 * Media付きの通知スタイルを実現します。
 */
public class MediaNotificationStyle extends Broadcaster {
	public int[] actionsInCompactView = null;
	public MediaSessionCompat.Token mediaSessionToken;

	@Override
	public void apply(HelperWidget hw) {
		Notification.Builder builder = ((NotificationBuilderWrapper) hw).builder;
		Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
		if (this.actionsInCompactView != null) {
			mediaStyle.setShowActionsInCompactView(this.actionsInCompactView);
		}
		if (this.mediaSessionToken != null) {
			MediaSession.Token token = (MediaSession.Token)this.mediaSessionToken.getToken();
			mediaStyle.setMediaSession(token);
		}
		builder.setStyle(mediaStyle);
	}

	@Override
	public RemoteViews makeContentView(HelperWidget hw) {
		return (null);
	}

	@Override
	public RemoteViews makeBigContentView(HelperWidget hw) {
		return (null);
	}
}
