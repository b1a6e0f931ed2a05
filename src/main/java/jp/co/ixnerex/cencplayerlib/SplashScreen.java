/*
 * Forwards the intent it was launched with, extras and data included, to the home activity class
 * named in resources, choosing the leanback one on television devices. It then finishes so it does
 * not stay in the back stack.
 */
package jp.co.ixnerex.cencplayerlib;

import android.content.Intent;
import android.os.Bundle;

import com.gigaadvance.mrdp.R;

import base.HostActivity;

import util.IsoFormatUtils;

public class SplashScreen extends HostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        try {
            Class homeActivityClass;
            if (IsoFormatUtils.isTelevision(this)) {
                homeActivityClass = Class.forName(getString(R.string.leanback_home_activity));
            } else {
                homeActivityClass = Class.forName(getString(R.string.home_activity));
            }
            launchIntent.setClass(this, homeActivityClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // If the named class cannot be loaded, the intent falls back to a fixed home activity
            // name in this package.
            launchIntent.setClassName(getPackageName(), "jp.co.ixnerex.cencplayer.HomeActivity");
        }
        startActivity(launchIntent);
        finish();
    }
}
