package listeners;

import app.firebase.CallbackDispatcher;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

/**
 * Shared listener instances.
 */
public final class DefaultListeners {
    private DefaultListeners() {
    }

    /** Hears the offline messages and does nothing with them. */
    public static final OfflineMessageReceiver.OfflineMessageListener MESSAGE_LISTENER = new CallbackDispatcher(0);
}
