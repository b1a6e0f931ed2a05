package app.config;

import android.content.Context;

import app.offline.OfflineLicenseUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigInitTask implements OfflineLicenseUtils.LicenseCallback {

    public final Object first;
    public final Object second;
    public final Object target;
    public final Object third;

    // Results of the updates that succeeded in this process, keyed by content and revision.
    private static final Map<String, Object> results = new ConcurrentHashMap<>();

    public ConfigInitTask(Context contextWrapper, String str, String str2, String str3) {
        this.target = contextWrapper;
        this.first = str;
        this.second = str2;
        this.third = str3;
    }

    public Object execute() {
        try {
            OfflineLicenseUtils.updateLicenseRecord((Context) this.target, (String) this.first, (String) this.second, (String) this.third);
            results.put(cacheKey(), Boolean.TRUE);
            return Boolean.TRUE;
        } catch (Exception exception) {
            // failures are swallowed; null signals that the update did not succeed
            return null;
        }
    }

    /**
     * The result of an earlier successful update of the same content and revision, or null when
     * there is none and the update still has to run.
     */
    public Object findCached() {
        return results.get(cacheKey());
    }

    private String cacheKey() {
        return this.first + "/" + this.second;
    }
}
