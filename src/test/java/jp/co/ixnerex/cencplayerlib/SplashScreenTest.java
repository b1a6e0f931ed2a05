/*
 * Checks that SplashScreen passes its launch link on: after setup it has started an activity with
 * an explicit component and the same data URI, and it is finishing itself.
 */
package jp.co.ixnerex.cencplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void forwardsItsLaunchIntentAndFinishes() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("com.gigaadvance.mrdp:browse:http://127.0.0.1/"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        // The test only checks that a component is set, not which activity it names.
        assertNotNull(next.getComponent());
        assertEquals(launch.getData(), next.getData());
        assertTrue(splash.isFinishing());
    }
}
