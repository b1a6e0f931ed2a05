/*
 * Robolectric tests for SettingsActivity's preference screen. The download switches must change
 * what DownloadUtils reads. Taps on the version entry must reveal a developer-options category
 * whose entries open DevOptionsFragment and switch the flag PreferenceHelper reports. The settings
 * helper fetches the fragment in offline_settings_frame, and the second test pauses and resumes
 * the activity so the screen re-checks its categories.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.gigaadvance.mrdp.R;

import app.offline.DownloadUtils;
import jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment;
import devoptions.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static SettingsActivity.SettingsFragment settings(SettingsActivity activity) {
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.offline_settings_frame);
    }

    @Test
    public void changedDownloadSettingsAreWhatTheDownloadsRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings(activity).getPreferenceScreen();
        assertFalse(DownloadUtils.isStopped(activity));

        // performClick on a two-state preference toggles and saves it, so one click flips each
        // default.
        screen.findPreference(activity.getString(R.string.pref_key_offline_stop_download)).performClick();
        screen.findPreference(activity.getString(R.string.pref_key_offline_use_multiple_download)).performClick();

        assertTrue(DownloadUtils.isStopped(activity));
        assertFalse(DownloadUtils.isMultipleDownloadAllowed(activity));
    }

    @Test
    public void sevenVersionTapsShowDeveloperOptionsWhichOpenOnTheBackStack() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        PreferenceScreen screen = settings(activity).getPreferenceScreen();
        String categoryKey = activity.getString(R.string.pref_key_category_dev_options);
        // The version entry is expected to be the first preference of the last category on the
        // screen.
        PreferenceCategory version = (PreferenceCategory) screen.getPreference(screen.getPreferenceCount() - 1);
        // Six taps stay below the unlock threshold; the seventh tap below crosses it.
        for (int i = 0; i < 6; i++) {
            version.getPreference(0).performClick();
        }
        // The pause and resume make the screen decide again whether to show the category; six taps
        // must not be enough.
        controller.pause().resume();
        assertNull(screen.findPreference(categoryKey));

        version.getPreference(0).performClick();
        controller.pause().resume();
        PreferenceCategory devOptions = screen.findPreference(categoryKey);
        assertNotNull(devOptions);

        // The category's second entry replaces the settings fragment in the same frame and adds
        // one back-stack entry.
        devOptions.getPreference(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.offline_settings_frame) instanceof DevOptionsFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ((SwitchPreference) devOptions.getPreference(0)).performClick();
        // A single click on the category's first switch is expected to leave developer options
        // off.
        assertFalse(PreferenceHelper.isDevOptionsEnabled(activity));
    }
}
