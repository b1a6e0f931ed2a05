/*
 * Hands out one random UUID string per preference store, created on first request and returned
 * unchanged after that.
 */
package app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class InstallationId {

    public static InstallationId create(Context context){
        return new InstallationId(PreferenceManager.getDefaultSharedPreferences(context),
                "application_id");
    }

    public final SharedPreferences prefs;
    public final String key;

    public InstallationId(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public String getOrCreateId() {
        String id = prefs.getString(key, null);
        if (id == null) {
            // Not yet assigned.
            id = UUID.randomUUID().toString();
            // apply() updates memory at once and writes to disk in the background, so later reads
            // here see the new id.
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

}
