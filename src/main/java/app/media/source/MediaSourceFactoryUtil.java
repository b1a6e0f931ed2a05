package app.media.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;

import java.util.List;

public final class MediaSourceFactoryUtil {
    @Deprecated
    public static MediaSourceFactory withStreamKeys(MediaSourceFactory factory, List streamKeys) {
        return factory;
    }

    @Deprecated
    public static MediaSource createMediaSource(MediaSourceFactory factory, Uri uri) {
        MediaItem mediaItem = MediaItem.fromUri(uri);
        return factory.createMediaSource(mediaItem);
    }
}
