package app.offline;

import android.content.Context;

import app.offline.loader.TaskLoader;

/**
 * Keeps the most recently delivered value in result.
 */
public abstract class OfflineLoader<D> extends TaskLoader<D> {
	public boolean loaded = false;

	public D result;

	public OfflineLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		// Stored before delivery so result is already set when listeners receive it.
		result = data;
		super.deliverResult(result);
	}

	/**
	 * Delivers the kept result at once, and loads when there is none yet or a change is pending.
	 */
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if (result != null) {
			deliverResult(result);
		}
		if (stopPending || result == null) {
			stopPending = false;
			forceLoad();
		}
	}
}
