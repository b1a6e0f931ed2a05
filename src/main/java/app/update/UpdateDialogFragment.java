/*
 * Base for update dialogs that cannot be cancelled: onCreateDialog turns off cancelling and leaves
 * building to the subclass. Both subclasses label their button from the update_store_uri string,
 * using a store label when it is empty and a website label otherwise. openStore falls back to the
 * app's market URI for an empty string. postponeNotice writes the next-notice time that
 * UpdateChecker.nowIsTheTime reads.
 */
package app.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gigaadvance.mrdp.R;

import java.util.Calendar;

import storage.PreferenceStore;
import androidx.fragment.app.DialogFragment;

public abstract class UpdateDialogFragment extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle bundle)
	{
		setCancelable(false);
		return createDialog();
	}
	public abstract Dialog createDialog();

	public void openStore(String uriStr) {
		// URI が空の場合はこのアプリのマーケット URI を開く
		if (uriStr.isEmpty()) {
			uriStr = getString(R.string.market_store_uri, getContext().getPackageName());
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uriStr));
		// startActivity throws ActivityNotFoundException if no activity can view the URI.
		startActivity(intent);
	}

	public String getUpdateStoreUri() {
		return getString(R.string.update_store_uri);
	}

	public String getUpdateButtonLabel() {
		// An empty store URI means openStore will use the market URI, so the store label is shown.
		return getString(getUpdateStoreUri().equals("") ? R.string.update_store : R.string.update_website);
	}

	public static class ForceUpdateDialog extends UpdateDialogFragment {
		public static final int dialogId = 0;

		@Override
		public Dialog createDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.force_update_title)
					.setMessage(getString(R.string.force_update_message, getString(R.string.app_name), getUpdateButtonLabel()))
					.setPositiveButton(getString(R.string.force_update_positive, getUpdateButtonLabel()), new DialogButtonListener(this));
			return builder.create();
		}
	}

	public static class RecommendUpdateDialog extends UpdateDialogFragment {
		public static final int dialogId = 0;
		
		@Override
		public Dialog createDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.recommend_update_title)
					.setMessage(getString(R.string.recommend_update_message, getString(R.string.app_name), getUpdateButtonLabel()))
					.setPositiveButton(getString(R.string.recommend_update_positive, getUpdateButtonLabel()), new RecommendDialogListener(this,0))
					.setNeutralButton(R.string.recommend_update_negative, new RecommendDialogListener(this,1))
					.setNegativeButton(R.string.recommend_update_neutral, new RecommendDialogListener(this,2));
			return builder.create();
		}

		/**
		 * update通知を表示した直後にもう一回表示されないように`次回表示時刻を指定日後にセットする
		 */
		public static void postponeNotice(Context context, int days) {
			String prefName = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
			// Counts calendar days from now in local time, e.g. days 7 sets the time one week
			// ahead; nowIsTheTime stays false until then.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days);
			Long nextTime = cal.getTimeInMillis();
			PreferenceStore.putValue(context,
					prefName,
					context.getString(R.string.pref_key_next_notice_for_update),
					nextTime);
		}
	}
}
