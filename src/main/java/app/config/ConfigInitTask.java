package app.config;

import android.content.Context;

import app.offline.OfflineLicenseUtils;

public final class ConfigInitTask implements OfflineLicenseUtils.LicenseCallback {

    public final Object first;
    public final Object second;
    public final Object target;
    public final Object third;

    public ConfigInitTask(Context contextWrapper, String str, String str2, String str3) {
        this.target = contextWrapper;
        this.first = str;
        this.second = str2;
        this.third = str3;
    }

    public Object execute() {
        try {
            OfflineLicenseUtils.updateLicenseRecord((Context) this.target, (String) this.first, (String) this.second, (String) this.third);
            return Boolean.TRUE;
        } catch (Exception exception) {
            // failures are swallowed; null signals that the update did not succeed
            return null;
        }
    }
}
