/*
 * Application subclass whose only start-up work is registering one ActivityLifecycleCallbacksImp
 * for the process's activities.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import android.app.Application;

import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

public class ApplicationHelper extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksImp());
    }
}
