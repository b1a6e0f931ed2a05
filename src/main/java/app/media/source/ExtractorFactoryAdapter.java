package app.media.source;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaExtractor;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

/**
 * Builds a progressive media extractor from the stored extractors factory. kind selects the
 * helper.
 */
public final class ExtractorFactoryAdapter implements ProgressiveMediaExtractor.Factory {
    public final int kind;
    public final ExtractorsFactory extractorsFactory;

    public ExtractorFactoryAdapter(ExtractorsFactory extractorsFactory, int kind) {
        this.kind = kind;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public final ProgressiveMediaExtractor createProgressiveMediaExtractor() {
        // 0 uses Factory.b. Every other kind uses Factory.a.
        switch (kind) {
            case 0:
                return ProgressiveMediaSource.Factory.b(extractorsFactory);
            default:
                return ProgressiveMediaSource.Factory.a(extractorsFactory);
        }
    }
}
