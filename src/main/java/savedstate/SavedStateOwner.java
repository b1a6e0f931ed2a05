/*
 * Local alias of SavedStateRegistryOwner whose getSavedStateRegistry must never return null.
 */
package savedstate;

import androidx.annotation.NonNull;
import androidx.savedstate.SavedStateRegistry;

import androidx.savedstate.SavedStateRegistryOwner;

public interface SavedStateOwner extends SavedStateRegistryOwner {

    @NonNull
    SavedStateRegistry getSavedStateRegistry();
}
