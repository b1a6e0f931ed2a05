package devoptions;

import android.content.Context;
import android.content.SharedPreferences;

import com.gigaadvance.mrdp.R;

import drm.provisioning.ProvisioningLogNames;

/**
 * The app's own preferences file: the developer options (the switch, the dummy versions and the
 * overwrite flags) that DevOptionsFragment edits and the update check reads.
 */
public class PreferenceHelper {

    /**
     * The name of the file, which DevOptionsFragment hands to its PreferenceManager. It is the
     * same file that holds the provisioning count.
     */
    public static String getPreferencesName(Context context) {
        return ProvisioningLogNames.getProvisioningLogName(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
    }

    /**
     * Whether the developer options are switched on; off until something stores the switch.
     */
    public static boolean isDevOptionsEnabled(Context context) {
        return getBoolean(context, context.getString(R.string.pref_key_use_dev_options), false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
