package app.scheduler;

import com.google.android.exoplayer2.scheduler.RequirementsWatcher;

/**
 * A {@link Runnable} that calls given {@link RequirementsWatcher.NetworkCallback}.
 */
public final class NetworkCallbackRunnable implements Runnable {
	public final RequirementsWatcher.NetworkCallback networkCallback;
	public final int callbackType;

	public NetworkCallbackRunnable(RequirementsWatcher.NetworkCallback networkCallback, int callbackType) {
		this.callbackType = callbackType;
		this.networkCallback = networkCallback;
	}

	@Override
	public void run() {
		switch (callbackType) {
		case 0:
			RequirementsWatcher.NetworkCallback.b(this.networkCallback);
			break;

		default:
			RequirementsWatcher.NetworkCallback.a(this.networkCallback);
			break;
		}
	}
}
