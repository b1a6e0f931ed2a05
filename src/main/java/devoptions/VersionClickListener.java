package devoptions;

import android.content.Context;

import androidx.preference.Preference;

import com.gigaadvance.mrdp.R;

/**
 * Click listener of the app version row: after TAP_COUNT taps the developer options are switched
 * on; the settings screen shows their category from its next resume.
 */
public final class VersionClickListener implements Preference.OnPreferenceClickListener {
    public static final int TAP_COUNT = 7;

    public final Context context;
    public int taps = 0;

    public VersionClickListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (TAP_COUNT == ++taps) {
            PreferenceHelper.putBoolean(context, PreferenceHelper.getPreferences(context),
                    context.getString(R.string.pref_key_use_dev_options), true);
        }
        return true;
    }
}
