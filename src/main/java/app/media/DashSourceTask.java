package app.media;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

/** Runs one of two DashMediaSource tasks, chosen by mode (0 or any other value). */
public final class DashSourceTask implements Runnable {
    public final DashMediaSource mediaSource;
    public final int mode;

    public DashSourceTask(DashMediaSource mediaSource, int mode) {
        this.mode = mode;
        this.mediaSource = mediaSource;
    }

    @Override
    public final void run() {
        // Mode 0 selects the first static call; any other value, negative included, selects the
        // second.
        switch (this.mode) {
            case 0:
                DashMediaSource.a(mediaSource);
                return;
            default:
                DashMediaSource.b(mediaSource);
                return;
        }
    }
}
