package jp.co.ixnerex.cencplayerlib.offline.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.p_2;
import androidx.fragment.app.s_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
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

/**
 * Settings screen; opens sub-screens named by a preference's fragment class inside the same frame.
 */
public class SettingsActivity extends g.j_2
                        implements androidx.preference.b_2.f_2 {

    /**
     * Static so the nested SettingsFragment can read it; set at the end of onCreate.
     */
    public static boolean hasSdCard;


    //region PreferenceFragmentCompat

    @Override
    public boolean h(final androidx.preference.b_2 caller,
            final Preference preference) {
        String fragmentName = preference.o;
        Bundle bundle = preference.e();
        // A preference with no fragment name opens nothing and returns false.
        if (fragmentName == null) {
            return false;
        }

        p_2 fragmentManager = z();
        ClassLoader classLoader = getClassLoader();
        // The fragment is built from its class name with the app class loader and gets the
        // preference's extras as arguments.
        Fragment fragment = fragmentManager.K().a(classLoader, fragmentName);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(caller, SettingsFragment.DEFAULT_REQUEST_CODE);

        p_2 fragmentManager2 = z();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager2);
        transaction.f(R.id.offline_settings_frame, fragment);
        if (!transaction.h) {
            throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
        }
        transaction.g = true;
        transaction.i = null;
        transaction.c();

        return true;
    }

    //endregion


    //region AppCompatActivity

    @Override // AppCompatActivity
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_settings_activity);

        p_2 fragmentManager = z();
        s_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
        transaction.f(R.id.offline_settings_frame, new SettingsFragment());
        transaction.c();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        F(toolbar);

        if (D() != null) {
            D().q(true);
            D().n(true);
        }

        final BackStackListener listener =
                new BackStackListener(fragmentManager);
        // The listener list is created on first use, then the back-stack listener is added.
        if (fragmentManager.l_3 == null) {
            fragmentManager.l_3 = new ArrayList<>();
        }
        fragmentManager.l_3.add(listener);
        hasSdCard = OfflineUtils.isStorageAvailable(this);
    }

    @Override // AppCompatActivity
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //endregion

    //region PreferenceFragmentCompat

    public static class SettingsFragment extends androidx.preference.b_2 {

        public static final int DEFAULT_REQUEST_CODE = 0;

        @Override // androidx.preference.b_2
        public void onCreatePreferences(final Bundle bundle, final String s) {
            setPreferencesFromResource(R.xml.offline_preferences, s);
            Preference preference;

            // Four cases by drawer use and SD card: both present leaves the general category
            // untouched; neither acts on the whole category; no drawer with a card acts on the
            // swipe switch; drawer without a card acts on the destination storage list.
            if (getResources().getBoolean(R.bool.USE_DRAWER) && hasSdCard) {
                // Nothing to do.
            } else {
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen()
                        .K(getString(R.string.pref_key_offline_general_settings));
                if (!getResources().getBoolean(R.bool.USE_DRAWER) && !hasSdCard) {
                    getPreferenceScreen().N(category);
                } else {
                    if (!getResources().getBoolean(R.bool.USE_DRAWER)) {
                        preference = (SwitchPreference) getPreferenceScreen()
                                .K(getString(R.string.pref_key_offline_enable_swiping));
                        category.N(preference);

                    } else if (hasSdCard) {
                        // Nothing to do.
                    } else {
                        preference = (ListPreference) getPreferenceScreen()
                                .K(getString(R.string.pref_key_offline_destination_storage));
                        category.N(preference);
                    }
                }
            }

            preference = getPreferenceScreen()
                    .K(getString(R.string.pref_key_offline_stop_download));
            // Preferences missing from the XML are skipped. The checked state comes from
            // DownloadUtils rather than the stored value.
            if (preference != null) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean stop = DownloadUtils.isStopped(getActivity());
                checkBoxPreference.J(stop);
                checkBoxPreference.f =
                        new PreferenceChangeHandler(this, 0);
            }

            preference = getPreferenceScreen()
                    .K(getString(R.string.pref_key_offline_allow_mobile_network));
            if (preference != null) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean allow = DownloadUtils.isMobileNetworkAllowed(getActivity());
                checkBoxPreference.J(allow);
                checkBoxPreference.f =
                        new CallbackDispatcher(this, checkBoxPreference);
            }

            preference = getPreferenceScreen()
                    .K(getString(R.string.pref_key_offline_use_multiple_download));
            if (preference != null) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean allow = DownloadUtils.isMultipleDownloadAllowed(getActivity());
                checkBoxPreference.J(allow);
                checkBoxPreference.f =
                        new PreferenceChangeHandler(this, 1);
            }

            //region Add app version category

            PreferenceScreen screen = getPreferenceScreen();
            // A missing package name only prints the trace; the category is then left without a
            // version item.
            try {
                final Context context = screen.b;
                PreferenceCategory category = new PreferenceCategory(context, null);
                category.F(context.getString(R.string.pref_title_app_version));
                screen.J(category);

                String versionName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                final Preference versionPreference = new Preference(context);
                versionPreference.E(versionName);
                // The click listener goes on the version row, which the dev-mode switch below
                // depends on.
                versionPreference.g = new VersionClickListener(context);
                category.J(versionPreference);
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
            final Context context = screen.b;
            Preference preference = (PreferenceCategory) screen.K(
                    context.getString(R.string.pref_key_category_dev_options)
            );
            PreferenceCategory devOptions;

            // Rechecked on every resume, so turning dev mode on or off takes effect on return
            // without rebuilding the screen.
            if (!PreferenceHelper.isDevModeEnabled(context)) {
                if (preference != null) {
                    devOptions = (PreferenceCategory) preference;
                    devOptions.K.N(devOptions);
                }

            } else if (preference == null) {
                devOptions = new PreferenceCategory(screen.b, null);
                devOptions.m = context.getString(R.string.pref_key_category_dev_options);

                // The key was set just above, so the empty-key exception does not fire here.
                if (devOptions.s && !devOptions.m()) {
                    if (TextUtils.isEmpty(devOptions.m)) {
                        throw new IllegalStateException("Preference does not have a key assigned.");
                    }
                    devOptions.s = true;
                }
                devOptions.F(context.getString(R.string.category_developer_options));
                screen.J(devOptions);

                SwitchPreference switchPreference = new SwitchPreference(context, null);
                switchPreference.F(switchPreference.b.getString(R.string.pref_title_use_dev_options));
                switchPreference.J(PreferenceHelper.isDevModeEnabled(context));
                switchPreference.f = new DevModeChangeListener(context);
                devOptions.J(switchPreference);

                Preference dev = new Preference(context);
                dev.E("Open DevOptions");
                // h() reads this class name and opens that fragment in the settings frame.
                dev.o = "jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment";
                devOptions.J(dev);
            }
            //endregion
        }
    }

    //endregion
}
