package app.player.ui;

import com.google.android.exoplayer2.ui.SubtitleViewUtils;
import com.google.common.base.Predicate;

import app.util.LanguageUtils;

/**
 * Guava predicate with three shared instances. Reuse them, since kind alone decides which test
 * runs.
 */
public final class SubtitleFilter implements Predicate {
    public final int kind;

    public static final SubtitleFilter captionFilter = new SubtitleFilter(0);
    public static final SubtitleFilter cueFilter = new SubtitleFilter(1);
    public static final SubtitleFilter languageFilter = new SubtitleFilter(2);

    public SubtitleFilter(int i) {
        this.kind = i;
    }

    private boolean isSupportedLanguage(Object obj) {
        // Casts to String, so this filter accepts only string inputs; other types throw
        // ClassCastException.
        return LanguageUtils.isSupported((String) obj);
    }

    @Override
    public final boolean apply(Object obj) {
        switch (this.kind){
            case 0:
                return SubtitleViewUtils.a(obj);
            case 1:
                return SubtitleViewUtils.b(obj);
            default:
                return isSupportedLanguage(obj);
        }
    }
}
