package app.media.source;

import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;

/**
 * Runs one of two static ProgressiveMediaPeriod calls on the given period.
 */
public final class ProgressiveMediaPeriodTask implements Runnable {
    public final int kind;

    public final ProgressiveMediaPeriod period;

    public ProgressiveMediaPeriodTask(ProgressiveMediaPeriod period, int kind) {
        this.kind = kind;
        this.period = period;
    }

    @Override
    public final void run() {
        // 0 runs a. Every other kind runs c.
        switch (kind) {
            case 0:
                ProgressiveMediaPeriod.a(period);
                return;
            default:
                ProgressiveMediaPeriod.c(period);
                return;
        }
    }
}
