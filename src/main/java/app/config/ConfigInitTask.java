package app.config;

import android.content.Context;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.Date;

import app.offline.OfflineLicenseUtils;

public final class ConfigInitTask implements Continuation, OfflineLicenseUtils.LicenseCallback {

    public final Object first;
    public final Object second;
    public final Object target;
    public final Object third;

    public ConfigInitTask(ConfigFetchHandler configFetchHandler, Task task, Task task2, Date date) {
        this.target = configFetchHandler;
        this.first = task;
        this.second = task2;
        this.third = date;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) {
        return ConfigFetchHandler.a((ConfigFetchHandler) this.target, (Task) this.first, (Task) this.second, (Date) this.third, task);
    }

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
