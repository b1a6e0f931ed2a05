/*
 * Bound service that repeatedly fetches watermark data on its own background thread. Parameters
 * arrive either as the "api_params" extra of a start intent or by direct assignment from a bound
 * client. startPolling then starts a HandlerThread and posts a WatermarkPoller, which reposts
 * itself every getIntervalMs until finished is set.
 */
package app.watermark;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import config.ApiParams;

public class WatermarkService extends Service {

    public interface WatermarkListener {
    }

    /**
     * Converts apiParams.timeout from seconds to milliseconds, so 60 gives 60000, and a null
     * timeout gives the default of 120000. Once finished is set it returns 0.
     */
    public final int getIntervalMs() {
        if(finished) return 0;
        Integer timeout = apiParams.timeout;
        final int seconds = (timeout==null) ? DEFAULT_INTERVAL_MS/1000 : timeout.intValue();
        return seconds*1000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        apiParams = (ApiParams) intent.getSerializableExtra("api_params");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class LocalBinder extends Binder
    {
        // gives bound clients access to the running service
        public WatermarkService getService() {
            return WatermarkService.this;
        }

        public void startPolling() {
            WatermarkService outer = WatermarkService.this;

            // apiParams must be set before this runs. Each call creates a new thread and replaces
            // handler and pollTask.
            HandlerThread thread = new HandlerThread(outer.apiParams.packageName);
            thread.start();
            outer.handler = new Handler(thread.getLooper());
            // The first poll runs one interval after start, not at once.
            outer.handler.postDelayed(
                outer.pollTask = new WatermarkPoller(outer, thread),
                outer.getIntervalMs());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static final int DEFAULT_INTERVAL_MS = 120*1000;
    public static final int NONE = 0;

//  Handler of the thread that connects to the external web server.
    public Handler handler;
    public boolean finished = false;
    public WatermarkListener listener;
    public ApiParams apiParams;

    public Runnable pollTask;
    public final IBinder binder = new LocalBinder();
}
