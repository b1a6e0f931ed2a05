/*
 * Decides whether an app update is offered and reports a CheckResult through kickCallback.
 * checkAndUpdate either takes a developer-set latest version or asks Play for update info.
 * decideUpdate then uses the first source that applies: developer dummy minimum and revoked
 * versions, Firebase Remote Config values, or the update types Play allows. The Play and Remote
 * Config steps finish asynchronously and return through the static entry points, so the callback
 * may arrive after checkAndUpdate has returned.
 */
package jp.co.ixnerex.cencplayerlib.appupdate.checker;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.Keep;

import com.gigaadvance.mrdp.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.update.UpdateChecker;

import app.config.ConfigUpdateListener;

import app.offline.support.BroadcastDispatcher;
import app.offline.support.CallbackDispatcher;
import dispatch.RemoteConfigDispatcher;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.fragment.app.FragmentActivity;

import devoptions.PreferenceHelper;

@Keep
public class AppUpdateMain extends UpdateChecker {
    public AppUpdateMain(Context context) {
        super(context);
    }

    public AppUpdateMain(Context context, UpdateChecker.UpdateCallback callback) {
        super(context, callback);
    }

    // entry points used by the listeners of the update info, of its failure and of the remote config
    public static void onCheckFailure(AppUpdateMain main, Exception e) {
        main.handleCheckFailure(e);
    }

    public static void onRemoteConfigResult(AppUpdateMain main, int latestReleaseCode, String minimumVersionName,
                                            String revokedVersions) {
        main.handleRemoteConfigResult(latestReleaseCode, minimumVersionName, revokedVersions);
    }

    public static void onUpdateInfo(AppUpdateMain main, FragmentActivity activity, AppUpdateInfo appUpdateInfo) {
        main.handleUpdateInfo(activity, appUpdateInfo);
    }

    @Override
    public void checkAndUpdate(FragmentActivity activity) {
        if (PreferenceHelper.getBoolean(context,
                context.getString(R.string.pref_key_overwrite_latest_version), false)) {
            // This path passes no update info, so unless the remote-config override or the remote
            // config flag applies, decideUpdate reports None.
            decideUpdate(extractVersionCode(getDummyLatestRelease("")), activity, null);
            return;
        }
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new CallbackDispatcher(this, activity))
                .addOnFailureListener(new BroadcastDispatcher(this));
    }

    private void handleUpdateInfo(FragmentActivity activity, AppUpdateInfo appUpdateInfo) {
        decideUpdate(appUpdateInfo.availableVersionCode(), activity, appUpdateInfo);
    }

    private void handleCheckFailure(Exception e) {
        // Any failure to get update info reports None without a version code; the exception is not
        // inspected.
        kickCallback(CheckResult.None);
    }

    private void handleRemoteConfigResult(int latestReleaseCode, String minimumVersionName,
                                          String revokedVersions) {
        try {
            // revokedVersions must be JSON array text such as ["1.2.3"]; malformed text reports
            // None instead of a computed status.
            JSONArray revokedVersionsArray = new JSONArray(revokedVersions);

            int minimumVersionCode = extractVersionCode(minimumVersionName);
            int currentVersionCode = getPackageInfo(context).versionCode;
            CheckResult status = getStatus(latestReleaseCode,
                    currentVersionCode, minimumVersionCode, revokedVersionsArray);
            kickCallback(status, latestReleaseCode);
        } catch (JSONException e) {
            e.printStackTrace();
            kickCallback(CheckResult.None);
        }
    }

    private void decideUpdate(int availableVersionCode, FragmentActivity activity,
                              AppUpdateInfo updateInfo) {
        // Stays None on every branch that reports it directly, except the developer override and
        // the flexible-update case.
        CheckResult status = CheckResult.None;
        if (PreferenceHelper.getBoolean(context,
                context.getString(R.string.pref_key_overwrite_remote_config), false)) {
            PackageInfo packageInfo = getPackageInfo(context);
            int currentVersionCode = packageInfo.versionCode;

            // 一旦minimum, revokedをダミー設定しておく
            int minimumVersionCode = extractVersionCode(getDummyMinimumVersion(""));
            JSONArray revokedVersions = getDummyRevokedArray("");
            status = getStatus(availableVersionCode, currentVersionCode, minimumVersionCode, revokedVersions);
            // Returning here makes the developer override win over both Remote Config and Play's
            // update info.
            kickCallback(status, availableVersionCode);
            return;
        }
        // With remote config enabled, Play's availability and update types are not consulted; the
        // available code goes to RemoteConfigDispatcher, and the status is decided later from the
        // fetched values.
        if (context.getResources().getBoolean(R.bool.use_remote_config_values)) {
            RemoteConfigDispatcher nextStep = new RemoteConfigDispatcher(this,
                    availableVersionCode);
            BroadcastDispatcher handler = new BroadcastDispatcher(nextStep);

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            // The XML defaults apply whenever the fetch fails or nothing has been activated yet.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            Task<Boolean> fetchTask = remoteConfig.fetchAndActivate();
            // Because the listener is bound to the activity, it is removed when the activity
            // stops, so a fetch that completes after that delivers no callback.
            fetchTask.addOnCompleteListener(activity, new ConfigUpdateListener(handler, remoteConfig));
            return;
        }

        // Reached with null info from the developer latest-version path, which then reports None.
        if (updateInfo == null) {
            kickCallback(status);
            return;
        }
        int updateAvailability = updateInfo.updateAvailability();
        // Any state other than UPDATE_AVAILABLE, such as an update already in progress, reports
        // None.
        if (updateAvailability != UpdateAvailability.UPDATE_AVAILABLE) {
            // No update: the caller still gets its callback.
            kickCallback(status);
            return;
        }

        // Flexible wins when both types are allowed. An immediate-only update yields ForceUpdate
        // without a version code, and neither type allowed yields None.
        if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            status = CheckResult.UpdateAvailable;
        } else if (updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            kickCallback(CheckResult.ForceUpdate);
            return;
        } else {
            kickCallback(status);
            return;
        }
        // Only the flexible case reaches here, reporting UpdateAvailable with the available code.
        kickCallback(status, availableVersionCode);
    }
}
