/*
 * Declares the events a player reports to its host: movie selection, answered with a boolean, plus
 * readiness, completion, config, messages, errors, controller visibility and stop.
 */
package app.player;

import com.google.android.exoplayer2.PlaybackException;

import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

public interface PlayerCallback {
    boolean onMovieSelected(Movie movie);
    void onPrepared();
    void onCompleted();
    void onAppParamsSet(PlayerConfig params);
    void onMessage(String message);
    void onPlayerError(PlaybackException error);
    void onControllerVisibilityChanged(int visibility);
    void onStop();
}
