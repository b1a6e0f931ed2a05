package app.player.ui;

import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class AdOverlayUtils {
    /**
     * Always returns an empty immutable list, whatever provider is passed; callers cannot add to
     * it.
     */
    public static List getAdOverlayViews(AdViewProvider adViewProvider) {
        return ImmutableList.of();
    }
}
