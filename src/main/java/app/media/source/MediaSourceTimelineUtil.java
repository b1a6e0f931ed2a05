package app.media.source;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

public final class MediaSourceTimelineUtil {
    /**
     * Always returns null for any source.
     */
    public static Timeline getTimeline(MediaSource mediaSource) {
        return null;
    }

    /**
     * Always returns true for any source.
     */
    public static boolean isSingleWindow(MediaSource mediaSource) {
        return true;
    }
}
