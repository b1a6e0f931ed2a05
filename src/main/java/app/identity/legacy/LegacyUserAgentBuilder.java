/*
 * Builds the same user-agent layout as UserAgentBuilder, but reads extra name/value components
 * from a map and appends them after the app part.
 */
package app.identity.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Map;

import util.PathUtils;

public class LegacyUserAgentBuilder {

    public final Context context;
    public final String appId;

    public LegacyUserAgentBuilder(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    /**
     * moreComponents must not be null, since the loop iterates it directly; its parts appear in
     * the map's iteration order.
     */
    public String buildUserAgent(String platformUserAgent, String targetUserAgent, Map<String, String> moreComponents) {
        if (TextUtils.isEmpty(platformUserAgent)) {
            platformUserAgent = "";
        } else if (!platformUserAgent.endsWith(" ")) {
            platformUserAgent = PathUtils.concat(platformUserAgent, " ");
        }
        String toasterName = context.getPackageName();
        String toasterVersion = null;
        StringBuilder extraToasterInfo = new StringBuilder();
        if (!TextUtils.isEmpty(appId)) {
            extraToasterInfo.append("app").append("/").append(appId).append("; ");
        }
        // The target component is never added here; targetUserAgent is ignored.
        if (!TextUtils.isEmpty(null)) {
            extraToasterInfo.append("target/").append((String) null).append("; ");
        }
        for (Map.Entry<String, String> entry : moreComponents.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null or empty value are dropped, while keys are written as given.
            // Example: {"os"→"14", "x"→""} adds only "os/14; ".
            if (!TextUtils.isEmpty(value)) {
                extraToasterInfo.append(key).append("/").append(value).append("; ");
            }
        }
        try {
            toasterVersion = context.getPackageManager().getPackageInfo(toasterName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Version name stays null.
        }
        // With appId "abc" and the map above, the parentheses hold "app/abc; os/14; "; an empty
        // prefix makes the string start at AndroidToaster.
        return String.format("%sAndroidToaster/%s/%s (%s)", platformUserAgent, toasterName,
                toasterVersion, extraToasterInfo);
    }

}
