package app.offline;

/**
 * Receives download state changes, per-id progress, start and cancel events.
 */
public interface DownloadListener {
	void onStateChanged(boolean downloading);
	void onProgress(int downloadId);
	void onStart();
	void onCancel2();
}
