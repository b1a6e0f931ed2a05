package app.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.Callable;

public final class RemoteConfigCallable implements Callable {

    public final int mode;
    public final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigCallable(FirebaseRemoteConfig remoteConfig, int i) {
        this.mode = i;
        this.remoteConfig = remoteConfig;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.mode) {
            case 0:
                return FirebaseRemoteConfig.d(this.remoteConfig);
            default:
                return this.remoteConfig.getInfo();
        }
    }
}
