package app.offline;

import android.content.DialogInterface;

/**
 * Sends a dialog button press to the dialog's callback. Kind 0 is the positive button; any other
 * kind counts as cancel.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final OfflineDialogFragment event;

  public DialogClickListener(OfflineDialogFragment event, int kind) {
    this.kind = kind;
    this.event = event;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0: {
        OfflineDialogFragment event = this.event;
        // With no callback set, the click is ignored.
        if (event.callback != null)
          event.callback.onDialogPositive(event);
        break;
      }
      default: {
        OfflineDialogFragment event = this.event;
        if (event.callback != null)
          event.callback.onDialogCancel(event);
        break;
      }
    }
  }
}
