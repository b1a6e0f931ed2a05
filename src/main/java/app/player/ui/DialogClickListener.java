package app.player.ui;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.TwoStatePreference;

import java.util.List;

import download.AlertDialogHelper;
import app.offline.DownloadUtils;
import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;

/**
 * Dialog button listener for three owners. kind fixes both the cast of target and what data holds.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 1:
                Fragment settingsFragment = (SettingsActivity.SettingsFragment) this.target;
                TwoStatePreference checkBoxPreference = (CheckBoxPreference) this.data;
                int i2 = SettingsActivity.SettingsFragment.DEFAULT_REQUEST_CODE;
                FragmentActivity activity = settingsFragment.getActivity();
                List<DownloadUtils.ProgressListener> listeners = DownloadUtils.listeners;
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper(activity);
                alertDialogHelper.forced = true;
                // show() does not block, so the code below runs before the user answers the alert.
                alertDialogHelper.show();
                checkBoxPreference.setChecked(true);
                return;
            default:
                PlayerFragment.RateControl rateControl = (PlayerFragment.RateControl) this.target;
                Float[] rates = (Float[]) this.data;
                // i is the chosen item's position, so data must list rates in the dialog's item
                // order. For example, item 1 of {0.5, 1.0, 1.5} gives 1.0.
                float floatValue = rates[i];
                try {
                    // If indexOf throws, neither index nor rate is assigned, and both keep their
                    // old values.
                    rateControl.speedIndex = rateControl.findSpeedIndex(rateControl.speeds, floatValue);
                    rateControl.speed = floatValue;
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                // Applies the current rate and closes the dialog on every click, even when the
                // lookup threw.
                rateControl.setSpeed(rateControl.speed);
                dialogInterface.dismiss();
                return;
        }
    }

    public DialogClickListener(SettingsActivity.SettingsFragment settingsFragment, CheckBoxPreference checkBoxPreference) {
        this.kind = 1;
        this.target = settingsFragment;
        this.data = checkBoxPreference;
    }

    public DialogClickListener(PlayerFragment.RateControl rateControl, Float[] fArr) {
        this.kind = 2;
        this.target = rateControl;
        this.data = fArr;
    }
}
