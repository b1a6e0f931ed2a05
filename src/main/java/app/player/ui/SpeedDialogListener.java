/*
 * Opens a single-choice dialog listing the rate control's speed labels, with the row equal to the
 * current speed preselected. The chosen row goes to a DialogClickListener that receives the same
 * speeds array, so labels and speeds must line up.
 */
package app.player.ui;

import android.app.AlertDialog;
import android.view.View;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;

public final class SpeedDialogListener implements View.OnClickListener {
    public final PlayerFragment.RateControl rateControl;
    public final ArrayList speedLabels;
    public final Float[] speeds;

    @Override
    public final void onClick(View it) {
        (new AlertDialog.Builder(this.rateControl.getOwner().getActivity())).setTitle(R.string.playback_speed_dialog_title).setSingleChoiceItems((CharSequence[]) this.speedLabels.toArray(new String[0]), this.rateControl.findSpeedIndex(this.speeds, this.rateControl.speed), new DialogClickListener(this.rateControl, this.speeds)).show();
    }

    public SpeedDialogListener(PlayerFragment.RateControl rateControl, ArrayList speedLabels, Float[] speeds) {
        this.rateControl = rateControl;
        this.speedLabels = speedLabels;
        this.speeds = speeds;
    }
}
