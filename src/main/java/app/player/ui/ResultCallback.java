/*
 * Reacts to two completion signals for the owning fragment. A skipped update runs a
 * TaskDispatcher, together with a new ResultCallback, on a single-thread executor created for that
 * call. Finished provisioning posts a DeferredTask to the activity's UI thread.
 */
package app.player.ui;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.TaskDispatcher;
import drm.provisioning.ProvisioningHelper;
import app.offline.support.DeferredTask;
import app.update.UpdateLauncher;

public final class ResultCallback implements UpdateLauncher.UpdateCompletionCallback, ProvisioningHelper.Action {
    public final PlayerFragment owner;

    public ResultCallback(final PlayerFragment owner, final int kind) {
        this.owner = owner;
    }

    @Override
    public void onUpdateSkipped() {
        final PlayerFragment fragment = owner;
        final Context context = fragment.getContext();
        final ResultCallback callback = new ResultCallback(fragment, 1);
        // A new executor is created on each skip, so separate skips run on separate threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new TaskDispatcher(context, callback));
        // The task still runs; its worker thread ends once it is done.
        executor.shutdown();
    }

    @Override
    public void afterProvisioning() {
        final PlayerFragment fragment = owner;
        // A fragment with no activity drops the deferred task without running it.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new DeferredTask(fragment));
        }
    }
}
