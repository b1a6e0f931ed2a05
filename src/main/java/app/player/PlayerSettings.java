/*
 * Holds the inputs PlayerManager reads when it builds the player and its data sources. These are
 * the context, the movie and platform for DrmInitInfo, track-selection and bandwidth values, user
 * agent strings and a Player.Listener. The constructor sets only the context, and every other
 * field keeps its initializer until a caller changes it. userAgent and httpUserAgent start null,
 * and PlayerManager's data source factories call isEmpty on them. Callers must therefore set both
 * before building those factories.
 */
package app.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

import app.offline.support.LegacyListenerEvents;
import app.offline.support.ListenerEvents;

/**
 * Holder read by PlayerManager. Values changed after initPlayer or after the first getMrdpDataSource
 * call do not reach the player or the DrmInitInfo.
 */
public class PlayerSettings {
    /**
     * PlayerManager uses it for the bandwidth meter, the track selector, the player builder, the
     * seek-increment resources and the fallback user agent.
     */
    public Context context;
    public Movie movie = new Movie();
    /**
     * When true, initPlayer turns on tunneling in the track selector parameters. When false, the
     * selector keeps its defaults.
     */
    public boolean tunnelingEnabled = false;
    /**
     * Applied once to the player right after it is built.
     */
    public boolean playWhenReady = false;
    /**
     * Initial bandwidth estimate for DefaultBandwidthMeter, in bits per second. 800_000 is 800
     * kbit/s until measurements replace it.
     */
    public int initialBitrate = 800_000;
    /**
     * PlayerManager passes this and maxBufferMs only as the first two arguments of
     * AdaptiveTrackSelection.Factory. That factory reads them as the minimum buffered milliseconds
     * before switching up in quality and the maximum before switching down.
     */
    public int minBufferMs = 10_000;
    public int maxBufferMs = 25_000;
    /**
     * Passed with movie to the DrmInitInfo built on the first getMrdpDataSource call.
     */
    public int platform = 1;
    /**
     * buildDataSourceFactory uses this agent. An empty string falls back to Util.getUserAgent with
     * the package name.
     */
    public String userAgent;
    /**
     * buildHttpDataSourceFactory applies the same empty-string fallback to this value.
     */
    public String httpUserAgent;
    /**
     * Forwards every callback to a static helper, passing this listener as the first argument.
     * Current callbacks go to ListenerEvents and deprecated ones go to LegacyListenerEvents. The
     * player can report one change through both a current and a deprecated callback, so helpers
     * on both sides may run for the same change.
     */
    public Player.Listener listener = new Player.Listener() {
        @Override
        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            ListenerEvents.onAudioAttributesChanged(this, audioAttributes);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            ListenerEvents.onAvailableCommandsChanged(this, availableCommands);
        }

        // mediaItem may be null when the playlist becomes empty, and the helper receives it
        // unchanged.
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            ListenerEvents.onMediaItemTransition(this, mediaItem, reason);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            ListenerEvents.onMediaMetadataChanged(this, mediaMetadata);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            ListenerEvents.onPlaybackStateChanged(this, playbackState);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            // The current callback is onIsLoadingChanged, but its helper is
            // ListenerEvents.onLoadingChanged. The deprecated onLoadingChanged below goes to
            // LegacyListenerEvents instead.
            ListenerEvents.onLoadingChanged(this, isLoading);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            ListenerEvents.onIsPlayingChanged(this, isPlaying);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            ListenerEvents.onPlayWhenReadyChanged(this, playWhenReady, reason);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            ListenerEvents.onPlaybackSuppressionReasonChanged(this, playbackSuppressionReason);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            ListenerEvents.onPlayerError(this, error);
        }

        @Override
        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
            ListenerEvents.onPlaylistMetadataChanged(this, mediaMetadata);
        }

        @Override
        public void onPositionDiscontinuity(
                Player.PositionInfo oldPosition,
                Player.PositionInfo newPosition,
                int reason) {
            ListenerEvents.onPositionDiscontinuity(this, oldPosition, newPosition, reason);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            ListenerEvents.onRepeatModeChanged(this, repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            ListenerEvents.onShuffleModeEnabledChanged(this, shuffleModeEnabled);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            ListenerEvents.onSkipSilenceEnabledChanged(this, skipSilenceEnabled);
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            ListenerEvents.onDeviceInfoChanged(this, deviceInfo);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            ListenerEvents.onDeviceVolumeChanged(this, volume, muted);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            ListenerEvents.onVideoSizeChanged(this, videoSize);
        }

        @Override
        public void onVolumeChanged(float volume) {
            ListenerEvents.onVolumeChanged(this, volume);
        }

        @Override
        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
            // This callback and onTracksChanged run the interface's default body instead of a
            // helper, so neither reaches ListenerEvents.
            Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {
            // The player calls this with null when an error is cleared, so the helper must accept
            // null.
            ListenerEvents.onPlayerErrorChanged(this, error);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            ListenerEvents.onPlaybackParametersChanged(this, playbackParameters);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            Player.Listener.super.onTracksChanged(tracks);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            ListenerEvents.onMetadata(this, metadata);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            LegacyListenerEvents.onLoadingChanged(this, isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A change to ready while playWhenReady is true can arrive both here and in
            // onPlaybackStateChanged.
            LegacyListenerEvents.onDeprecatedPlayerStateChanged(this, playWhenReady, playbackState);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Overload of the three-argument onPositionDiscontinuity above, so one discontinuity
            // can reach both helpers.
            LegacyListenerEvents.onDeprecatedPositionDiscontinuity(this, reason);
        }

        @Override
        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
            ListenerEvents.onSeekBackIncrementChanged(this, seekBackIncrementMs);
        }

        @Override
        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
            ListenerEvents.onSeekForwardIncrementChanged(this, seekForwardIncrementMs);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            ListenerEvents.onTimelineChanged(this, timeline, reason);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            // The player calls onEvents only after the individual callbacks for the same batch of
            // changes.
            ListenerEvents.onEvents(this, player, events);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            ListenerEvents.onSurfaceSizeChanged(this, width, height);
        }

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            ListenerEvents.onAudioSessionIdChanged(this, audioSessionId);
        }

        @Override
        public void onRenderedFirstFrame() {
            ListenerEvents.onRenderedFirstFrame(this);
        }

        @Override
        public void onCues(List cues) {
            // The raw List matches the generic list overload of onCues by erasure, so it still
            // overrides it.
            ListenerEvents.onCues(this, cues);
        }

    };

    public PlayerSettings(Context context) {
        this.context = context;
    }
}
