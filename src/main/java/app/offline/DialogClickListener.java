/*
 * Turns a dialog button press into a callback on the owning dialog fragment's listener: kind 0
 * reports positive, any other kind reports cancel, and nothing happens when the listener is null.
 */
package app.offline;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final OfflineDialogFragment fragment;

  public DialogClickListener(OfflineDialogFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0: {
        if (fragment.callback != null)
          fragment.callback.onDialogPositive(fragment);
        break;
      }
      default: {
        if (fragment.callback != null)
          fragment.callback.onDialogCancel(fragment);
        break;
      }
    }
  }
}
