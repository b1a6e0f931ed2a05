package app.offline;

/**
 * Receives download state changes, per-id progress, start and cancel events.
 */
public interface DownloadListener {
	void onStateChanged(boolean downloading);
	void onProgress(int downloadId);
	void onLifecycleStart();
	void onPageShown();
	/** Turns swiping between the home tabs on or off, as while a list is in action mode. */
	void setPagingEnabled(boolean enabled);
}
