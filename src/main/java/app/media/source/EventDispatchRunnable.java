package app.media.source;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

/**
 * Runs one of three EventDispatcher calls on the captured load event. caseIndex chooses which one.
 */
public final class EventDispatchRunnable implements Runnable {
    public final LoadEventInfo loadInfo;
    public final int caseIndex;
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final MediaSourceEventListener listener;
    public final MediaLoadData mediaLoadData;

    public EventDispatchRunnable(MediaSourceEventListener.EventDispatcher dispatcher, MediaSourceEventListener listener, LoadEventInfo loadInfo, MediaLoadData mediaLoadData, int i) {
        this.caseIndex = i;
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadInfo = loadInfo;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void run() {
        // 0 runs c and 1 runs f. Every other value, including negatives, falls through to e.
        switch (this.caseIndex) {
            case 0:
                MediaSourceEventListener.EventDispatcher.c(this.dispatcher, this.listener, this.loadInfo, this.mediaLoadData);
                return;
            case 1:
                MediaSourceEventListener.EventDispatcher.f(this.dispatcher, this.listener, this.loadInfo, this.mediaLoadData);
                return;
            default:
                MediaSourceEventListener.EventDispatcher.e(this.dispatcher, this.listener, this.loadInfo, this.mediaLoadData);
                return;
        }
    }
}
