/*
 * Runs one of two actions chosen by the int mode given at construction: it shows the last recorded
 * download error in the owner's fragment dialog, or it posts a further task through a Handler.
 */
package app.offline;

import android.os.Handler;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;

/**
 * mode 0: 記録済みのエラーを表示する
 * mode 1: Handler経由で mode 2 のタスクを投入する
 */
public final class DialogPostTask implements Runnable {
	public final OfflineDownloadFragment.PendingAction owner;
	public final int mode;

	public DialogPostTask(OfflineDownloadFragment.PendingAction owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0:
				String errorMessage = DownloadState.getLastLog();
				DownloadState.clearLogs();
				this.owner.fragment.uiHelper.showErrorDialog(errorMessage);

				break;
			case 1:
				// A Handler built with no arguments binds to the Looper of the current thread, so
				// the posted task runs later on this same thread.
				Handler handler = new Handler();
				handler.post(new DialogPostTask(this.owner, 2));

				break;
		}
	}
}
