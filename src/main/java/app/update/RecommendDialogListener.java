/*
 * Handles the three buttons of the recommendation dialog. Kind 0 opens the store, kind 1 postpones
 * the next notice by one day, and any other kind postpones it by seven days.
 */
package app.update;

import android.content.DialogInterface;

import app.update.UpdateDialogFragment.RecommendUpdateDialog;

public final class RecommendDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final RecommendUpdateDialog dialog;

	/* Dispatches the click on the recommendation dialog according to kind. */
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		switch (this.kind) {
			case 0:
				dialog.openStore(dialog.getUpdateStoreUri());
				return;
			case 1:
				RecommendUpdateDialog.postponeNotice(dialog.getContext(), 1);
				return;
			default:
				// Reached for every kind other than 0 and 1.
				RecommendUpdateDialog.postponeNotice(dialog.getContext(), 7);
				return;
		}
	}

	public RecommendDialogListener(RecommendUpdateDialog dialog, int kind) {
		this.kind = kind;
		this.dialog = dialog;
	}
}
