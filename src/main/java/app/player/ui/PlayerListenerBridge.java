/*
 * Implements PlaybackReporter.PlayerBridge and holds the owning fragment; it adds no methods of
 * its own.
 */
package app.player.ui;

import jp.co.ixnerex.cencplayerlib.player.core.PlaybackReporter;

public class PlayerListenerBridge implements PlaybackReporter.PlayerBridge {

    public final PlayerFragment owner;

    public PlayerListenerBridge(final PlayerFragment owner) {
        this.owner = owner;
    }
}
