package app.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

/**
 * One provider class serves two constructor shapes. kind records which constructor ran and decides
 * how first and second are cast in get.
 */
public final class ProviderFactory implements Provider {
    public final int kind;
    public final Object first, second;
    public ProviderFactory(FirebaseApp instance, Context context) {
        this.kind = 0;
        this.first = instance;
        this.second = context;
    }
    public ProviderFactory(ComponentRuntime runtime, Component component) {
        this.kind = 1;
        this.first = runtime;
        this.second = component;
    }

    @Override
    public Object get() {
        switch (kind) {
        case 0:
            return FirebaseApp.a(
                    (FirebaseApp) first,
                    (Context) second
            );
        // Only the two constructors set kind, so any value reaching this branch is always 1.
        default:
            return ComponentRuntime.a(
                    (ComponentRuntime) first,
                    (Component) second
            );
        }
    }
}
