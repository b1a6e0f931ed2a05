/*
 * Serves as both an offline-message listener and a preference-click listener. A preference click
 * is handed to DevOptionsFragment.runOnBackgroundThread, and its boolean becomes the click result;
 * the constructor only records an int in the final kind field.
 */
package app.firebase;

import android.content.Intent;

import androidx.preference.Preference;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment;

import app.offline.DownloadState;

public final class CallbackDispatcher implements OfflineMessageReceiver.OfflineMessageListener, Preference.OnPreferenceClickListener {
    public final int kind;
    public CallbackDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public void onMessage(Intent intent) {
        int status = DownloadState.overwriteTargetId;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return DevOptionsFragment.runOnBackgroundThread(preference);
    }
}
