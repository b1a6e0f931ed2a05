package app.firebase;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.OptionalProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment;

import offline.OfflineStatus;

/**
 * One class implements several callback interfaces. kind is fixed at construction and picks the
 * branch inside each method, so one instance must only be used through the interface its constant
 * is grouped under.
 */
public final class CallbackDispatcher implements LibraryVersionComponent.VersionExtractor, Deferred.DeferredHandler, SuccessContinuation, OfflineMessageReceiver.OfflineMessageListener, Preference.OnPreferenceClickListener {
    public final int kind;
    public CallbackDispatcher(int kind) {
        this.kind = kind;
    }
    // VersionExtractor

    public static final CallbackDispatcher EXTRACT_DEVICE_NAME = new CallbackDispatcher(0);
    public static final CallbackDispatcher EXTRACT_APP_NAME = new CallbackDispatcher(1);

    // DeferredHandler
    public static final CallbackDispatcher HANDLE_OPTIONAL = new CallbackDispatcher(2);

    // SuccessContinuation
    public static final CallbackDispatcher THEN_CONFIG_CONTAINER = new CallbackDispatcher(3);
    public static final CallbackDispatcher THEN_FETCH_RESPONSE = new CallbackDispatcher(4);
    public static final CallbackDispatcher THEN_DEFAULT_FETCH = new CallbackDispatcher(5);

    public static final CallbackDispatcher EXTRACT_VERSION = new CallbackDispatcher(6);
    public static final CallbackDispatcher EXTRACT_USER_AGENT = new CallbackDispatcher(7);

    @Override
    public void onMessage(Intent intent) {
        int status = OfflineStatus.current;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // The returned flag tells the preference whether the click was handled.
        return DevOptionsFragment.handlePreferenceClick(p);
    }

    @Override
    public String extract(final Object arg) {
        // Only kind 0 has its own branch; every other kind, including 1, 6 and 7, takes the
        // default.
        switch (kind) {
            case 0:
                return FirebaseCommonRegistrar.d((Context) arg);
            default:
                return FirebaseCommonRegistrar.a((Context) arg);
        }
    }
    @Override
    public void handle(final Provider arg) {
        OptionalProvider.b(arg);
    }

    @Override
    public Task then(final Object arg) {
        // Kind 3 expects a ConfigContainer argument. Kind 4 and every other kind expect a
        // FetchResponse, so an argument of the wrong type throws ClassCastException.
        switch(kind) {
            case 3:
                return FirebaseRemoteConfig.e((ConfigContainer) arg);
            case 4:
                return FirebaseRemoteConfig.c((ConfigFetchHandler.FetchResponse) arg);
            default:
                return FirebaseRemoteConfig.a((ConfigFetchHandler.FetchResponse) arg);
        }
    }
}
