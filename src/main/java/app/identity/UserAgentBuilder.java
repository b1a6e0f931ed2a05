/*
 * Builds a user-agent string from a platform prefix, this package's name and version name, and
 * optional app and target parts inside parentheses.
 */
package app.identity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import util.PathUtils;

public class UserAgentBuilder {

    public final Context context;
    public final String appId;

    public UserAgentBuilder(Context context, String appId) {
        // Keeps the application context, so the builder holds no shorter-lived context such as an
        // activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public String buildUserAgent(String platformUserAgent, String targetUserAgent) {
        if (TextUtils.isEmpty(platformUserAgent)) {
            platformUserAgent = "";
        } else if (!platformUserAgent.endsWith(" ")) {
            platformUserAgent = PathUtils.concat(platformUserAgent, " ");
        }
        String toasterName = context.getPackageName();
        String toasterVersion = null;
        try {
            toasterVersion = context.getPackageManager().getPackageInfo(toasterName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Version name stays null.
        }
        StringBuilder extraToasterInfo = new StringBuilder();
        if (!TextUtils.isEmpty(appId)) {
            extraToasterInfo.append("app").append("/").append(appId).append("; ");
        }
        if (!TextUtils.isEmpty(targetUserAgent)) {
            extraToasterInfo.append("target/").append(targetUserAgent).append("; ");
        }
        // Example: prefix "Mozilla/5.0 ", appId "abc" and no target give "Mozilla/5.0
        // AndroidToaster/<package>/<version> (app/abc; )". Each part ends with "; ", and a missing
        // version name prints as "null".
        return String.format("%sAndroidToaster/%s/%s (%s)", platformUserAgent, toasterName,
                toasterVersion, extraToasterInfo);
    }

}
