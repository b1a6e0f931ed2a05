/*
 * Tests the clock check that runs when the system time changes. A local Python HTTPS server is
 * started with a chosen clock offset and ACTION_TIME_CHANGED is broadcast. The test then waits for
 * the check to write its result to the default preferences before asking OfflineUtils whether date
 * settings are required. A wrong clock must also make HomeActivity's offline fragment refuse
 * playback and show a dialog that opens the system date settings. Any server started is stopped
 * after its test.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

import app.offline.OfflineUtils;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trustworthy host is the web stand-in over TLS (127.0.0.1:8443, trusted through the trust store that the build gives the JVM). */
@RunWith(RobolectricTestRunner.class)
public class OfflineDateTimeCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Process server;

    /**
     * Starts the script on ports 18088 and 8443, then tries to connect to 8443 up to 100 times,
     * 100 ms apart, so about 10 s at most. If the port never opens the method still returns, and
     * the check then finds no server.
     */
    private void startServer(int clockOffsetSeconds) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("python3", new File("stubs/web/server.py").getAbsolutePath(), "18088", "8443");
        // The offset is given in seconds, so 3600 sets the server's clock one hour away from the
        // device's.
        builder.environment().put("WEB_CLOCK_OFFSET", String.valueOf(clockOffsetSeconds));
        server = builder.inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8443)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to exit frees the ports before the next test starts its own
            // server.
            server.waitFor();
        }
    }

    /** Sends the time change as the system does and waits for the check to write its answer. */
    private boolean timeChanged() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_offline_require_date_and_time_settings);
        // The key is removed first so that its reappearance signals that the check has finished.
        prefs.edit().remove(key).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Up to 200 rounds of 50 ms simulated time and 50 ms real time, about 10 s of wall clock,
        // stopping as soon as the key is written.
        for (int i = 0; i < 200 && !prefs.contains(key); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return OfflineUtils.isDateTimeSettingRequired(context);
    }

    @Test
    public void aTrueClockPassesAndPlaybackGoesOn() throws Exception {
        startServer(0);
        assertFalse(timeChanged());
    }

    @Test
    public void aClockAnHourOffMakesPlaybackAskForTheDateSettings() throws Exception {
        startServer(3600);
        assertTrue(timeChanged());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        // Given the stored result, the fragment rejects the date; the dialog it shows is looked up
        // by tag once the looper has idled.
        assertFalse(home.offlineFragment.isDateValid());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("OfflineDialogFragment")).getDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Skips any other activities started earlier until the date-settings intent appears, or
        // until the queue is empty and next is null.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !Settings.ACTION_DATE_SETTINGS.equals(next.getAction()));
        assertEquals(Settings.ACTION_DATE_SETTINGS, next.getAction());
    }

    @Test
    public void noDateHeaderOrNoServerCountsAsAWrongClock() throws Exception {
        // No server is started here, so the check gets no Date header and must still record a
        // wrong clock.
        assertTrue(timeChanged());
    }
}
