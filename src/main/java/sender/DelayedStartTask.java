package sender;

import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.ixnerex.cencplayerlib.player.logger.SenderService;

/**
 * One round of the sender service on its task thread: posts the pending notifications, tells the
 * SenderController (local broadcast "SenderService") so that it queues the next notification, and
 * runs again on the same handler after the service's remaining delay. Quitting the task thread
 * ends the rounds.
 */
public class DelayedStartTask implements Runnable {
    public final SenderService service;
    public final Handler handler;

    public DelayedStartTask(SenderService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void run() {
        service.postPendingNotify();
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("SenderService"));
        handler.postDelayed(this, service.getRemainingDelay());
    }
}
