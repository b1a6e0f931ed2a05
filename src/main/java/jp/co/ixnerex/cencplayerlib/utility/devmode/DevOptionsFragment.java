/*
 * Builds a developer settings screen whose values live in a shared-preferences file named by
 * PreferenceHelper. onCreate points the preference manager at that file before inflating the XML,
 * so the inflated entries read and write there. onViewCreated then loads each entry's current
 * value through PreferenceHelper with resource defaults, mirrors text values into summaries, and
 * wires two actions: resetting a next-notice time kept in a separate store, and running a forced
 * re-provisioning task on a worker thread. onResume re-reads the developer-options flag each time
 * the screen returns.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.gigaadvance.mrdp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import storage.PreferenceStore;
import devoptions.BackgroundTasks;
import devoptions.PreferenceHelper;

@Keep
public class DevOptionsFragment extends PreferenceFragmentCompat {

    /**
     * Suffix appended to the package name to name the store holding the next-notice time: package
     * com.example.app gives com.example.app.UPDATE_SUPPORT_PREF.
     */
    private static String APP_UPDATE_PREF_FILE_NAME = ".UPDATE_SUPPORT_PREF";

    /**
     * Left empty: onCreate inflates the screen itself after super.onCreate, once the preferences
     * file name is set.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // no operation.
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String name = PreferenceHelper.getPreferencesName(getContext());
        PreferenceManager manager = getPreferenceManager();
        // Set before addPreferencesFromResource so the inflated entries load their initial values
        // from this file rather than the default one.
        manager.setSharedPreferencesName(name);
        addPreferencesFromResource(R.xml.dev_preferences);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        final SwitchPreference devOptionsPreference = findPreference(getString(R.string.pref_key_use_dev_options));
        if(devOptionsPreference != null) {
            // The initial state comes from PreferenceHelper.isDevOptionsEnabled; returning true
            // from the listener lets the framework store the toggled value as well.
            boolean isChecked = PreferenceHelper.isDevOptionsEnabled(getContext());
            devOptionsPreference.setChecked(isChecked);
            devOptionsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    devOptionsPreference.setChecked((Boolean) newValue);
                    return true;
                }
            });
        }

        final SwitchPreference overwriteLatestPreference = findPreference(getString(R.string.pref_key_overwrite_latest_version));
        if(overwriteLatestPreference != null) {
            // Read through PreferenceHelper, with the bool resource as the fallback when the key
            // has no stored value yet.
            boolean isChecked = PreferenceHelper.getBoolean(getContext(), getString(R.string.pref_key_overwrite_latest_version), this.getResources().getBoolean(R.bool.pref_def_overwrite_latest_version));
            overwriteLatestPreference.setChecked(isChecked);
        }

        final EditTextPreference dummyLatestPreference = findPreference(getString(R.string.pref_key_dummy_latest_version));
        if(dummyLatestPreference != null) {
            // Text and summary start from the stored value or the string-resource default; the
            // listener keeps the summary equal to each accepted entry. The minimum and revoked
            // version entries below follow the same pattern.
            String text = PreferenceHelper.getString(getContext(), getString(R.string.pref_key_dummy_latest_version), this.getString(R.string.pref_def_dummy_latest_version));
            dummyLatestPreference.setText(text);
            dummyLatestPreference.setSummary(text);
            dummyLatestPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    dummyLatestPreference.setSummary((CharSequence)newValue);
                    return true;
                }
            });
        }

        final SwitchPreference overwriteRemoteConfigPreference = findPreference(getString(R.string.pref_key_overwrite_remote_config));
        if(overwriteRemoteConfigPreference != null) {
            boolean isChecked = PreferenceHelper.getBoolean(getContext(), getString(R.string.pref_key_overwrite_remote_config), this.getResources().getBoolean(R.bool.pref_def_overwrite_remote_config));
            overwriteRemoteConfigPreference.setChecked(isChecked);
        }

        final EditTextPreference dummyMinimumPreference = findPreference(getString(R.string.pref_key_dummy_minimum_version));
        if(dummyMinimumPreference != null) {
            String text = PreferenceHelper.getString(getContext(), getString(R.string.pref_key_dummy_minimum_version), this.getString(R.string.pref_def_dummy_minimum_version));
            dummyMinimumPreference.setText(text);
            dummyMinimumPreference.setSummary(text);
            dummyMinimumPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    dummyMinimumPreference.setSummary((CharSequence)newValue);
                    return true;
                }
            });
        }

        final EditTextPreference dummyRevokedPreference = findPreference(getString(R.string.pref_key_dummy_revoked_versions));
        if(dummyRevokedPreference != null) {
            String text = PreferenceHelper.getString(getContext(), getString(R.string.pref_key_dummy_revoked_versions), this.getString(R.string.pref_def_dummy_revoked_versions));
            dummyRevokedPreference.setText(text);
            dummyRevokedPreference.setSummary(text);
            dummyRevokedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    dummyRevokedPreference.setSummary((CharSequence)newValue);
                    return true;
                }
            });
        }

        final EditTextPreference nextNoticePreference = findPreference(getString(R.string.pref_key_next_update_notice));
        if(nextNoticePreference != null) {
            // Built exactly as in getNextNoticeDate; both must match or the reset would write to a
            // store the summary never reads.
            final String prefName = getContext().getPackageName() + DevOptionsFragment.APP_UPDATE_PREF_FILE_NAME;
            nextNoticePreference.setSummary(this.getNextNoticeDate());
            Preference resetPreference = findPreference(getString(R.string.pref_key_reset_next_notice_data));
            if(resetPreference != null) {
                resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // Writing 0L resets the time, so the refreshed summary shows instant 0,
                        // e.g. 1970-01-01 00:00:00 on a device set to UTC. Returning false leaves
                        // the click to the preference's default handling.
                        PreferenceStore.putValue(DevOptionsFragment.this.getContext(), prefName, "pref_key_next_notice", 0L);
                        nextNoticePreference.setSummary(DevOptionsFragment.this.getNextNoticeDate());
                        return false;
                    }
                });
            }
        }

        Preference reProvisioningPreference = findPreference(getString(R.string.pref_key_force_re_provisioning));
        if(reProvisioningPreference != null) {
            reProvisioningPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    return runOnBackgroundThread(preference);
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        SwitchPreference devOptionsPreference = findPreference(getString(R.string.pref_key_use_dev_options));
        if(devOptionsPreference != null) {
            // Re-synced on every resume so the switch matches PreferenceHelper even if the flag
            // changed while this screen was in the background.
            boolean isChecked = PreferenceHelper.isDevOptionsEnabled(getContext());
            devOptionsPreference.setChecked(isChecked);
        }
    }

    private String getNextNoticeDate() {
        String prefName = getContext().getPackageName() + DevOptionsFragment.APP_UPDATE_PREF_FILE_NAME;
        // Defaults to 0 when nothing is stored, which formats as the epoch.
        Long notice = PreferenceStore.getValue(getContext(), prefName, "pref_key_next_notice", 0L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(notice);
        // The pattern is numeric; Locale.JAPAN fixes the formatting symbols, while the time zone
        // is the device default.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        return format.format(calendar.getTime());
     }

    private static boolean executeBackgroundTask(Preference preference) {
        // Each click creates a new single-thread executor, so repeated clicks can run the task
        // concurrently on separate threads.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(BackgroundTasks.FORCE_RE_PROVISIONING);
        // The task still runs; the worker thread ends once it is done.
        service.shutdown();
        return false;
    }

    /**
     * Entry point used by the re-provisioning click listener; it returns executeBackgroundTask's
     * false without waiting for the task.
     */
    public static boolean runOnBackgroundThread(Preference preference) {
        return executeBackgroundTask(preference);
    }
}
