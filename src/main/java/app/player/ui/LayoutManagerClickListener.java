package app.player.ui;

import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

public final class LayoutManagerClickListener implements View.OnClickListener {
    public final int kind;
    public final StyledPlayerControlViewLayoutManager layoutManager;

    public LayoutManagerClickListener(StyledPlayerControlViewLayoutManager styledPlayerControlViewLayoutManager, int i) {
        this.kind = i;
        this.layoutManager = styledPlayerControlViewLayoutManager;
    }

    @Override
    public final void onClick(View view) {
        // All kinds route to the same handler; the kind given to the constructor is kept but not
        // acted on.
        switch (this.kind) {
            default:
                StyledPlayerControlViewLayoutManager.j(this.layoutManager, view);
                return;
        }
    }
}
