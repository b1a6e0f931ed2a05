package app.config;

import app.offline.support.BroadcastDispatcher;
import dispatch.RemoteConfigDispatcher;
import strings.PathBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;

/**
 * Completion callback for a remote config fetch. It forwards the minimum app version and the
 * revocation list to the app update checker.
 */
public class ConfigUpdateListener implements OnCompleteListener<Boolean> {
    public final MessageTarget holder;
    public final FirebaseRemoteConfig remoteConfig;

    public ConfigUpdateListener(MessageTarget messageTarget, FirebaseRemoteConfig firebaseRemoteConfig) {
        holder = messageTarget;
        remoteConfig = firebaseRemoteConfig;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        // A failed fetch leaves the activated or default values, which are passed on as well.
        PathBuilder.create("Config params updated: ").append(task.isSuccessful() && task.getResult());
        // The holder must be a BroadcastDispatcher whose target is a RemoteConfigDispatcher.
        // Otherwise the cast here throws ClassCastException.
        RemoteConfigDispatcher step = (RemoteConfigDispatcher) ((BroadcastDispatcher) holder).target;
        String minimumVersion = remoteConfig.getString("appVersion_minimum");
        String revocationList = remoteConfig.getString("appVersion_revocationList");
        AppUpdateMain.onRemoteConfigResult(step.appUpdateMain, step.availableVersionCode, minimumVersion, revocationList);
    }

}
