package app.offline;

import android.content.Context;

import app.offline.loader.TaskLoader;

/**
 * Keeps the most recently delivered value in result.
 */
public abstract class OfflineLoader<D> extends TaskLoader<D> {
	public boolean loaded = false;

	public D result;

	public OfflineLoader(Context cntx) {
		super(cntx);
	}

	@Override
	public void deliverResult(D put) {
		// Stored before delivery so result is already set when listeners receive it.
		result = put;
		super.deliverResult(result);
	}
}
