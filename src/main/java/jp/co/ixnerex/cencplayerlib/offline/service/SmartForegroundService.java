/*
 * Base for started, unbindable foreground services. Each onStartCommand counts the start per
 * concrete class in startCounts, creates the notification channel and enters the foreground once.
 * It also starts a single worker thread running DeferredTask if none exists, and hands the intent
 * to a TaskDispatcher on a fresh thread. isServiceRunning reports whether a class's count is
 * non-zero, and onDestroy waits for the worker before tearing down.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.dispatch.TaskDispatcher;

import java.util.concurrent.ConcurrentHashMap;

import app.offline.OfflineUtils;

import app.offline.support.DeferredTask;

public abstract class SmartForegroundService extends Service {

    /**
     * Keyed by concrete subclass, so each service type keeps its own count; the reads and writes
     * in this class happen under countLock.
     */
    public static ConcurrentHashMap<Class<? extends SmartForegroundService>, Integer> startCounts = new ConcurrentHashMap<>();

    public static final Object countLock = new Object();
    public static final Object startLock = new Object();
    public static final Object notificationLock = new Object();

    public Thread worker = null;
    public volatile boolean foregroundStarted = false;

    public static boolean isServiceRunning(Class<? extends SmartForegroundService> clazz) {
        synchronized (countLock) {
            Integer count = startCounts.get(clazz);
            return (null != count && 0 != count);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (countLock) {
            Integer count = startCounts.get(getClass());
            // The first start of a class stores 1, and later starts add one, so a third start
            // turns 2 into 3.
            if (null == count) {
                count = 1;
                startCounts.put(getClass(), count);
            } else {
                startCounts.replace(getClass(), count + 1);
            }
        }
        // startLock lets only one caller at a time set up the channel, foreground state and
        // worker, so at most one worker is created per instance.
        synchronized (startLock) {
            OfflineUtils.createNotificationChannel(getApplicationContext(), getChannelId(), getChannelName(), getChannelImportance());
            startForegroundIfNeeded();
            if (null == worker) {
                worker = new Thread(new DeferredTask(this));
                worker.start();
            }
        }
        // Each intent gets its own dispatcher thread, separate from the worker.
        TaskDispatcher dispatcher = new TaskDispatcher(this, intent);
        new Thread(dispatcher).start();
        // Not sticky: after killing the service, the system does not recreate it just to deliver a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#" + "onBind " + "do not use");
    }

    @Override
    public void onDestroy() {
        if (null != worker) {
            try {
                // Blocks until the worker thread finishes; an interrupt only ends the wait, and
                // worker is cleared either way.
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                worker = null;
            }
        }
        super.onDestroy();
    }

    public abstract String getChannelName();

    public abstract int getChannelImportance();

    public abstract String getChannelId();

    public abstract int getNotificationId();

    public abstract Notification createNotification();

    public abstract boolean isAppForeground();

    public final void startForegroundIfNeeded() {
        synchronized (notificationLock) {
            // Checking and setting foregroundStarted under notificationLock makes startForeground
            // run once per instance, however many starts arrive.
            if (!foregroundStarted) {
                foregroundStarted = true;
                startForeground(getNotificationId(), createNotification());
            }
        }
    }

    public abstract void onHandleIntent(Intent intent);

}
