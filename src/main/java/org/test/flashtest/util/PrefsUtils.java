/*
 * Reads and writes app settings in one shared preferences file, and picks the typed accessor from
 * the runtime type of the default or stored value.
 */
package org.test.flashtest.util;

import android.content.SharedPreferences;

import org.test.flashtest.ImageViewerApp;

public abstract class PrefsUtils {

    /**
     * Opened when the class loads, so the application instance must already exist by the first use
     * of this class.
     */
    private static SharedPreferences preferences = ImageViewerApp.getInstance().getSharedPreferences("My_UserPreferences", 0);

    /**
     * The default value picks the accessor, so a null default or an unsupported type such as
     * Double throws IllegalArgumentException. For example, getPreference(k, 0) calls getInt and
     * returns an Integer.
     */
    public static Object getPreference(String key, Object defaultValue) {
        if (defaultValue instanceof String) {
            return preferences.getString(key, (String) defaultValue);
        }
        if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        }
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        }
        if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        }
        if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }
        throw new IllegalArgumentException("Unsupported type");
    }

    public static void setPreference(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            throw new IllegalArgumentException("Unsupported type");
        }
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }

}
