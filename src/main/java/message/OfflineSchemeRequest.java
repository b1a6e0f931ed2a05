package message;

import com.google.android.exoplayer2.PlayerMessage;

import app.player.SubtitleTrack;

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

/**
 * Player message target for one subtitle cue: when playback reaches the cue's start, the overlay
 * shows the cue.
 */
public final class OfflineSchemeRequest implements PlayerMessage.Target {
    public final SubtitleTrack track;
    public final OverlayView overlay;
    // Key of the cue in the track, in seconds.
    public final Long cueStart;

    public OfflineSchemeRequest(SubtitleTrack track, OverlayView overlay, Long cueStart) {
        this.track = track;
        this.overlay = overlay;
        this.cueStart = cueStart;
    }

    @Override
    public void handleMessage(int messageType, Object payload) {
        track.showCueAt(overlay, cueStart * 1000L);
    }
}
