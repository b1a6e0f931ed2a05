/*
 * Bridges a LifecycleOwner's lifecycle to an offline download fragment by calling
 * initializeOffline and releaseResources on the target. Above API 23 it uses start and stop; at 23
 * and below it uses resume and pause. Create and destroy do nothing.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.util.Util;

public class HelperLifecycleObserver implements DefaultLifecycleObserver {

    public final HelperLifecycleObserver.LifecycleTarget target;

    /**
     * The target is cast to OfflineDownloadFragment in each of the four used callbacks, so any
     * other LifecycleTarget fails with a ClassCastException on the first such event.
     */
    public HelperLifecycleObserver(HelperLifecycleObserver.LifecycleTarget target) {
        this.target = target;
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // At API 23 and below, initialize here. Above that, initialize in onStart.
        if (Util.SDK_INT <= 23) {
            ((OfflineDownloadFragment)target).initializeOffline();
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            ((OfflineDownloadFragment)target).initializeOffline();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            ((OfflineDownloadFragment)target).releaseResources();
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            ((OfflineDownloadFragment)target).releaseResources();
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
    }

    /**
     * It has no methods and only types the constructor argument.
     */
    public interface LifecycleTarget {
    }
}
