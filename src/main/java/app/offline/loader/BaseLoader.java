package app.offline.loader;

import android.content.Context;

import ui.support.AndroidUtils;

public class BaseLoader<D> {

    public static interface LoadListener<D> {

    }

    public int loaderId;
    public LoadListener<D> listener;
    public boolean started = false;
    public boolean abandoned = false;
    public boolean isReset = true;
    public boolean stopPending = false;
    public boolean contentChanged = false;
    public Context context;

    public BaseLoader(Context context) {
        // Holds the application context, so the loader never keeps an Activity alive.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Overridden by subclasses that take care of loaded data.
     */
    public void deliverResult(D data) {
        throw null;
    }

    /**
     * Attempts to cancel the pending load task.
     *
     * @return whether the task has been cancelled.
     */
    public boolean cancelLoad() {
    	// Only TaskLoader subclasses can call this; any other subclass throws ClassCastException.
    	TaskLoader<D> thisObject = (TaskLoader<D>)this;
        boolean cancelled = false;
        if (thisObject.pendingTask != null) {
            if (!thisObject.started) {
                thisObject.stopPending = true;
            }
            // Only a task that has not started can be cancelled here. Recording it as runningTask
            // lets onCancelled, through finishTask, match it and clear it.
            if (thisObject.runningTask == null) {
                TaskLoader<D>.LoadTask pending = thisObject.pendingTask;
                // false: a task already executing is not interrupted.
                cancelled = pending.cancel(false);
                if (cancelled) {
                    thisObject.runningTask = thisObject.pendingTask;
                }
            }
            // The pending task is dropped even when cancelling it failed.
            thisObject.pendingTask = null;
        }
        return cancelled;
    }
  
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        AndroidUtils.appendIdentity(this, sb);
        sb.append(" id=");
        sb.append(loaderId);
        sb.append("}");
        return sb.toString();
    }
}
