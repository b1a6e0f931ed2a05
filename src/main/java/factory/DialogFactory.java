package factory;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gigaadvance.mrdp.R;

import app.offline.OfflineDialogFragment;

/**
 * Shows the offline dialogs. Each show method builds an OfflineDialogFragment.Builder over the
 * current dialog, so the previous one is dismissed first, and keeps the new dialog in dialog.
 * The callback ids are the ones that onDialogPositive and onDialogCancel of the hosts test.
 */
public class DialogFactory {
  public Context context;
  public OfflineDialogFragment dialog = null;
  public FragmentManager fragmentManager;
  /**
   * Receives the dialog results; null leaves them to the host activity.
   */
  public Fragment targetFragment;

  public DialogFactory(final Context context, final FragmentManager fragmentManager, final Fragment targetFragment) {
    this.context = context;
    this.fragmentManager = fragmentManager;
    this.targetFragment = targetFragment;
  }

  /**
   * Dismisses the current dialog, if one is showing.
   */
  public void dismissDialog() {
    final OfflineDialogFragment fragment = dialog;
    if (null != fragment && fragment.getShowsDialog()) {
      try {
        fragment.dismiss();
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    dialog = null;
  }

  /**
   * Asks whether to delete; callback 109 on the positive answer.
   */
  public OfflineDialogFragment showDeleteDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 109;
    builder.icon = R.drawable.ic_action_warning;
    builder.message = context.getString(R.string.offline_dialog_delete_message);
    builder.positiveText = context.getString(R.string.offline_dialog_delete);
    builder.negativeText = context.getString(R.string.offline_dialog_cancel);
    return show(builder);
  }

  /**
   * Tells that the item is being moved and cannot be used now.
   */
  public OfflineDialogFragment showItemBusyDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.message = context.getString(R.string.offline_dialog_item_busy_message);
    builder.negativeText = context.getString(R.string.offline_dialog_close);
    return show(builder);
  }

  /**
   * Tells that the content already exists at the move destination.
   */
  public OfflineDialogFragment showDestinationExistsDialog() {
    return showErrorDialog(context.getString(R.string.offline_dialog_destination_exists_message));
  }

  /**
   * Tells that the storage has not enough free space.
   */
  public OfflineDialogFragment showInsufficientStorageDialog() {
    return showErrorDialog(context.getString(R.string.offline_message_out_of_disk_space));
  }

