package jp.co.ixnerex.toolbox.lifecycle;

import androidx.annotation.NonNull;

import a1.c_2;
import a1.f_2;

/**
 * Lifecycle observer whose callbacks all do nothing;
 * subclasses override only the ones they need.
 */
public class ResourceLifecycleBridge implements c_2 {

    /**
     * Every body here is empty, so an override in a subclass need not call super.
     */
    @Override
    public void b(@NonNull f_2 owner) {

    }

    @Override
    public void c(@NonNull f_2 owner) {

    }

    @Override
    public void a(@NonNull f_2 owner) {

    }

    @Override
    public void g(@NonNull f_2 owner) {

    }

    @Override
    public void e(@NonNull f_2 owner) {

    }

    @Override
    public void f(@NonNull f_2 owner) {

    }
}
