package app.player.ui;

import com.google.android.exoplayer2.ui.PlayerControlView;

/**
 * Runnable that runs one of two actions on a control view, chosen by kind.
 */
public final class ControlViewRunnable implements Runnable {
    public final int kind;
    public final PlayerControlView controlView;

    public ControlViewRunnable(PlayerControlView playerControlView, int i) {
        this.kind = i;
        this.controlView = playerControlView;
    }

    @Override
    public final void run() {
        // Kind 0 calls the static helper; every other value hides the view.
        switch (this.kind) {
            case 0:
                PlayerControlView.a(this.controlView);
                return;
            default:
                this.controlView.hide();
                return;
        }
    }
}
