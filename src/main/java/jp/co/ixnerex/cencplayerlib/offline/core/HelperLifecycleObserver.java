package jp.co.ixnerex.cencplayerlib.offline.core;

import a1.f_2;

import com.google.android.exoplayer2.util.Util;

/**
 * The target must be an OfflineDownloadFragment, or every callback throws ClassCastException.
 * Initialize and release follow the same SDK split, so each runs once per cycle.
 */
public class HelperLifecycleObserver implements a1.c_2 {

    public final HelperLifecycleObserver.LifecycleTarget target;

    public HelperLifecycleObserver(HelperLifecycleObserver.LifecycleTarget target) {
        this.target = target;
    }

    @Override
    public void b(f_2 owner) {
        // At API 23 and below, initialize here. Above that, initialize in e.
        if (Util.SDK_INT <= 23) {
            ((OfflineDownloadFragment)target).initializeOffline();
        }
    }

    @Override
    public void e(f_2 owner) {
        if (Util.SDK_INT > 23) {
            ((OfflineDownloadFragment)target).initializeOffline();
        }
    }

    @Override
    public void g(f_2 owner) {
        if (Util.SDK_INT > 23) {
            ((OfflineDownloadFragment)target).releaseResources();
        }
    }

    @Override
    public void a(f_2 owner) {
        if (Util.SDK_INT <= 23) {
            ((OfflineDownloadFragment)target).releaseResources();
        }
    }

    @Override
    public void f(f_2 owner) {
        // Delegates to a1.b_2 with no SDK check.
        a1.b_2.b(this, owner);
    }

    @Override
    public void c(f_2 owner) {
        a1.b_2.a(this, owner);
    }

    public interface LifecycleTarget {
    }
}
