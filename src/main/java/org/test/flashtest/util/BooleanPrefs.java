/*
 * Reads and writes boolean flags in the application's default SharedPreferences, with false
 * returned for absent keys.
 */
package org.test.flashtest.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.test.flashtest.ImageViewerApp;

public abstract class BooleanPrefs {

	public static boolean getBoolean(String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImageViewerApp.getInstance());
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * apply updates the in-memory values at once and writes to disk asynchronously, so a following
	 * getBoolean already sees the new value.
	 */
	public static void putBoolean(String key, boolean value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImageViewerApp.getInstance());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
}