  /**
   * Tells that a file is over the 4 GB limit of the SD card; callback 114 on continue.
   */
  public OfflineDialogFragment showSdCardWarningDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 114;
    builder.title = context.getString(R.string.offline_dialog_sd_warning_title);
    builder.icon = R.drawable.ic_action_warning;
    builder.message = String.format(context.getString(R.string.offline_dialog_4gb_limit_move),
        context.getString(R.string.offline_dialog_sd_warning_url));
    builder.positiveText = context.getString(R.string.offline_dialog_continue);
    builder.negativeText = context.getString(R.string.offline_dialog_cancel);
    return show(builder);
  }

  /**
   * Warns before a download to the SD card; callback 112, whose checkbox stops further warnings.
   */
  public OfflineDialogFragment showModifyDateDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 112;
    builder.title = context.getString(R.string.offline_dialog_sd_warning_title);
    builder.icon = R.drawable.ic_action_warning;
    builder.message = String.format(context.getString(R.string.offline_dialog_sd_warning_message),
        context.getString(R.string.offline_dialog_sd_warning_url));
    builder.checkBoxText = context.getString(R.string.offline_dialog_do_not_show_again);
    builder.positiveText = context.getString(R.string.offline_dialog_continue);
    builder.negativeText = context.getString(R.string.offline_dialog_cancel);
    return show(builder);
  }

  /**
   * Asks whether to go on with a pending download over 2 GB on the SD card; callback 103, id is
   * the library id.
   */
  public OfflineDialogFragment showPending2gbLimit(final int id) {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 103;
    builder.id = id;
    builder.title = context.getString(R.string.offline_dialog_sd_warning_title);
    builder.icon = R.drawable.ic_action_warning;
    builder.message = String.format(context.getString(R.string.offline_dialog_2gb_limit_pending),
        context.getString(R.string.offline_dialog_sd_warning_url));
    builder.positiveText = context.getString(R.string.offline_dialog_continue);
    builder.negativeText = context.getString(R.string.offline_dialog_cancel);
    return show(builder);
  }

  /**
   * Tells that a file is over the 4 GB limit of the SD card, so the download stopped.
   */
  public OfflineDialogFragment show4gbLimitError() {
    return showErrorDialog(context.getString(R.string.offline_message_4gb_limit));
  }

  /**
   * Asks to set the date and time; callback 113 opens the date settings.
   */
  public OfflineDialogFragment showDateSettingDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 113;
    builder.icon = R.drawable.ic_action_warning;
    builder.message = context.getString(R.string.offline_dialog_date_time_setting_message);
    builder.positiveText = context.getString(R.string.offline_dialog_ok);
    builder.negativeText = context.getString(R.string.offline_dialog_cancel);
    return show(builder);
  }

  /**
   * Tells that the license has expired and offers to delete the item; callback 110.
   */
  public OfflineDialogFragment showLicenseExpiredDialog(final int id) {
    return showLicenseError(110, id, context.getString(R.string.offline_dialog_license_expired_message));
  }

  /**
   * Tells that the license cannot be used and offers to delete the item; callback 111.
   */
  public OfflineDialogFragment showLicenseUnavailableDialog(final int id) {
    return showLicenseError(111, id, context.getString(R.string.offline_dialog_license_unavailable_message));
  }

  /**
   * Tells that there is no network connection.
   */
  public OfflineDialogFragment showNetworkErrorDialog() {
    return showErrorDialog(context.getString(R.string.offline_message_no_network));
  }

  /**
   * Tells that mobile data is not allowed, so Wi-Fi is needed.
   */
  public OfflineDialogFragment showMobileNetworkDialog() {
    return showErrorDialog(context.getString(R.string.offline_message_no_wifi));
  }

  /**
   * Shows the waiting dialog while the license is acquired.
   */
  public OfflineDialogFragment showLicenseAcquiringDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.message = context.getString(R.string.offline_message_checking_license);
    builder.loading = true;
    return show(builder);
  }

  /**
   * Shows an error message with a close button.
   */
  public OfflineDialogFragment showErrorDialog(final String message) {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.title = context.getString(R.string.offline_dialog_error);
    builder.message = message;
    builder.negativeText = context.getString(R.string.offline_dialog_close);
    return show(builder);
  }

  /**
   * Shows the move progress of the item id, read from DownloadState.moveProgressMap; callback 115 on
   * cancel.
   */
  public OfflineDialogFragment showMovingDialog(final int id) {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 115;
    builder.id = id;
    builder.message = context.getString(R.string.offline_dialog_moving);
    builder.showProgress = true;
    builder.negativeText = context.getString(R.string.offline_dialog_cancel);
    return show(builder);
  }

  /**
   * Shows the waiting dialog while a move is being canceled; callback 116.
   */
  public OfflineDialogFragment showMoveCancelingDialog() {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = 116;
    builder.message = context.getString(R.string.offline_dialog_move_canceling);
    builder.loading = true;
    builder.cancelable = false;
    return show(builder);
  }

  private OfflineDialogFragment showLicenseError(final int callbackId, final int id, final String message) {
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
    builder.callbackId = callbackId;
    builder.id = id;
    builder.title = context.getString(R.string.offline_dialog_error);
    builder.message = message;
    builder.positiveText = context.getString(R.string.offline_dialog_delete);
    builder.negativeText = context.getString(R.string.offline_dialog_close);
    return show(builder);
  }

  /** Shows the dialog for the target fragment in place of the current one. */
  private OfflineDialogFragment show(final OfflineDialogFragment.Builder builder) {
    builder.targetFragment = targetFragment;
    dialog = builder.show(fragmentManager);
    return dialog;
  }
}
