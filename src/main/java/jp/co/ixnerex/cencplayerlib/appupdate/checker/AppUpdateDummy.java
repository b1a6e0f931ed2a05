/*
 * Runs the update check against fixed version strings instead of a store or remote source. The
 * latest and minimum versions go through the getDummy helpers and extractVersionCode, and the
 * revoked list goes through getDummyRevokedArray. getStatus compares these with the installed
 * versionCode, and kickCallback then reports the result together with the latest code.
 */
package jp.co.ixnerex.cencplayerlib.appupdate.checker;

import android.content.Context;

import androidx.annotation.Keep;

import org.json.JSONArray;

import app.update.UpdateChecker;

import androidx.fragment.app.FragmentActivity;

@Keep
public class AppUpdateDummy extends UpdateChecker {
    private static final String DUMMY_LATEST_VERSION = "1.2.4567.89";
    private static final String DUMMY_MINIMUM_VERSIONS = "1.2.3456.78";
    private static final String DUMMY_REVOKED_VERSIONS = "[\"1.2.3974.10\"]";

    public AppUpdateDummy(Context context) {
        super(context);
    }

    public AppUpdateDummy(Context context, UpdateChecker.UpdateCallback callback) {
        super(context, callback);
    }

    @Override
    public void checkAndUpdate(FragmentActivity activityContext) {
        int latestVersionCode = extractVersionCode(getDummyLatestRelease(DUMMY_LATEST_VERSION));
        int minimumVersionCode = extractVersionCode(getDummyMinimumVersion(DUMMY_MINIMUM_VERSIONS));
        JSONArray revokedVersions = getDummyRevokedArray(DUMMY_REVOKED_VERSIONS);

        // Only the installed versionCode can differ between runs; every other input comes from the
        // constants above.
        int currentVersionCode = getPackageInfo(context).versionCode;
        UpdateChecker.CheckResult status = getStatus(latestVersionCode,
                currentVersionCode, minimumVersionCode, revokedVersions);
        kickCallback(status, latestVersionCode);
    }
}
