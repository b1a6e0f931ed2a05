package app.config2;

import app.offline.support.BroadcastDispatcher;
import app.offline.support.ConfigTarget;
import app.session.Session;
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
        // getResult() throws if the task failed, so nothing below runs for a failed fetch.
        PathBuilder.create("Config params updated: ").append(task.getResult());
        // The holder must be a BroadcastDispatcher whose target is a Session that is also a
        // ConfigTarget. Otherwise a cast here or below throws ClassCastException.
        Session session = (Session) ((BroadcastDispatcher) holder).target;
        String minimumVersion = remoteConfig.getString("appVersion_minimum");
        String revocationList = remoteConfig.getString("appVersion_revocationList");
        ConfigTarget configTarget = (ConfigTarget) session;
        AppUpdateMain.applyVersionConfig((AppUpdateMain) configTarget.appUpdateMain, configTarget.callback, minimumVersion, revocationList);
    }

}
