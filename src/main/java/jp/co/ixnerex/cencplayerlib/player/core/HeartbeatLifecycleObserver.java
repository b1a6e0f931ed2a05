package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.util.Util;

// Each callback that is reached fails with a NullPointerException.
public class HeartbeatLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * On API 23 and lower, onResume and onPause throw. Above 23, onStop and onStart throw. onCreate and onDestroy throw on every level.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        throw null;
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        throw null;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }
}
