/*
 * Wraps one private preferences file named "PreferenceStore", reached through a single shared
 * instance built on the application context.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. Every value is stored as a string; the typed getters parse it and return the
 * default when the key is missing or does not parse.
 */
public class PreferenceStore {

    private static PreferenceStore instance;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        // The application context keeps the shared instance from holding an activity.
        preferences = context.getApplicationContext().getSharedPreferences("PreferenceStore", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null)
            instance = new PreferenceStore(context);
        return instance;
    }

    public void putString(String key, String value) {
        // apply saves in the background; reads through this instance see the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key reads as "", which fails to parse and gives the default; " 42 " parses
            // as 42 after trim, while "4.5" or a number beyond the int range gives the default.
            return Integer.parseInt(preferences.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            // Follows the same rule as getInt, over the long range.
            return Long.parseLong(preferences.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, "").trim();
        // Case is ignored, so "TRUE" counts as true; anything else, such as "yes" or "1", gives
        // the default.
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }
}
