/*
 * Wraps androidx's SavedStateRegistryController for a SavedStateOwner: the constructor creates the
 * inner controller and caches its registry, performRestore checks the lifecycle state before
 * restoring, and performSave delegates unchanged.
 */
package savedstate;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateRegistryController {

    public final SavedStateOwner owner;
    public final SavedStateRegistry savedStateRegistry;
    public final androidx.savedstate.SavedStateRegistryController controller;

    public SavedStateRegistryController(SavedStateOwner owner) {
        this.owner = owner;
        this.controller = androidx.savedstate.SavedStateRegistryController.create(owner);
        this.savedStateRegistry = controller.getSavedStateRegistry();
    }

    public void performRestore(@Nullable Bundle savedState) {
        Lifecycle lifecycle = owner.getLifecycle();
        // The owner's lifecycle must be a LifecycleRegistry, or the cast throws
        // ClassCastException; restoring once the state has moved past INITIALIZED throws
        // IllegalStateException.
        if (((LifecycleRegistry) lifecycle).getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        controller.performRestore(savedState);
    }

    public void performSave(@NonNull Bundle outBundle) {
        controller.performSave(outBundle);
    }
}
