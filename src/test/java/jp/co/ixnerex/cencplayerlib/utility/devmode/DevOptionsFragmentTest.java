/*
 * Checks that developer options set through DevOptionsFragment land in the preferences that
 * PreferenceHelper and UpdateChecker read. The test opens SettingsActivity and swaps
 * DevOptionsFragment into the settings frame. It stores a next-notice value, then drives three
 * preferences as a user would. It then reads the results back through the helpers rather than
 * through the fragment.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.gigaadvance.mrdp.R;

import app.update.UpdateChecker;
import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;
import storage.PreferenceStore;
import devoptions.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevOptionsFragmentTest {
    @Test
    public void optionsAreStoredWhereTheUpdateCheckReadsThem() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference open = new Preference(activity);
        open.setFragment(DevOptionsFragment.class.getName());
        // This is the same call a preference click makes, so the fragment is opened by the
        // activity's own navigation code.
        activity.onPreferenceStartFragment((SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.offline_settings_frame), open);
        // The fragment transaction only runs once the main looper is idled, so the lookup below
        // finds DevOptionsFragment rather than the settings fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DevOptionsFragment dev = (DevOptionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.offline_settings_frame);
        String noticeFile = activity.getPackageName() + ".UPDATE_SUPPORT_PREF";
        // The largest long is stored as the next-notice value, which gives the reset click
        // something to clear before nowIsTheTime is checked.
        PreferenceStore.putValue(activity, noticeFile, activity.getString(R.string.pref_key_next_notice_for_update), Long.MAX_VALUE);

        ((SwitchPreference) dev.findPreference(activity.getString(R.string.pref_key_overwrite_latest_version))).performClick();
        EditTextPreference latest = dev.findPreference(activity.getString(R.string.pref_key_dummy_latest_version));
        // Like the edit dialog, the text is only set when the change listener accepts the value.
        if (latest.callChangeListener("1.0.0.3")) {
            latest.setText("1.0.0.3");
        }
        dev.findPreference(activity.getString(R.string.pref_key_reset_next_notice_data)).performClick();

        assertTrue(PreferenceHelper.getBoolean(activity, activity.getString(R.string.pref_key_overwrite_latest_version), false));
        assertEquals("1.0.0.3", PreferenceHelper.getString(activity, activity.getString(R.string.pref_key_dummy_latest_version), ""));
        assertEquals("1.0.0.3", latest.getSummary());
        assertTrue(UpdateChecker.nowIsTheTime(activity));
    }
}
