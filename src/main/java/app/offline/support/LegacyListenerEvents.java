/*
 * Static handlers, one per player event, each taking the listener that would receive the event
 * followed by that event's arguments, and returning at once without reading any of them. The class
 * keeps no state, so the handlers can be called in any order and any number of times, and since no
 * parameter is dereferenced, null arguments raise nothing.
 */
package app.offline.support;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

// No-op handlers for Player.EventListener callbacks.
public final class LegacyListenerEvents {
    /**
     * The commands set is not inspected, so an empty or null set changes nothing.
     */
    public static void onAvailableCommandsChanged(Player.Listener listener, Player.Commands availableCommands) {}

    public static void onEvents(Player.Listener listener, Player player, Player.Events events) {}

    public static void onLoadingChanged(Player.Listener listener, boolean isLoading) {}

    public static void onIsPlayingChanged(Player.Listener listener, boolean isPlaying) {}

    /**
     * Takes the same arguments as onIsPlayingChanged above and is equally empty, so a caller
     * choosing between the two sees no difference.
     */
    @Deprecated
    public static void onDeprecatedIsPlayingChanged(Player.Listener listener, boolean isPlaying) {}

    public static void onRepeatModeChanged(Player.Listener listener, int repeatMode) {}

    public static void onMediaItemTransition(Player.Listener listener, MediaItem mediaItem, int reason) {}

    public static void onMetadataChanged(Player.Listener listener, MediaMetadata metadata) {}

    public static void onPlayWhenReadyChanged(Player.Listener listener, boolean playWhenReady, int reason) {}

    public static void onPlaybackParametersChanged(Player.Listener listener, PlaybackParameters params) {}

    public static void onPlaybackStateChanged(Player.Listener listener, int state) {}

    public static void onPlaybackSuppressionReasonChanged(Player.Listener listener, int reason) {}

    /**
     * The error is neither logged nor rethrown, so a playback failure routed here ends silently,
     * as with onPlayerErrorChanged below.
     */
    public static void onPlayerError(Player.Listener listener, PlaybackException error) {}

    public static void onPlayerErrorChanged(Player.Listener listener, PlaybackException error) {}

    @Deprecated
    public static void onDeprecatedPlayerStateChanged(Player.Listener listener, boolean playWhenReady, int state) {}

    public static void onMediaMetadataChanged(Player.Listener listener, MediaMetadata metadata) {}

    @Deprecated
    public static void onDeprecatedPositionDiscontinuity(Player.Listener listener, int reason) {}

    /**
     * Both position snapshots and the reason are ignored, matching the deprecated single-reason
     * variant above.
     */
    public static void onPositionDiscontinuity(Player.Listener listener, Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition, int reason) {}

    public static void onShuffleModeChanged(Player.Listener listener, int shuffleMode) {}

    public static void onSeekBackIncrementChanged(Player.Listener listener, long seekBackIncrementMs) {}

    public static void onSeekForwardIncrementChanged(Player.Listener listener, long seekForwardIncrementMs) {}

    @Deprecated
    public static void onSeekProcessed(Player.Listener listener) {}

    public static void onSkipSilenceEnabledChanged(Player.Listener listener, boolean skipSilenceEnabled) {}

    /**
     * Raw List with no element type; nothing checks its contents, so any list, empty or null, is
     * accepted.
     */
    @Deprecated
    public static void onStaticMetadataChanged(Player.Listener listener, List metadataList) {}

    public static void onTimelineChanged(Player.Listener listener, Timeline timeline, int reason) {}

    public static void onTracksChanged(Player.Listener listener, TrackGroupArray trackGroups,
            TrackSelectionArray trackSelections) {}
}
