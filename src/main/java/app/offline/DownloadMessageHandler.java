/*
 * Receives offline-download broadcast intents and turns each message name into UI work on the
 * owning fragment. That work is dialogs built through its DialogFactory and listener callbacks
 * that ask for a refresh or for navigation. For play confirmations it also looks up library rows
 * in the fragment's database and reads titles from parcel files on disk. Some message names first
 * empty the shared DownloadStateManager queue. Every intent that carries a message name ends with
 * the fragment notifying its listener, whichever case ran.
 */
package app.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.gigaadvance.mrdp.R;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import factory.DialogFactory;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;
import app.player.PlaybackParamsReceiver;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;

/**
 * Holds the fragment for its whole life and reads the fragment's uiHelper, listener and database
 * on each message, so those must be set before broadcasts arrive.
 */
public final class DownloadMessageHandler implements OfflineMessageReceiver.OfflineMessageListener, PlaybackParamsReceiver.Listener {
	
	public final OfflineDownloadFragment controller;

	public DownloadMessageHandler(OfflineDownloadFragment controller, int kind) {
		this.controller = controller;
	}

	@Override
	public void onMessage(Intent intent) {
		final OfflineDownloadFragment c = controller;

		// Intents without the message_broadcast extra are ignored entirely; no dialog is shown and
		// notifyListenerUpdate is not called.
		if (intent.hasExtra("message_broadcast")) {
			// 対象メッセージではキャッシュを破棄する
			if (OfflineDownloadFragment.MESSAGE_KEYS.contains(intent.getStringExtra("message_broadcast"))) {
				DownloadStateManager manager = DownloadStateManager.instance;
				// The queue is cleared while holding the singleton's monitor, so any other code
				// that synchronizes on the same manager cannot interleave with the clear.
				synchronized (manager) {
					manager.messageQueue.clear();
				}
			}

			// Stays 0 unless the play-confirmation lookup finds a row; it selects which offline
			// directory the parcel path is built under.
			int location = 0;

			switch (intent.getStringExtra("message_broadcast")) {
				case "message_error_no_network": {
					c.uiHelper.showNetworkErrorDialog();
					break;
				}
				case "message_retake_license_done": {
					DialogFactory helper = c.uiHelper;
					Context context = helper.context;
					OfflineDialogFragment previous = helper.dialog;
					androidx.fragment.app.FragmentManager host = helper.fragmentManager;
					Fragment target = helper.targetFragment;
					// The builder is seeded with the dialog currently held by the helper, and the
					// newly shown dialog replaces it in helper.dialog.
					OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(previous);
					builder.message = context.getString(R.string.offline_message_retake_license_completed);
					builder.negativeText = context.getString(R.string.offline_dialog_close);
					builder.targetFragment = target;
					helper.dialog = builder.show(host);
					OfflineDownloadFragment.OfflineDownloadListener callback = c.listener;
					if (callback != null) {
						callback.onRefreshRequested();
					}
					break;
				}
				case "message_now_downloading": {
					DialogFactory helper = c.uiHelper;
					Context context = helper.context;
					OfflineDialogFragment previous = helper.dialog;
					androidx.fragment.app.FragmentManager host = helper.fragmentManager;
					Fragment target = helper.targetFragment;
					OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(previous);
					builder.title = context.getString(R.string.offline_dialog_error);
					builder.message = context.getString(R.string.offline_message_downloading_now);
					builder.negativeText = context.getString(R.string.offline_dialog_close);
					builder.targetFragment = target;
					helper.dialog = builder.show(host);
					// 続けてダウンロード画面への遷移も行う
				}
				// Reached directly and by fall-through from message_now_downloading, so in that
				// case the error dialog is shown and then onContentDeleted runs; with no listener
				// only the final notify happens.
				case "message_to_download_page": {
					OfflineDownloadFragment.OfflineDownloadListener callback = c.listener;
					if (callback != null) {
						callback.onContentDeleted();
					}
					break;
				}
				case "message_service_initialize_error":
				case "message_system_error": {
					// Nothing is shown when no log was recorded. Otherwise the text is the
					// system-error resource, or the literal "System error" when the fragment has
					// no context, then a newline and the last log, e.g. "System error\nlast log
					// text". The logs are cleared so the same entry is not shown twice.
					if (!DownloadState.logs.isEmpty()) {
						String message = (c.getContext() == null ? "System error"
								: c.getContext().getString(R.string.offline_message_system_error)) + "\n"
								+ DownloadState.getLastLog();
						DownloadState.clearLogs();
						c.uiHelper.showErrorDialog(message);
					}
					break;
				}
				case "message_error_out_of_disk_space": {
					c.uiHelper.showInsufficientStorageDialog();
					break;
				}
				case "message_error_no_wifi": {
					c.uiHelper.showMobileNetworkDialog();
					break;
				}
				case "message_prepare_download_done": {
					// The current dialog is dismissed before navigation so it does not stay over
					// the next screen.
					c.uiHelper.dismissDialog();
					OfflineDownloadFragment.OfflineDownloadListener callback = c.listener;
					if (callback != null) {
						callback.onContentDeleted();
					}
					break;
				}
				case "message_now_moving": {
					OfflineDownloadFragment.OfflineDownloadListener callback = c.listener;
					if (callback != null) {
						callback.onRefreshRequested();
					}
					c.uiHelper.showItemBusyDialog();
					break;
				}
				case "message_pending_2gb_limit": {
					// Without the id extra no dialog is shown; the -1 default is only used when
					// the extra exists but cannot be read as an int.
					if (intent.hasExtra("param_broadcast_id")) {
						c.uiHelper.showPending2gbLimit(intent.getIntExtra("param_broadcast_id", -1));
					}
					break;
				}
				case "message_confirm_play": {
					if (intent.hasExtra("param_broadcast_id")) {
						OfflineDownloadFragment.OfflineDownloadListener callback = c.listener;
						if (callback != null) {
							callback.onRefreshRequested();
						}
						// The same id is used for the library query, the metadata fallback and
						// builder.id, so the dialog's positive action can refer back to this row.
						int id = intent.getIntExtra("param_broadcast_id", -1);
						Cursor cursor = c.database.rawQuery("select path, location from library where _id=?;",
								new String[]{String.valueOf(id)});
						String title = "";
						String path;
						// With no matching row the path is empty and location stays 0, so
						// parcelPath becomes the directory for location 0 followed by "/".
						if (cursor.moveToFirst()) {
							path = cursor.getString(0);
							location = cursor.getInt(1);
						} else {
							path = "";
						}
						cursor.close();
						String parcelPath = OfflineContentUtils.getOfflineDirectory(c.getContext(), location) + "/" + path;
						ParcelDocument document = new ParcelDocument();
						// If the parcel cannot be loaded the title stays "". If it loads, the
						// order is the license castle's localized title, then the WSD description
						// label when that is empty, then a single space when still null.
						if (document.load(parcelPath)) {
							title = document.getContentString("title");
							if (TextUtils.isEmpty(title)) {
								WsdMetadataHelper.WsdMetadata entry = WsdMetadataHelper.loadMetadata(c.getContext(), id);
								if (entry != null) {
									title = entry.getDescriptionLabel();
								}
							}
							if (title == null) {
								title = " ";
							}
						}
						DialogFactory helper = c.uiHelper;
						Context context = helper.context;
						OfflineDialogFragment previous = helper.dialog;
						androidx.fragment.app.FragmentManager host = helper.fragmentManager;
						Fragment target = helper.targetFragment;
						OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(previous);
						// callbackId 101 marks this as the play-confirmation dialog for whoever
						// handles the dialog result; 102 is used for the overwrite-or-play dialog
						// below.
						builder.callbackId = 101;
						builder.id = id;
						builder.title = title;
						builder.message = context.getString(R.string.offline_dialog_content_downloaded_message);
						builder.positiveText = context.getString(R.string.offline_dialog_play);
						builder.negativeText = context.getString(R.string.offline_dialog_close);
						builder.targetFragment = target;
						helper.dialog = builder.show(host);
					}
					break;
				}
				case "message_service_initialized": {
					// A fresh service start invalidates the fragment's caches; true is passed
					// through to clearCaches unchanged.
					c.clearCaches(true);
					break;
				}
				case "message_error_4gb_limit": {
					c.uiHelper.show4gbLimitError();
					break;
				}
				case "message_confirm_overwrite_or_play": {
					if (intent.hasExtra("param_broadcast_ids")) {
						OfflineDownloadFragment.OfflineDownloadListener callback = c.listener;
						if (callback != null) {
							callback.onRefreshRequested();
						}
						String title = intent.getStringExtra("param_broadcast_title");
						int[] ids = intent.getIntArrayExtra("param_broadcast_ids");
						int length = ids.length;
						String[] paths = new String[length];
						// paths[i] always comes from ids[i], so a choice index in the list maps
						// straight back to the same index in ids; an id with no row gets "" at its
						// slot.
						for (int i = 0; i < ids.length; i++) {
							Cursor cursor = c.database.rawQuery("select path from library where _id=?",
									new String[]{String.valueOf(ids[i])});
							String path = cursor.moveToFirst() ? cursor.getString(0) : "";
							cursor.close();
							paths[i] = path;
						}
						// The ids are kept on the fragment because the dialog only receives the
						// path strings, not the ids.
						c.itemIds = ids;
						DialogFactory helper = c.uiHelper;
						Context context = helper.context;
						OfflineDialogFragment previous = helper.dialog;
						androidx.fragment.app.FragmentManager host = helper.fragmentManager;
						Fragment target = helper.targetFragment;
						OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(previous);
						builder.callbackId = 102;
						builder.title = title;
						builder.positiveText = context.getString(R.string.offline_dialog_play);
						builder.negativeText = context.getString(R.string.offline_dialog_overwrite);
						// One id gives a plain overwrite message with builder.id 0. Any other
						// count, including an empty array, shows a single-choice list, e.g. ids
						// {7, 9} lists the two paths in that order.
						if (1 == length) {
							builder.id = 0;
							builder.message = context.getString(R.string.offline_dialog_content_downloaded_overwrite_message);
						} else {
							builder.message = context.getString(R.string.offline_dialog_content_downloaded_overwrite_select_folder_message);
							builder.singleChoiceItems = paths;
						}
						builder.targetFragment = target;
						helper.dialog = builder.show(host);
					}
					break;
				}
				default:
					break;
			}

			// Runs after every message name, including ones matched by default, so listeners are
			// told of an update even when nothing else happened.
			c.notifyListenerUpdate();
		}
	}

}
