package app.media.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

/**
 * Supplies the DRM session manager through the static helper of one media source factory. kind
 * selects the factory.
 */
public final class DrmSessionManagerAdapter implements DrmSessionManagerProvider {
    public final int kind;
    public final DrmSessionManager drmSessionManager;

    public DrmSessionManagerAdapter(DrmSessionManager drmSessionManager, int kind) {
        this.kind = kind;
        this.drmSessionManager = drmSessionManager;
    }

    @Override
    public final DrmSessionManager get(MediaItem mediaItem) {
        // 0 is progressive, 1 is DASH and 2 is HLS. Every other value goes to SmoothStreaming. All
        // of them receive the same stored manager.
        switch (kind) {
            case 0:
                return ProgressiveMediaSource.Factory.c(drmSessionManager, mediaItem);
            case 1:
                return DashMediaSource.Factory.a(drmSessionManager, mediaItem);
            case 2:
                return HlsMediaSource.Factory.a(drmSessionManager, mediaItem);
            default:
                return SsMediaSource.Factory.a(drmSessionManager, mediaItem);
        }
    }
}
