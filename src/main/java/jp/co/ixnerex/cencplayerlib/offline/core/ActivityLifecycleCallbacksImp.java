/*
 * Keeps a process-wide count of activities in the foreground for callers of isAnyActivityActive.
 * Above API 23 the count follows start and stop; at 23 and below it follows resume and pause. Each
 * version therefore increments and decrements on one matched pair of callbacks.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

public class ActivityLifecycleCallbacksImp implements Application.ActivityLifecycleCallbacks {

    /**
     * Written only under lock; volatile lets isAnyActivityActive read it without taking the lock.
     */
    public static volatile int activityCount = 0;

    public static final Object lock = new Object();

    public void onActivityStarted(Activity activity) {
        if (Build.VERSION.SDK_INT > 23) {
            synchronized (lock) {
                activityCount++;
            }
        }
    }

    public void onActivityStopped(Activity activity) {
        if (Build.VERSION.SDK_INT > 23) {
            synchronized (lock) {
                activityCount--;
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        if (Build.VERSION.SDK_INT <= 23) {
            synchronized (lock) {
                activityCount++;
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        if (Build.VERSION.SDK_INT <= 23) {
            synchronized (lock) {
                activityCount--;
            }
        }
    }

    /**
     * True while at least one counted start or resume has no matching stop or pause.
     */
    public static boolean isAnyActivityActive() {
        return activityCount != 0;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

}
