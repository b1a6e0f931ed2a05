/*
 * A BroadcastReceiver that forwards local broadcasts with the action offline_broadcast_message to
 * a listener. register builds the receiver, which registers itself in its constructor. It then
 * adds the requested message keys to DownloadStateManager's registeredKeys and re-sends every
 * message left in the manager's queue.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import app.offline.DownloadStateManager;
import app.offline.OfflineUtils;

public class OfflineMessageReceiver extends BroadcastReceiver {
    public OfflineMessageListener listener;
    public LocalBroadcastManager localBroadcastManager;

    public interface OfflineMessageListener {
        void onMessage(Intent intent);
    }

    public static OfflineMessageReceiver register(Context context,
                                                  ArrayList<String> messageFilter,
                                                  OfflineMessageListener listener) {
        OfflineMessageReceiver receiver = new OfflineMessageReceiver(context, listener);
        DownloadStateManager manager = DownloadStateManager.instance;
        // With a null filter, no keys are added and the queue is left untouched.
        if (messageFilter != null) {
            for (String message : messageFilter) {
                if (!manager.registeredKeys.contains(message)) {
                    manager.registeredKeys.add(message);
                }
            }

            // Deliver messages queued before this receiver was registered.
            synchronized (manager) {
                // The queue is drained while holding the manager's monitor, pausing 100 ms before
                // each re-send.
                while (true) {
                    String pending = manager.messageQueue.poll();
                    if (pending == null) {
                        return receiver;
                    }
                    OfflineUtils.sleepQuietly(100L);
                    // Entries are comma separated: "name,5" sends name with {5}, and "name,5,40"
                    // sends {5, 40}. Any other number of parts sends the whole entry with no ints.
                    String[] parts = pending.split(",");
                    if (parts.length == 2) {
                        manager.sendBroadcast(context, false, parts[0],
                                new int[]{Integer.parseInt(parts[1])});
                    } else if (parts.length == 3) {
                        manager.sendBroadcast(context, false, parts[0],
                                new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                    } else {
                        manager.sendBroadcast(context, false, pending, new int[0]);
                    }
                }
            }
        }
        return receiver;
    }

    public OfflineMessageReceiver(Context context, OfflineMessageListener listener) {
        this.listener = listener;
        // Registration uses the application context's LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        localBroadcastManager.registerReceiver(this, new IntentFilter("offline_broadcast_message"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // listener must not be null; every received intent goes to it unchanged.
        listener.onMessage(intent);
    }
}
