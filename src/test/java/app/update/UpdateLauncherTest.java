package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gigaadvance.mrdp.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import storage.PreferenceStore;
import devoptions.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateLauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device creates the manifest's providers when the process starts; Firebase's provider initialises the app. */
    @Before
    public void createProviders() throws Exception {
        host.AppHost.createProviders(RuntimeEnvironment.getApplication());
    }

    /**
     * A null argument turns its override flag off. An empty JSON list of revoked versions keeps
     * any version from counting as revoked.
     */
    private void devOptions(String latest, String minimum) {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_overwrite_latest_version), latest != null);
        editor.putString(context.getString(R.string.pref_key_dummy_latest_version), latest);
        editor.putBoolean(context.getString(R.string.pref_key_overwrite_remote_config), minimum != null);
        editor.putString(context.getString(R.string.pref_key_dummy_minimum_version), minimum);
        editor.putString(context.getString(R.string.pref_key_dummy_revoked_versions), "[]");
        editor.commit();
    }

    /** Runs the main looper until the callback count reaches the number or 20 s pass (Play Core and Firebase answer on their own threads). */
    private static void idleUntil(AtomicInteger calls, int count) throws InterruptedException {
        // 400 rounds of 50 ms make the 20 s limit. idleFor advances the main looper's clock, while
        // sleep gives the answering threads real time.
        for (int i = 0; i < 400 && calls.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle runs anything the final answer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no dialog fragment with that tag was added.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void withoutDummiesPlayCoreFailsAndTheCallerGoesOn() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AtomicInteger calls = new AtomicInteger();
        UpdateLauncher.launchUpdateCheck(home, calls::incrementAndGet, true);
        idleUntil(calls, 1);
        assertEquals(1, calls.get());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("update_recommendation"));
    }

    @Test
    public void aDummyLatestVersionGoesThroughRemoteConfigDefaultsToTheRecommendDialog() throws Exception {
        devOptions("1.0.0.3", null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AtomicInteger calls = new AtomicInteger();
        UpdateLauncher.launchUpdateCheck(home, calls::incrementAndGet, true);
        idleUntil(calls, 1);
        assertEquals(1, calls.get());

        AlertDialog recommend = dialog(home, "update_recommendation");
        // The negative button postpones the notice.
        recommend.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long next = PreferenceStore.getValue(context, context.getPackageName() + ".UPDATE_SUPPORT_PREF",
                context.getString(R.string.pref_key_next_notice_for_update), 0L);
        // The next notice must lie 7 days (604,800,000 ms) from now, within 2 hours (7,200,000
        // ms).
        assertTrue(Math.abs(next - System.currentTimeMillis() - 7 * 86400000L) < 2 * 3600000L);
        // The stored time is in the future, so the checker says it is not yet time to notify.
        assertFalse(UpdateChecker.nowIsTheTime(context));
    }

    @Test
    public void anInstalledVersionBelowTheMinimumForcesTheUpdateAndHoldsTheCaller() throws Exception {
        devOptions("1.0.0.3", "1.0.0.2");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AtomicInteger calls = new AtomicInteger();
        UpdateLauncher.launchUpdateCheck(home, calls::incrementAndGet, false);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog force = dialog(home, "force_update");
        // While the force dialog is shown, the caller's callback has not run.
        assertEquals(0, calls.get());
        force.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        // Skips any other started activity until the ACTION_VIEW intent that opens the store.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.gigaadvance.mrdp", store.getDataString());
    }

    @Test
    public void aLatestVersionNoNewerThanTheInstalledOneIsNoUpdate() throws Exception {
        devOptions("1.0.0.1", "1.0.0.1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AtomicInteger calls = new AtomicInteger();
        UpdateLauncher.launchUpdateCheck(home, calls::incrementAndGet, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.get());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("update_recommendation"));
    }

    @Test
    public void anUpdateWithoutItsVersionWhileTheNoticeIsPostponedRecommendsNothing() {
        // Long.MAX_VALUE pushes the next notice beyond any time the check will reach.
        PreferenceStore.putValue(context, context.getPackageName() + ".UPDATE_SUPPORT_PREF",
                context.getString(R.string.pref_key_next_notice_for_update), Long.MAX_VALUE);
        AtomicInteger calls = new AtomicInteger();
        new AppUpdateMain(context, new UpdateChecker.UpdateCallback() {
            public void onRecommendUpdate() {
                calls.incrementAndGet();
            }

            public void onForceUpdate() {
            }

            public void onNoUpdate() {
            }
        }).kickCallback(UpdateChecker.CheckResult.UpdateAvailable);
        assertEquals(0, calls.get());
    }
}
