package handlers;

import android.content.Context;

import androidx.preference.Preference;

import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;

/**
 * Change listener of the settings check boxes that the download engine reads from the
 * "DownloadMaster" preferences. Kind 0 is "stop download" (key "stop"), kind 1 is "multiple
 * download" (key "download.simultaneously"); writing the key wakes the running download loop.
 */
public final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final int kind;

    public PreferenceChangeHandler(SettingsActivity.SettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean value = Boolean.TRUE.equals(newValue);
        String key = (0 == kind ? "stop" : "download.simultaneously");
        preference.getContext().getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
        return true;
    }
}
