/*
 * Gives static access to one private preference file, and every write is applied asynchronously.
 */
package com.talbeto.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static SharedPreferences preferences;

    /**
     * Must run before any other method here, since they all dereference preferences.
     */
    public static void initPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public static void putString(String key, String value) {
        // A null value removes the key, so a later getString returns the caller's default.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void clear() {
        preferences.edit().clear().apply();
    }
}
