/*
 * Tracks a Loader's lifecycle in public flags (started, abandoned, isReset, stopPending,
 * contentChanged) that the lifecycle callbacks set and clear, and keeps the id given at
 * registration for toString. Its cancelLoad works on a TaskLoader view of this object: it clears
 * the pending task and cancels that task only when nothing is running. Subclasses share these
 * flags with the task machinery.
 */
package app.offline.loader;

import android.content.Context;

import androidx.loader.content.Loader;

import ui.support.AndroidUtils;

public class BaseLoader<D> extends Loader<D> {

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
        super(context);
        // Keeps the application context instead of the passed one, so this loader does not hold on
        // to an activity-level context.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Overridden by subclasses that take care of loaded data.
     */
    public void deliverResult(D data) {
        super.deliverResult(data);
    }

    @Override
    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        super.registerListener(id, listener);
        // Stored so toString can print it.
        loaderId = id;
    }

    @Override
    protected void onStartLoading() {
        started = true;
        abandoned = false;
        isReset = false;
    }

    @Override
    protected void onStopLoading() {
        started = false;
    }

    @Override
    protected void onAbandon() {
        abandoned = true;
    }

    @Override
    protected void onReset() {
        started = false;
        abandoned = false;
        isReset = true;
        stopPending = false;
        contentChanged = false;
    }

    /**
     * Attempts to cancel the pending load task.
     *
     * @return whether the task has been cancelled.
     */
    public boolean cancelLoad() {
    	// The cast throws ClassCastException if this loader is not a TaskLoader.
    	TaskLoader<D> taskLoader = (TaskLoader<D>)this;
        boolean cancelled = false;
        if (taskLoader.pendingTask != null) {
            // Records that the pending load was cancelled while the loader was stopped.
            if (!taskLoader.started) {
                taskLoader.stopPending = true;
            }
            // The pending task is cancelled only when no task is running. On success it becomes
            // runningTask, so its onCancelled callback reaches finishTask with runningTask ==
            // task, which clears it and starts the next pending task.
            if (taskLoader.runningTask == null) {
                TaskLoader<D>.LoadTask pending = taskLoader.pendingTask;
                cancelled = pending.cancel(false);
                if (cancelled) {
                    taskLoader.runningTask = taskLoader.pendingTask;
                }
            }
            // The pending slot is cleared whether or not cancellation succeeded.
            taskLoader.pendingTask = null;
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
