package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.util.Util;

import app.player.ui.PlayerFragment;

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

    public final PlayerHost controller;

    public PlayerLifecycleObserver(PlayerHost controller) {
        this.controller = controller;
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // The host must be a PlayerFragment. Any other PlayerHost fails with ClassCastException
        // here.
        if (Util.SDK_INT <= 23) {
            ((PlayerFragment) this.controller).initializePlayer();
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            // Release happens only while a player exists, so a call with none is skipped.
            if (((PlayerFragment) this.controller).hasPlayer()) {
                ((PlayerFragment) this.controller).releasePlayer();
            }
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            if (((PlayerFragment) this.controller).hasPlayer()) {
                ((PlayerFragment) this.controller).releasePlayer();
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
            ((PlayerFragment) this.controller).initializePlayer();
        }
    }
}
