/*
 * Routes a dialog button click to one of three targets, chosen by the constructor. Kind 0 opens
 * the store page for a force-update dialog. Kind 1 saves the chosen storage destination and passes
 * it back to the target fragment. Any other kind finishes a HostActivity.
 */
package app.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.gigaadvance.mrdp.R;

import app.ui.StorageDestinationDialog;

import base.HostActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object target;

	/* Dispatches the click to the target according to kind. */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// kind is fixed by the constructor that was used, so each cast below matches the stored
		// target's type.
		switch (this.kind) {
			case 0:
				((UpdateDialogFragment.ForceUpdateDialog)this.target).openStore(((UpdateDialogFragment.ForceUpdateDialog)this.target).getUpdateStoreUri());
				return;
			case 1:
				((StorageDestinationDialog)this.target).dismiss();

				Context context=((StorageDestinationDialog)this.target).getActivity();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putBoolean(context.getString(R.string.pref_key_offline_initialized_destination_storage), true);
				// The clicked index is stored as text, e.g. item 1 stores "1". The initialized
				// flag marks that a choice was made, and apply writes asynchronously.
				editor.putString(context.getString(R.string.pref_key_offline_destination_storage), String.valueOf(which));
				editor.apply();

		        Intent intent = new Intent();
		        Bundle args = ((StorageDestinationDialog)this.target).getArguments();
		        if(args != null)
		        	intent.putExtras(args);					
				
				((StorageDestinationDialog)this.target).getTargetFragment().onActivityResult(((StorageDestinationDialog)this.target).getTargetRequestCode(), which, intent);
				return;
		}
		((HostActivity)this.target).finish();
	}

	public DialogButtonListener(UpdateDialogFragment.ForceUpdateDialog target) {
		this.kind = 0;
		this.target = target;
	}
	
	public DialogButtonListener(StorageDestinationDialog target) {
		this.kind = 1;
		this.target = target;
	}
	
	public DialogButtonListener(HostActivity target) {
		this.kind = 2;
		this.target = target;
	}
	
}
