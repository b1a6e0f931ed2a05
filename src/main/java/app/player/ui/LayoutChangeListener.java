package app.player.ui;

import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

/**
 * One layout listener for two owners; the constructor used fixes both kind and target type.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(StyledPlayerControlView styledPlayerControlView) {
        this.kind = 0;
        this.target = styledPlayerControlView;
    }

    public LayoutChangeListener(StyledPlayerControlViewLayoutManager styledPlayerControlViewLayoutManager) {
        this.kind = 1;
        this.target = styledPlayerControlViewLayoutManager;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // The casts below hold because kind and target are set together; kind 0 always carries a
        // StyledPlayerControlView.
        switch (this.kind) {
            case 0:
                StyledPlayerControlView.c((StyledPlayerControlView) this.target, view, i, i2, i3, i4, i5, i6, i7, i8);
                return;
            default:
                StyledPlayerControlViewLayoutManager.f((StyledPlayerControlViewLayoutManager) this.target, view, i, i2, i3, i4, i5, i6, i7, i8);
                return;
        }
    }
}
