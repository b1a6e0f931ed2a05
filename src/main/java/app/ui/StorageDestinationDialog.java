/*
 * Dialog for choosing where offline content is stored. Built-in storage is listed first, and the
 * SD card entry is added only when OfflineUtils reports storage as available. The selection goes
 * to a DialogButtonListener built from this fragment.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;

import app.offline.OfflineUtils;
import app.update.DialogButtonListener;
import androidx.fragment.app.DialogFragment;

public class StorageDestinationDialog extends DialogFragment {
  public static final int TAG_NONE = 0;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final ArrayList items = new ArrayList();
    items.add(getString(R.string.offline_menu_builtin_storage_msg));
    if (OfflineUtils.isStorageAvailable(getActivity())) {
      items.add(getString(R.string.offline_menu_sd_card));
    }
    final String[] keys = (String[]) items.toArray(new String[0]);

    // Item 0 starts selected, and the back button cannot dismiss the dialog.
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.offline_dialog_select_destination_storage)
        .setCancelable(false)
        .setSingleChoiceItems(keys, 0, new DialogButtonListener(this))
        .create();
  }

}
