/*
 * Hosts the offline preference screens in one frame, with a toolbar whose home button closes the
 * activity. Nested preference fragments open in the same frame with back-stack entries. The static
 * hasSdCard flag is set in onCreate and read by SettingsFragment when it builds the screen.
 * SettingsFragment trims the general category according to drawer use and SD card presence, binds
 * three download checkboxes to their current values and change handlers, and appends an app
 * version entry. On each resume it also adds or removes the developer options category.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import devoptions.DevModeChangeListener;
import devoptions.PreferenceHelper;
import devoptions.VersionClickListener;

import handlers.BackStackListener;
import handlers.PreferenceChangeHandler;

import app.offline.DownloadUtils;
import app.offline.OfflineUtils;

import app.offline.support.CallbackDispatcher;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity
                        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Static so the nested static SettingsFragment can read it; it keeps the value set by the most
     * recent onCreate.
     */
    public static boolean hasSdCard;


    //region PreferenceFragmentCompat

    @Override
    public boolean onPreferenceStartFragment(final PreferenceFragmentCompat caller,
            final Preference preference) {
        // A preference without a fragment class name returns false and is left to default
        // handling.
        String fragmentName = preference.getFragment();
        Bundle bundle = preference.getExtras();
        if (fragmentName == null) {
            return false;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        ClassLoader classLoader = getClassLoader();
        // The fragment factory builds the named class; the preference extras become its arguments,
        // and the caller becomes its target with request code 0.
        Fragment fragment = fragmentManager.getFragmentFactory().instantiate(classLoader, fragmentName);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(caller, SettingsFragment.DEFAULT_REQUEST_CODE);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.offline_settings_frame, fragment);
        // The back-stack entry makes Back return to the calling screen, and BackStackListener
        // observes each such change.
        transaction.addToBackStack(null);
        transaction.commit();

        return true;
    }

    //endregion


    //region AppCompatActivity

    @Override // AppCompatActivity
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_settings_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace puts a fresh root SettingsFragment into the frame on every onCreate.
        transaction.replace(R.id.offline_settings_frame, new SettingsFragment());
        transaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        final BackStackListener listener =
                new BackStackListener(fragmentManager);
        fragmentManager.addOnBackStackChangedListener(listener);
        // commit above only schedules the transaction, so SettingsFragment builds its preferences
        // after this flag is set.
        hasSdCard = OfflineUtils.isStorageAvailable(this);
    }

    @Override // AppCompatActivity
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up closes the whole activity, even from a nested screen, instead of popping the back
        // stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //endregion

    //region PreferenceFragmentCompat

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Request code used when a nested preference fragment is given its calling fragment as
         * target.
         */
        public static final int DEFAULT_REQUEST_CODE = 0;

        @Override // PreferenceFragmentCompat
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            setPreferencesFromResource(R.xml.offline_preferences, rootKey);
            Preference preference;

            // Four cases: drawer and SD card keep everything; neither removes the general
            // category; SD card without drawer removes only swiping; drawer without SD card
            // removes only the destination storage entry.
            if (getResources().getBoolean(R.bool.USE_DRAWER) && hasSdCard) {
                // Nothing to do.
            } else {
                PreferenceCategory category = getPreferenceScreen()
                        .findPreference(getString(R.string.pref_key_offline_general_settings));
                if (!getResources().getBoolean(R.bool.USE_DRAWER) && !hasSdCard) {
                    getPreferenceScreen().removePreference(category);
                } else {
                    if (!getResources().getBoolean(R.bool.USE_DRAWER)) {
                        preference = getPreferenceScreen()
                                .findPreference(getString(R.string.pref_key_offline_enable_swiping));
                        category.removePreference(preference);

                    } else if (hasSdCard) {
                        // Nothing to do.
                    } else {
                        preference = getPreferenceScreen()
                                .findPreference(getString(R.string.pref_key_offline_destination_storage));
                        category.removePreference(preference);
                    }
                }
            }

            // Each checkbox is wired only when found. Its checked state comes from DownloadUtils
            // whenever the screen is built. The stop and multiple download boxes share
            // PreferenceChangeHandler, told apart by 0 and 1, while the mobile network box gets a
            // CallbackDispatcher holding the box itself.
            preference = getPreferenceScreen()
                    .findPreference(getString(R.string.pref_key_offline_stop_download));
            if (preference != null) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean stop = DownloadUtils.isStopped(getActivity());
                checkBoxPreference.setChecked(stop);
                checkBoxPreference.setOnPreferenceChangeListener(
                        new PreferenceChangeHandler(this, 0));
            }

            preference = getPreferenceScreen()
                    .findPreference(getString(R.string.pref_key_offline_allow_mobile_network));
            if (preference != null) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean allow = DownloadUtils.isMobileNetworkAllowed(getActivity());
                checkBoxPreference.setChecked(allow);
                checkBoxPreference.setOnPreferenceChangeListener(
                        new CallbackDispatcher(this, checkBoxPreference));
            }

            preference = getPreferenceScreen()
                    .findPreference(getString(R.string.pref_key_offline_use_multiple_download));
            if (preference != null) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean allow = DownloadUtils.isMultipleDownloadAllowed(getActivity());
                checkBoxPreference.setChecked(allow);
                checkBoxPreference.setOnPreferenceChangeListener(
                        new PreferenceChangeHandler(this, 1));
            }

            //region Add app version category

            PreferenceScreen screen = getPreferenceScreen();
            try {
                final Context context = screen.getContext();
                PreferenceCategory category = new PreferenceCategory(context, null);
                category.setTitle(context.getString(R.string.pref_title_app_version));
                // The category is added before the version lookup, so if the package info lookup
                // throws, an empty version category stays on the screen.
                screen.addPreference(category);

                String versionName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                final Preference versionPreference = new Preference(context);
                versionPreference.setSummary(versionName);
                versionPreference.setOnPreferenceClickListener(new VersionClickListener(context));
                category.addPreference(versionPreference);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            //endregion
        }

        @Override // PreferenceFragmentCompat
        public void onResume() {
            super.onResume();

            //region Add/Remove category if required

            PreferenceScreen screen = getPreferenceScreen();
            final Context context = screen.getContext();
            Preference preference = screen.findPreference(
                    context.getString(R.string.pref_key_category_dev_options)
            );
            PreferenceCategory devOptions;

            // Disabled and present: the category is removed from its parent. Enabled and absent:
            // it is built with its key, so the next resume finds it and does not add a second
            // copy. Enabled and present: nothing changes.
            if (!PreferenceHelper.isDevOptionsEnabled(context)) {
                if (preference != null) {
                    devOptions = (PreferenceCategory) preference;
                    devOptions.getParent().removePreference(devOptions);
                }

            } else if (preference == null) {
                devOptions = new PreferenceCategory(screen.getContext(), null);
                devOptions.setKey(context.getString(R.string.pref_key_category_dev_options));

                devOptions.setTitle(context.getString(R.string.category_developer_options));
                screen.addPreference(devOptions);

                SwitchPreference switchPreference = new SwitchPreference(context, null);
                switchPreference.setTitle(switchPreference.getContext().getString(R.string.pref_title_use_dev_options));
                // At this point developer options are enabled, so the switch always starts
                // checked.
                switchPreference.setChecked(PreferenceHelper.isDevOptionsEnabled(context));
                switchPreference.setOnPreferenceChangeListener(new DevModeChangeListener(context));
                devOptions.addPreference(switchPreference);

                Preference dev = new Preference(context);
                dev.setSummary("Open DevOptions");
                // onPreferenceStartFragment() reads this class name and opens that fragment in the settings frame.
                dev.setFragment("jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment");
                devOptions.addPreference(dev);
            }
            //endregion
        }
    }

    //endregion
}
