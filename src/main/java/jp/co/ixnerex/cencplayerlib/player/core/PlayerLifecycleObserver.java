/*
 * Drives a PlayerHost from lifecycle callbacks. The chosen start callback asks the host to create
 * its player, and the matching stop callback releases it if the host reports one. The host is
 * fixed at construction.
 */
package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.util.Util;

/**
 * Players are created and released on onResume and onPause up to API 23, and on onStart and onStop above it, so only one
 * pair acts on a device.
 */
public class PlayerLifecycleObserver implements DefaultLifecycleObserver {

    public interface PlayerHost {
        long getDuration();

        boolean canStartPlayback();

        void initializePlayer();

        boolean hasPlayer();

        void releasePlayer();
    }

    public final PlayerHost host;

    public PlayerLifecycleObserver(PlayerHost host) {
        this.host = host;
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            // initializePlayer is not guarded by hasPlayer, so the host decides what a repeated
            // call means.
            this.host.initializePlayer();
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            // releasePlayer is called only when the host reports that it has a player.
            if (this.host.hasPlayer()) {
                this.host.releasePlayer();
            }
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // onCreate and onDestroy only call the interface defaults, which do nothing.
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            if (this.host.hasPlayer()) {
                this.host.releasePlayer();
            }
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            this.host.initializePlayer();
        }
    }
}
