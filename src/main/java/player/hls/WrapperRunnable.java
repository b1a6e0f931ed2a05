package player.hls;

import com.google.android.exoplayer2.source.hls.HlsSampleStreamWrapper;

public final class WrapperRunnable implements Runnable {
    public final int action;
    public final HlsSampleStreamWrapper wrapper;

    public WrapperRunnable(HlsSampleStreamWrapper hlswrapper, int action) {
        this.action = action;
        this.wrapper = hlswrapper;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action 0 runs b on the wrapper; every other action value runs a.
        switch (this.action) {
            case 0:
                HlsSampleStreamWrapper.b(this.wrapper);
                return;
            default:
                HlsSampleStreamWrapper.a(this.wrapper);
                return;
        }
    }
}
