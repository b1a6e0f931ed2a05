package app.player.ui;

import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

public final class LayoutManagerRunnable implements Runnable {
    public final int kind;
    public final StyledPlayerControlViewLayoutManager layoutManager;

    /**
     * kind selects one of seven actions. Values 0 to 5 each have their own handler, and any other
     * value falls through to the last one.
     */
    public LayoutManagerRunnable(StyledPlayerControlViewLayoutManager styledPlayerControlViewLayoutManager, int i) {
        this.kind = i;
        switch (i) {
            default:
                this.layoutManager = styledPlayerControlViewLayoutManager;
                return;
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                StyledPlayerControlViewLayoutManager.l(this.layoutManager);
                return;
            case 1:
                StyledPlayerControlViewLayoutManager.d(this.layoutManager);
                return;
            case 2:
                StyledPlayerControlViewLayoutManager.h(this.layoutManager);
                return;
            case 3:
                StyledPlayerControlViewLayoutManager.k(this.layoutManager);
                return;
            case 4:
                StyledPlayerControlViewLayoutManager.e(this.layoutManager);
                return;
            case 5:
                StyledPlayerControlViewLayoutManager.a(this.layoutManager);
                return;
            default:
                StyledPlayerControlViewLayoutManager.b(this.layoutManager);
                return;
        }
    }
}
