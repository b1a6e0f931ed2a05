package app.config2;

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

    public ConfigUpdateListener(MessageTarget messagetarget, FirebaseRemoteConfig firebaseremoteconfig) {
        holder = messagetarget;
        remoteConfig = firebaseremoteconfig;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        // A failed fetch leaves the activated or default values, which are passed on as well.
        PathBuilder.create("Config params updated: ").append(task.isSuccessful() && task.getResult());
        // The holder must be a BroadcastDispatcher whose target is a Session that is also a
        // ConfigTarget. Otherwise a cast here or below throws ClassCastException.
        RemoteConfigDispatcher session = (RemoteConfigDispatcher) ((BroadcastDispatcher) holder).target;
        String minimumVersion = remoteConfig.getString("appVersion_minimum");
        String revocationList = remoteConfig.getString("appVersion_revocationList");
        RemoteConfigDispatcher configTarget = (RemoteConfigDispatcher) session;
        AppUpdateMain.onRemoteConfigResult((AppUpdateMain) configTarget.appUpdateMain, configTarget.callback, minimumVersion, revocationList);
    }

}
