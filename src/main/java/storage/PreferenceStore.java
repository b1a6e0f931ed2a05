package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named preferences file. The type of the value (or of the
 * default) picks the typed getter or setter: Integer, Long, Boolean, Float or String.
 */
public class PreferenceStore {

    /**
     * Returns the value stored under key in the file, or defaultValue when nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Context context, String fileName, String key, T defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Object value;
        if (defaultValue instanceof Integer) {
            value = prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = prefs.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof String) {
            value = prefs.getString(key, (String) defaultValue);
        } else {
            throw new IllegalArgumentException("unsupported preference type: " + key);
        }
        return (T) value;
    }

    /**
     * Stores value under key in the file.
     */
    public static <T> void putValue(Context context, String fileName, String key, T value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            throw new IllegalArgumentException("unsupported preference type: " + key);
        }
        editor.apply();
    }
}
