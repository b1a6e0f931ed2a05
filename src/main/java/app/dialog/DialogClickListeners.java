/*
 * Holds one shared button listener that cancels whichever dialog it is attached to, so any dialog
 * can reuse it.
 */
package app.dialog;

import android.content.DialogInterface;

/**
 * Shared dialog button listeners.
 */
public final class DialogClickListeners {
    /**
     * Cancels the dialog.
     */
    public static final DialogInterface.OnClickListener CANCEL = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancelling, unlike dismissing, also runs the dialog's cancel listener.
            dialog.cancel();
        }
    };

    private DialogClickListeners() {
    }
}
