/*
 * Lazily creates and stores one random UUID string; create() uses the same default preferences and
 * key as InstallationId.create, so both return the same id.
 */
package app.identity.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class LegacyInstallationId {

    public static LegacyInstallationId create(Context context){
        return new LegacyInstallationId(PreferenceManager.getDefaultSharedPreferences(context),
                "application_id");
    }

    public final SharedPreferences prefs;
    public final String key;

    public LegacyInstallationId(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public String getOrCreateId() {
        String id = prefs.getString(key, null);
        if (id == null) {
            // Not yet assigned.
            id = UUID.randomUUID().toString();
            // commit() writes to disk synchronously before returning, blocking the calling thread
            // until the write ends.
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

}
