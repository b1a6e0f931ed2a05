/*
 * Static handlers, one per player event, each taking the listener first and then the event's
 * arguments, and doing nothing with any of them. Several, such as onTimelineChanged and
 * onTracksChanged, share exact signatures with LegacyListenerEvents and behave the same way. No
 * state is kept, so call order and repetition have no effect, and null arguments cause no failure
 * because nothing is dereferenced.
 */
package app.offline.support;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

// No-op handlers for Player.Listener callbacks.
public final class ListenerEvents {
    /**
     * Width and height are not validated, so zero or negative sizes pass through without effect.
     */
    public static void onSurfaceSizeChanged(Player.Listener listener, int width, int height) {}

    public static void onTimelineChanged(Player.Listener listener, Timeline timeline, int reason) {}

    public static void onTracksChanged(Player.Listener listener, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    public static void onVideoSizeChanged(Player.Listener listener, VideoSize videoSize) {}

    /**
     * Any float is accepted, including values outside zero to one or NaN, because the value is
     * never read.
     */
    public static void onVolumeChanged(Player.Listener listener, float volume) {}

    public static void onAudioAttributesChanged(Player.Listener listener, AudioAttributes audioAttributes) {}

    public static void onAudioSessionIdChanged(Player.Listener listener, int audioSessionId) {}

    public static void onAvailableCommandsChanged(Player.Listener listener, Player.Commands availableCommands) {}

    /**
     * Raw List of cues that is never read, so an empty list and a non-empty one are handled
     * identically.
     */
    public static void onCues(Player.Listener listener, List cues) {}

    public static void onDeviceInfoChanged(Player.Listener listener, DeviceInfo deviceInfo) {}

    /**
     * Neither the volume level nor the muted flag is stored, so repeated calls leave no trace.
     */
    public static void onDeviceVolumeChanged(Player.Listener listener, int volume, boolean muted) {}

    /**
     * The player and the event set are not queried, and this handler does not pass events on to
     * the individual callbacks in this class.
     */
    public static void onEvents(Player.Listener listener, Player player, Player.Events events) {}

    public static void onLoadingChanged(Player.Listener listener, boolean isLoading) {}

    public static void onIsPlayingChanged(Player.Listener listener, boolean isPlaying) {}

    public static void onMediaItemTransition(Player.Listener listener, MediaItem mediaItem, int reason) {}

    public static void onMediaMetadataChanged(Player.Listener listener, MediaMetadata mediaMetadata) {}

    public static void onMetadata(Player.Listener listener, Metadata metadata) {}

    public static void onPlayWhenReadyChanged(Player.Listener listener, boolean playWhenReady, int reason) {}

    public static void onPlaybackParametersChanged(Player.Listener listener, PlaybackParameters playbackParameters) {}

    public static void onPlaybackStateChanged(Player.Listener listener, int playbackState) {}

    public static void onPlaybackSuppressionReasonChanged(Player.Listener listener, int reason) {}

    /**
     * Like onPlayerError below, the error is dropped with no logging or rethrow.
     */
    public static void onPlayerErrorChanged(Player.Listener listener, PlaybackException error) {}

    public static void onPlayerError(Player.Listener listener, PlaybackException error) {}

    public static void onPlaylistMetadataChanged(Player.Listener listener, MediaMetadata mediaMetadata) {}

    public static void onPositionDiscontinuity(Player.Listener listener, Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition, int reason) {}

    /**
     * Takes only the listener, which is unused, so the call has no observable result.
     */
    public static void onRenderedFirstFrame(Player.Listener listener) {}

    public static void onRepeatModeChanged(Player.Listener listener, int repeatMode) {}

    public static void onSeekBackIncrementChanged(Player.Listener listener, long seekBackIncrementMs) {}

    public static void onSeekForwardIncrementChanged(Player.Listener listener, long seekForwardIncrementMs) {}

    /**
     * LegacyListenerEvents takes an int shuffle mode while this takes a boolean, and both ignore
     * it.
     */
    public static void onShuffleModeEnabledChanged(Player.Listener listener, boolean shuffleModeEnabled) {}

    public static void onSkipSilenceEnabledChanged(Player.Listener listener, boolean skipSilenceEnabled) {}
}
