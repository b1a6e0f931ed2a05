/*
 * Turns ExoPlayer listener callbacks into calls on owner.playbackReporter (ready, buffer, go,
 * pause, seek, setRate) and into visibility changes on the owning fragment's loading view and
 * player controls. Playback state changes drive the loading indicator, and the ready and seek
 * paths refresh go or pause from the manager's isPlaying. Errors take one of two paths: falling
 * behind a live window seeks back to the live edge and prepares again, while any other error goes
 * to the fragment callback and sets needsRestore. While needsRestore is set, a later seek calls
 * saveState instead of reporting the seek.
 */
package app.player.ui;

import android.text.TextUtils;
import android.view.View;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;

import app.player.PlayerCallback;
import app.player.PlayerManager;

/**
 * Forwards player events to owner.playbackReporter and the fragment's views;
 * owner.playbackReporter and loadingView must be non-null whenever events arrive.
 */
public class PlayerEventListener implements Player.Listener {

    /**
     * Fragment whose fields (playerManager, playerView, loadingView, playbackReporter, callback,
     * playWhenReady, needsRestore) are read or written on each event.
     */
    public final PlayerFragment owner;

    public PlayerEventListener(final PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTimelineChanged(final Timeline timeline, final int reason) {
        final PlayerFragment fragment = owner;
        final PlayerManager manager = fragment.playerManager;
        // Only a live stream gets past here; a null manager or a non-live stream leaves the
        // controls untouched.
        if (manager == null || !manager.isLive()) return;
        final boolean isLive = manager.isLive();
        if (isLive) {
            // For live content the rewind and fast-forward buttons are hidden, but only if the
            // view exists.
            if (fragment.playerView != null) {
                fragment.playerView.setShowRewindButton(false);
                fragment.playerView.setShowFastForwardButton(false);
            }
        } else {
            final View position = fragment.playerView.findViewById(R.id.exo_position);
            position.setVisibility(View.INVISIBLE);
            final View duration = fragment.playerView.findViewById(R.id.exo_duration);
            duration.setVisibility(View.GONE);
        }
        if (fragment.playerView == null) return;
        // The live tag is shown and its clicks go to a listener built around the fragment.
        final View tag = fragment.playerView.findViewById(R.id.tag_live);
        tag.setVisibility(View.VISIBLE);
        tag.setOnClickListener(new DispatchingClickListener(fragment));
    }

    @Override
    public void onPlayWhenReadyChanged(final boolean playWhenReady, final int playbackState) {
        // The playbackState argument is ignored; the play intent alone picks go or pause.
        updatePlayback(playWhenReady);
    }

    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        // States not listed below are ignored.
        switch (playbackState) {
            case Player.STATE_IDLE: {
                // Idle only hides the spinner and reports nothing to the reporter.
                owner.loadingView.setVisibility(View.GONE);
                break;
            }
            case Player.STATE_READY: {
                // Readiness is reported first, then the fragment's appParams are handed to the
                // callback if one is set.
                owner.playbackReporter.ready();
                final PlayerFragment fragment = owner;
                if (fragment.callback != null) {
                    fragment.callback.onAppParamsSet(fragment.appParams);
                }
                owner.loadingView.setVisibility(View.GONE);
                // Uses isPlaying instead of playWhenReady, so a player that is ready but paused
                // reports pause.
                updatePlayback(owner.playerManager.isPlaying());
                break;
            }
            case Player.STATE_BUFFERING: {
                owner.playbackReporter.buffer();
                owner.loadingView.setVisibility(View.VISIBLE);
                break;
            }
            case Player.STATE_ENDED: {
                // A resource flag picks the path: when true, the completion callback fires, or
                // nothing happens if callback is null; when false, the end is reported as a pause.
                if (owner.getResources().getBoolean(R.bool.AUTO_CLOSE_WHEN_ENDED)) {
                    PlayerCallback callback = owner.callback;
                    if (callback != null) {
                        callback.onCompleted();
                    }
                } else {
                    owner.playbackReporter.pause();
                }
                owner.loadingView.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Shared by the play-intent change, the ready state and a reported seek: true maps to go and
     * false maps to pause.
     */
    public final void updatePlayback(final boolean playWhenReady) {
        if (playWhenReady) {
            owner.playbackReporter.go();
        } else {
            owner.playbackReporter.pause();
        }
    }

    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
        // Passes the speed multiplier through as a float, where 1.0 is normal speed and 2.0 is
        // double speed.
        owner.playbackReporter.setRate(playbackParameters.speed);
    }

    @Override
    public void onPlayerError(final PlaybackException error) {
        // Both checks must hold: the error code must match, and a BehindLiveWindowException must
        // appear somewhere in the cause chain; a matching code with no such cause takes the
        // generic branch.
        boolean behindLiveWindow = false;
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof BehindLiveWindowException) {
                    behindLiveWindow = true;
                    break;
                }
            }
        }
        if (behindLiveWindow) {
            // Fell behind the live window: jump back to the live edge and restore the play state.
            final PlayerFragment fragment = owner;
            final PlayerManager manager = fragment.playerManager;
            // No player, or a null or empty URL, skips the seek; play state is still restored below.
            if (manager.player != null && !TextUtils.isEmpty(manager.getMrdpDataSource().resolvedUrl)) {
                manager.player.seekToDefaultPosition();
                // The error left the player idle; prepare it again from the live edge.
                manager.player.prepare();
            }
            // Puts back the play intent the fragment kept, so a paused stream stays paused after
            // the jump.
            final boolean playWhenReady = owner.playWhenReady;
            if (manager.player != null) {
                manager.player.setPlayWhenReady(playWhenReady);
            }
        } else {
            final PlayerFragment fragment = owner;
            if (fragment.callback != null) {
                fragment.callback.onPlayerError(error);
            }
            // With this flag set, the next seek discontinuity saves state instead of reporting a
            // seek.
            fragment.needsRestore = true;
        }
    }
    @Override
    public void onPositionDiscontinuity(final Player.PositionInfo oldPosition, final Player.PositionInfo newPosition, final int reason) {
        // Only user or API seeks count; automatic transitions and other discontinuity reasons
        // return here.
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
        if (owner.needsRestore) {
            owner.saveState();
        } else {
            owner.playbackReporter.seek();
            updatePlayback(owner.playerManager.isPlaying());
        }
    }

}
