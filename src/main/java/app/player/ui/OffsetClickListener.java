package app.player.ui;

import android.view.View;

/**
 * offset is the signed step through the speed list.
 */
public final class OffsetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int offset;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default:
                PlayerFragment.RateControl rateControl = (PlayerFragment.RateControl) this.target;
                try {
                    // The index moves before the array read, e.g. index 2 with offset -1 reads
                    // speeds[1]. If the new index is out of range, the read throws and the step is
                    // undone.
                    rateControl.speed = rateControl.speeds[rateControl.speedIndex += this.offset];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Stepped past either end: undo the step
                    rateControl.speedIndex -= this.offset;
                }
                // Runs even when the step was undone, so the previous speed is reapplied.
                rateControl.setSpeed(rateControl.speed);
                return;
        }
    }

    public OffsetClickListener(PlayerFragment.RateControl rateControl, int offset) {
        this.kind = 1;
        this.target = rateControl;
        this.offset = offset;
    }
}
