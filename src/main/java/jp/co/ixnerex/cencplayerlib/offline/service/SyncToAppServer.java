/*
 * Starts queued RetakeLicenseService intents one at a time. While the service counts as running,
 * it re-posts itself on the shared handler after 1000 ms. Otherwise it waits 500 ms, starts the
 * head of pendingIntents, as a foreground service on API 26 and later, and re-posts itself while
 * intents remain. It expects at least one pending intent whenever the service is idle.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.offline.OfflineUtils;

public class SyncToAppServer implements Runnable {

        public final Context context;

        public SyncToAppServer(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (SmartForegroundService.isServiceRunning(RetakeLicenseService.class)) {
                RetakeLicenseService.handler.postDelayed(this, 1000L);
                return;
            } else {
                OfflineUtils.sleepQuietly(500);
                // next service start.
                Intent intent = RetakeLicenseService.pendingIntents.get(0);
                RetakeLicenseService.pendingIntents.remove(0);
                if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                if (0 != RetakeLicenseService.pendingIntents.size()) {
                    RetakeLicenseService.handler.postDelayed(this, 1000L);
                }
            }
        }
    }
