package app.media.source;

import com.google.android.exoplayer2.source.MediaPeriod;

import java.util.Collections;
import java.util.List;

public final class MediaPeriodUtil {
    /**
     * Always returns an empty list. Both arguments are ignored.
     */
    public static List getEmptyList(MediaPeriod mediaPeriod, List streamKeys) {
        return Collections.emptyList();
    }
}
