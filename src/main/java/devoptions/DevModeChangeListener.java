package devoptions;

import android.content.Context;

import androidx.preference.Preference;

import com.gigaadvance.mrdp.R;

/**
 * The developer-options switch of the settings screen: stores the new state in the app's own
 * preferences file, which the settings and DevOptionsFragment read.
 */
public final class DevModeChangeListener implements Preference.OnPreferenceChangeListener {
    public final Context context;

    public DevModeChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        PreferenceHelper.putBoolean(context, PreferenceHelper.getPreferences(context),
                context.getString(R.string.pref_key_use_dev_options), Boolean.TRUE.equals(newValue));
        return true;
    }
}
