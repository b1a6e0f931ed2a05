package listeners;

import app.offline.DownloadUtils;

import jp.co.ixnerex.cencplayerlib.offline.service.DownloadRunnable;

/**
 * Passes the progress of its own runnable's library to the download service, which updates the
 * notification and broadcasts it. Every registered listener hears every library, so progress of
 * other ids is left to their own listeners.
 */
public class DownloadProgressListener implements DownloadUtils.ProgressListener {

    public final DownloadRunnable runnable;

    public DownloadProgressListener(DownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onProgress(int id, long finished, long total) {
        if (id == runnable.libraryId) {
            runnable.service.updateProgress(id, finished, total);
        }
    }
}
