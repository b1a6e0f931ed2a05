package jp.co.ixnerex.cencplayerlib.player.core;

import a1.f_2;

import com.google.android.exoplayer2.util.Util;

import app.player.ui2.PlayerFragment;

/**
 * Players are created and released on a and b up to API 23, and on g and e above it, so only one
 * pair acts on a device.
 */
public class PlayerLifecycleObserver implements a1.c_2 {

    public interface PlayerHost {
    }

    public final PlayerHost controller;

    public PlayerLifecycleObserver(PlayerHost controller) {
        this.controller = controller;
    }

    @Override
    public void a(f_2 owner) {
        // The host must be a PlayerFragment. Any other PlayerHost fails with ClassCastException
        // here.
        if (Util.SDK_INT <= 23) {
            ((PlayerFragment) this.controller).initializePlayer();
        }
    }

    @Override
    public void b(f_2 owner) {
        if (Util.SDK_INT <= 23) {
            // Release happens only while a player exists, so a call with none is skipped.
            if (((PlayerFragment) this.controller).hasPlayer()) {
                ((PlayerFragment) this.controller).releasePlayer();
            }
        }
    }

    @Override
    public void c(f_2 owner) {
        a1.b_2.a(this, owner);
    }

    @Override
    public void e(f_2 owner) {
        if (Util.SDK_INT > 23) {
            if (((PlayerFragment) this.controller).hasPlayer()) {
                ((PlayerFragment) this.controller).releasePlayer();
            }
        }
    }

    @Override
    public void f(f_2 owner) {
        a1.b_2.b(this, owner);
    }

    @Override
    public void g(f_2 owner) {
        if (Util.SDK_INT > 23) {
            ((PlayerFragment) this.controller).initializePlayer();
        }
    }
}
