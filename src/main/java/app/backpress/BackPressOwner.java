/*
 * Lifecycle owner that also supplies the dispatcher used for back-press callbacks.
 */
package app.backpress;

import androidx.lifecycle.LifecycleOwner;

import androidx.activity.OnBackPressedDispatcher;

public interface BackPressOwner extends LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
