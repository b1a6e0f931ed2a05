/*
 * On a time-changed broadcast, starts a new thread that runs OfflineDateTimeCheckRunnable; other
 * actions are ignored.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OfflineTimeChangedReceiver extends BroadcastReceiver {
    public Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Holds the most recently received context.
        this.context = context;

        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            new Thread(new OfflineDateTimeCheckRunnable(this.context)).start();
        }
    }
}
