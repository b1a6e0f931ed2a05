package app.backpress;

import app.data.DatabaseHelper;

import androidx.activity.OnBackPressedDispatcher;

public interface BackPressOwner extends DatabaseHelper {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
