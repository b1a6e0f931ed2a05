package media.comparators;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.source.dash.BaseUrlExclusionList;
import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.android.exoplayer2.text.cea.Cea708Decoder;
import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;
import com.google.android.exoplayer2.text.webvtt.WebvttCueParser;
import com.google.android.exoplayer2.text.webvtt.WebvttSubtitle;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SpannedToHtmlConverter;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.util.SlidingPercentile;

import java.util.Comparator;

import app.offline2.LibraryItem2;
import app.offline2.OfflineLibraryFragment;

/**
 * One comparator class that switches on kind. Instances hold no other state and are shared through
 * the constants below. Because it is raw, nothing checks argument types: objects of the wrong
 * class for the kind throw ClassCastException.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    public SortComparator(int kind) {
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                return SlowMotionData.Segment.a((SlowMotionData.Segment) a, (SlowMotionData.Segment) b);
            case 1:
                // Kinds 1, 2 and 3 all reach this same method, so their three constants sort
                // identically.
                return DownloadManager.InternalHandler.a((Download) a, (Download) b);
            case 2:
                return DownloadManager.InternalHandler.a((Download) a, (Download) b);
            case 3:
                return DownloadManager.InternalHandler.a((Download) a, (Download) b);
            case 4:
                return BaseUrlExclusionList.a((BaseUrl) a, (BaseUrl) b);
            case 5:
                return Cea708Decoder.Cea708CueInfo.a((Cea708Decoder.Cea708CueInfo) a, (Cea708Decoder.Cea708CueInfo) b);
            case 6:
                return WebvttCueParser.Element.a((WebvttCueParser.Element) a, (WebvttCueParser.Element) b);
            case 7:
                return WebvttSubtitle.a((WebvttCueInfo) a, (WebvttCueInfo) b);
            case 8:
                return BaseTrackSelection.a((Format) a, (Format) b);
            case 9:
                return DefaultTrackSelector.b((Integer) a, (Integer) b);
            case 10:
                return DefaultTrackSelector.a((Integer) a, (Integer) b);
            case 11:
                return SpannedToHtmlConverter.SpanInfo.a((SpannedToHtmlConverter.SpanInfo) a, (SpannedToHtmlConverter.SpanInfo) b);
            case 12:
                return SpannedToHtmlConverter.SpanInfo.b((SpannedToHtmlConverter.SpanInfo) a, (SpannedToHtmlConverter.SpanInfo) b);
            case 13:
                return LeastRecentlyUsedCacheEvictor.a((CacheSpan) a, (CacheSpan) b);
            case 14:
                return SlidingPercentile.a((SlidingPercentile.Sample) a, (SlidingPercentile.Sample) b);
            case 15:
                return SlidingPercentile.b((SlidingPercentile.Sample) a, (SlidingPercentile.Sample) b);
            // Any kind not matched above lands here and expects two LibraryItem2 arguments. That
            // includes 16, used by librarySizeOrder, and negative values. Swapping the receiver
            // and argument reverses the natural order of sortKey.
            default: {
                LibraryItem2 first = (LibraryItem2) a;
                LibraryItem2 second = (LibraryItem2) b;
                String tag = OfflineLibraryFragment.TAG;
                // Descending order.
                return second.sortKey.compareTo(first.sortKey);
            }
        }
    }

    /**
     * Each constant is bound to its case by number. Renumbering or reordering a case in compare
     * means changing the matching number here. The kind is only read during compare, so a bad
     * pairing does not fail at construction.
     */
    public static final SortComparator
            //SlowMotionData.Segment::a
            slowMotionSegmentOrder = new SortComparator(0),
            //Download InternalHandler::a
            downloadOrderFirst = new SortComparator(1),
            downloadOrderSecond = new SortComparator(2),
            downloadOrderThird = new SortComparator(3),
            //BaseUrlExclusionList::a
            baseUrlOrder = new SortComparator(4),
            cea708CueOrder = new SortComparator(5),
            webvttElementOrder = new SortComparator(6),
            webvttCueOrder = new SortComparator(7),
            //BaseTrackSelection::a
            formatOrder = new SortComparator(8),
            integerOrderDescending = new SortComparator(9),
            integerOrder = new SortComparator(10),
            spanInfoOrderStart = new SortComparator(11),
            spanInfoOrderEnd = new SortComparator(12),
            cacheSpanOrder = new SortComparator(13),
            sampleOrder = new SortComparator(14),
            sampleWeightOrder = new SortComparator(15),
            librarySizeOrder = new SortComparator(16)
    ;
}
