/*
 * Copies a CheckBox's checked state into an OfflineDialogFragment's checked field on each click,
 * so the fragment holds the box's value at click time.
 */
package app.player.ui;

import android.view.View;
import android.widget.CheckBox;

import app.offline.OfflineDialogFragment;

/**
 * data is the second constructor argument, the CheckBox whose state is read.
 */
public final class TrackClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            // The only constructor sets kind to 1, and this switch has only a default branch, so
            // every click lands here.
            default:
                OfflineDialogFragment offlineDialogFragment = (OfflineDialogFragment) this.target;
                CheckBox checkBox = (CheckBox) this.data;
                // The box is read at each click rather than cached, so checked follows it.
                offlineDialogFragment.checked = checkBox.isChecked();
                return;
        }
    }

    public TrackClickListener(OfflineDialogFragment offlineDialogFragment, CheckBox checkBox) {
        this.kind = 1;
        this.target = offlineDialogFragment;
        this.data = checkBox;
    }
}
