package app.player.ui;

import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;

public final class ControlViewClickListener implements View.OnClickListener {
    public final int kind;
    public final StyledPlayerControlView controlView;

    public ControlViewClickListener(StyledPlayerControlView styledPlayerControlView, int i) {
        this.kind = i;
        this.controlView = styledPlayerControlView;
    }

    @Override
    public final void onClick(View view) {
        // Every kind goes to the same handler, so the stored kind never changes behaviour.
        switch (this.kind) {
            default:
                StyledPlayerControlView.a(this.controlView, view);
                return;
        }
    }
}
