package jp.co.ixnerex.cencplayerlib.player.core;

import a1.f_2;

import com.google.android.exoplayer2.util.Util;

// Each callback that is reached fails with a NullPointerException.
public class HeartbeatLifecycleObserver implements a1.c_2 {

    /**
     * On API 23 and lower, a and b throw. Above 23, e and g throw. c and f throw on every level.
     */
    @Override
    public void a(f_2 owner) {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public void b(f_2 owner) {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public void c(f_2 owner) {
        throw null;
    }

    @Override
    public void e(f_2 owner) {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }

    @Override
    public void f(f_2 owner) {
        throw null;
    }

    @Override
    public void g(f_2 owner) {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }
}
