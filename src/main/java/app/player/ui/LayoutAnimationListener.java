package app.player.ui;

import android.animation.ValueAnimator;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

/**
 * Animator update listener routing frames to a layout manager or a time bar.
 */
public final class LayoutAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    /**
     * The caller supplies kind and must pass 0 to 3. Any other value is handled as a
     * DefaultTimeBar, and the cast fails on a layout manager target.
     */
    public LayoutAnimationListener(StyledPlayerControlViewLayoutManager styledPlayerControlViewLayoutManager, int i) {
        this.kind = i;
        this.target = styledPlayerControlViewLayoutManager;
    }

    /**
     * Fixed at 4 so every update reaches the time bar branch.
     */
    public LayoutAnimationListener(DefaultTimeBar defaultTimeBar) {
        this.kind = 4;
        this.target = defaultTimeBar;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                StyledPlayerControlViewLayoutManager.i((StyledPlayerControlViewLayoutManager) this.target, valueAnimator);
                return;
            case 1:
                StyledPlayerControlViewLayoutManager.m((StyledPlayerControlViewLayoutManager) this.target, valueAnimator);
                return;
            case 2:
                StyledPlayerControlViewLayoutManager.g((StyledPlayerControlViewLayoutManager) this.target, valueAnimator);
                return;
            case 3:
                StyledPlayerControlViewLayoutManager.c((StyledPlayerControlViewLayoutManager) this.target, valueAnimator);
                return;
            default:
                DefaultTimeBar.b((DefaultTimeBar) this.target, valueAnimator);
                return;
        }
    }
}
