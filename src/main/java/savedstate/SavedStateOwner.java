package savedstate;

import androidx.annotation.NonNull;
import androidx.savedstate.SavedStateRegistry;

import a1.f_2;

/**
 * The controller calls getLifecycle on this owner during restore, so it must be available before
 * restore runs.
 */
public interface SavedStateOwner extends f_2 {

    @NonNull
    SavedStateRegistry getSavedStateRegistry();
}
