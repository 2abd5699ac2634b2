/*
 * Reads and writes single int values in the app's default shared preferences.
 */
package org.dalvero.rgbmixer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PrefsHelper {
    static void saveInt(String key, int value, Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        // apply() writes to disk in the background, so a save from a slider drag does not block
        // the UI thread.
        edit.apply();
    }

    static int loadInt(String key, Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A key that was never saved reads as 0, so every channel starts at 0 on first use.
        return preferences.getInt(key, 0);
    }
}
