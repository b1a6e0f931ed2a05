/*
 * Bridges ExoPlayer's Player.Listener to two static helper classes, giving them the listener
 * instance along with each event's arguments. The deprecated onLoadingChanged,
 * onPlayerStateChanged and one-argument onPositionDiscontinuity go to LegacyListenerEvents, and
 * the other forwarded callbacks go to ListenerEvents. Two callbacks fall back to Player.Listener's
 * own default instead. The held SubtitleTrack and OverlayView are used only on a three-argument
 * position jump, where the cue lookup runs directly in the listener.
 */
package app.player;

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

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

import app.offline.support.LegacyListenerEvents;
import app.offline.support.ListenerEvents;

/**
 * Forwards each Player.Listener callback to ListenerEvents or LegacyListenerEvents, passing
 * itself first. Only the three-argument position discontinuity does its own work, redrawing the
 * subtitle for the new position.
 */
public class PlayerListenerAdapter implements Player.Listener {
    /**
     * Cue table searched on each three-argument position jump; it must be non-null, because the
     * jump handler calls it without a check.
     */
    public final SubtitleTrack subtitles;
    /**
     * Passed on to the cue lookup, which calls it only when a cue exists at or before the new
     * position.
     */
    public final OverlayView overlay;
    public PlayerListenerAdapter(SubtitleTrack subtitles, OverlayView overlay) {
        this.subtitles = subtitles;
        this.overlay   = overlay;
    }

    
    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        // Each forwarder passes this first, followed by the callback's own arguments unchanged.
        ListenerEvents.onAudioAttributesChanged(this, audioAttributes);
    }
    
    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        ListenerEvents.onAudioSessionIdChanged(this, audioSessionId);
    }
    
    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        ListenerEvents.onAvailableCommandsChanged(this, availableCommands);
    }
    
    @Override
    public void onCues(List cues) {
        // The cue list arrives as a raw List and is forwarded without conversion.
        ListenerEvents.onCues(this, cues);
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
    public void onEvents(Player player, Player.Events events) {
        ListenerEvents.onEvents(this, player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // The current loading callback is routed to ListenerEvents.onLoadingChanged, which has the
        // same name as the deprecated callback below but lives on the other helper class.
        ListenerEvents.onLoadingChanged(this, isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        ListenerEvents.onIsPlayingChanged(this, isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Deprecated loading form, sent to the legacy helper; the two loading callbacks forward
        // independently of each other.
        LegacyListenerEvents.onLoadingChanged(this, isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        // Not forwarded to either helper: Player.Listener's default implementation runs.
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }
    
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        ListenerEvents.onMediaItemTransition(this, mediaItem, reason);
    }
    
    @Override
    public void onMediaMetadataChanged(MediaMetadata metadata) {
        ListenerEvents.onMediaMetadataChanged(this, metadata);
    }
    
    @Override
    public void onMetadata(Metadata metadata) {
        ListenerEvents.onMetadata(this, metadata);
    }
    
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        ListenerEvents.onPlayWhenReadyChanged(this, playWhenReady, reason);
    }
    
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
        ListenerEvents.onPlaybackParametersChanged(this, parameters);
    }
    
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        ListenerEvents.onPlaybackStateChanged(this, playbackState);
    }
    
    @Override
    public void onPlaybackSuppressionReasonChanged(int reason){
        ListenerEvents.onPlaybackSuppressionReasonChanged(this, reason);
    }
    
    @Override
    public void onPlayerError(PlaybackException error) {
        ListenerEvents.onPlayerError(this, error);
    }
    
    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        ListenerEvents.onPlayerErrorChanged(this, error);
    }
    
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState){
        // The deprecated combined state callback reaches the legacy helper under a different
        // method name.
        LegacyListenerEvents.onDeprecatedPlayerStateChanged(this, playWhenReady, playbackState);
    }
    
    @Override
    public void onPlaylistMetadataChanged(MediaMetadata metadata) {
        ListenerEvents.onPlaylistMetadataChanged(this, metadata);
    }
    
    @Override
    public void onPositionDiscontinuity(int reason) {
        // The one-argument form goes to the legacy helper and does not touch the subtitles.
        LegacyListenerEvents.onDeprecatedPositionDiscontinuity(this, reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo before, Player.PositionInfo after, int reason) {
        // after.positionMs is in milliseconds and showCueAt divides by 1000, so a jump to 12,500
        // ms looks up the cue at or before second 12; the before position and the reason are
        // ignored.
        subtitles.showCueAt(overlay, after.positionMs);
    }

    @Override
    public void onRenderedFirstFrame() {
        ListenerEvents.onRenderedFirstFrame(this);
    }
    
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        ListenerEvents.onRepeatModeChanged(this, repeatMode);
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
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        ListenerEvents.onShuffleModeEnabledChanged(this, shuffleModeEnabled);
    }
    
    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        ListenerEvents.onSkipSilenceEnabledChanged(this, skipSilenceEnabled);
    }
    
    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        ListenerEvents.onSurfaceSizeChanged(this, width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        ListenerEvents.onTimelineChanged(this, timeline, reason);
    }
    
    @Override
    public void onTracksChanged(Tracks tracks) {
        // Like the seek-to-previous callback, track changes stay with the interface default and
        // are not forwarded.
        Player.Listener.super.onTracksChanged(tracks);
    }
    
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        ListenerEvents.onVideoSizeChanged(this, videoSize);
    }
    
    @Override
    public void onVolumeChanged(float volume) {
        ListenerEvents.onVolumeChanged(this, volume);
    }

}
