/*
 * A concrete DefaultLifecycleObserver that can be added to a Lifecycle as is; each of its six
 * callbacks has an empty body.
 */
package jp.co.ixnerex.toolbox.lifecycle;

import androidx.annotation.NonNull;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Lifecycle observer whose callbacks all do nothing;
 * subclasses override only the ones they need.
 */
public class ResourceLifecycleBridge implements DefaultLifecycleObserver {

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {

    }

    /**
     * Once registered, callbacks arrive in the order create, start, resume and, on teardown,
     * pause, stop, destroy.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }
}
