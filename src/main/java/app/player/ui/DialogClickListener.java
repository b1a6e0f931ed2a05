package app.player.ui;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.TwoStatePreference;

import download.AlertDialogHelper;
import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;

/**
 * Dialog button listener for two owners. kind fixes both the cast of target and what data holds.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 1:
                Fragment settingsFragment = (SettingsActivity.SettingsFragment) this.target;
                TwoStatePreference checkBoxPreference = (CheckBoxPreference) this.data;
                FragmentActivity activity = settingsFragment.getActivity();
                AlertDialogHelper setting = new AlertDialogHelper(activity);
                setting.allowed = true;
                // save() stores the flag, so the loop checks the network again when it changes.
                setting.save();
                checkBoxPreference.setChecked(true);
                return;
            default:
                PlayerFragment.RateControl rateControl = (PlayerFragment.RateControl) this.target;
                Float[] speeds = (Float[]) this.data;
                // which is the chosen item's position, so data must list speeds in the dialog's item
                // order. For example, item 1 of {0.5, 1.0, 1.5} gives 1.0.
                float speed = speeds[which];
                try {
                    // If findSpeedIndex throws, neither index nor speed is assigned, and both keep
                    // their old values.
                    rateControl.speedIndex = rateControl.findSpeedIndex(rateControl.speeds, speed);
                    rateControl.speed = speed;
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                // Applies the current speed and closes the dialog on every click, even when the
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

    public DialogClickListener(PlayerFragment.RateControl rateControl, Float[] speeds) {
        this.kind = 2;
        this.target = rateControl;
        this.data = speeds;
    }
}
