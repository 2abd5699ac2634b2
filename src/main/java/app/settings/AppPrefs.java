/*
 * Reads and writes app settings in Android SharedPreferences. Static helpers take any key and use
 * the default preferences file. Instance methods on the eagerly created singleton use fixed keys,
 * mostly in the default file; the sort settings and the no-Flash dialog flag are kept in a
 * separate private file named by prefFileName. Each writer opens an editor, puts one value and
 * calls apply, so a value must be read back from the same file, key and type it was written with.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.test.flashtest.util.AppLog;

public class AppPrefs {
	
	//shared preference file name
	private final String prefFileName = "SWF_VIEWER_PREF";
	/**
	 * These are stored key strings: renaming one leaves values saved under the old name
	 * unreadable.
	 */
	private final String noSeeNoFlashKey = "NO_SEE_NOFLASH_DLG";
	private final String sortBaseTypeKey = "SORT_BASE_TYPE_KEY";
	private final String sortBaseAscKey = "SORT_BASE_ASC_KEY";
	private final String searchTypeKey = "SEARCH_TYPE_KEY";
	private final String searchTargetFolderKey = "SEARCH_TARGET_FOLDER_KEY";
	private final String searchIncludeSubfolderKey = "SEARCH_INCLUDE_SUBFORLDER_KEY";
	private final String searchUseChosongKey = "SEARCH_USE_CHOSONG_KEY";
	private final String searchContainKey = "SEARCH_CONTAIN_KEY";
	private final String searchBeginKey = "SEARCH_BEGIN_KEY";
	private final String searchEndKey = "SEARCH_END_KEY";
	private final String searchFileScopeKey = "SEARCH_FILE_SCOPE_KEY";
	private final String imgViewFullscreenKey = "IMGVIEW_FULLSCREEN";
	
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static AppPrefs _instance = new AppPrefs();
	private AppPrefs() {
		
	}
	
	public static AppPrefs getInstance() {
		return _instance;
	}
	
	/**
	 * apply updates the in-memory values at once, so a read right after this sees the new value
	 * even though the disk write may still be pending.
	 */
	public static void putBooleanPref(Context ctx, String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putBoolean(key, value);
		prefsPrivateEditor.apply();
	}

	/**
	 * Puts every key into one editor and applies once; a null or empty list writes nothing.
	 */
	public static void putBooleanForAll(Context ctx, List<String> keyList, boolean value) {
		if(keyList != null && keyList.size() > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			for(String key : keyList) {
				prefsPrivateEditor.putBoolean(key, value);
			}
			prefsPrivateEditor.apply();
		}
	}

	public static void putIntPref(Context ctx, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putInt(key, value);
		prefsPrivateEditor.apply();
	}
	
	public static void putStringPref(Context ctx, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putString(key, value);
		prefsPrivateEditor.apply();
	}
	
	public static boolean getBooleanPref(Context ctx, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * getBooleanPref is this same call with false as the default.
	 */
	public static boolean getBooleanPrefOr(Context ctx, String key, boolean dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(key, dval);
	}
	
	/**
	 * A missing key yields 1, not 0; use getIntPrefOr for another default.
	 */
	public static int getIntPref(Context ctx, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt(key, 1);
	}
	
	public static int getIntPrefOr(Context ctx, String key, int dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt(key, dval);
	}

	/**
	 * Reads the value as a string and parses it. If the key holds another type, getString throws
	 * ClassCastException, and unparsable text throws NumberFormatException; both are caught, so
	 * dval is returned. For example, stored "12" gives 12 and stored "x" gives dval.
	 */
	public static int getIntPrefSafe(Context ctx, String key, int dval) {
		int result = dval;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
			String strVal = prefs.getString(key, String.valueOf(dval));
			result = Integer.parseInt(strVal);
		}
		catch(Exception e) {
			AppLog.logThrowable(e);
		}
		return result;
	}
	
	/**
	 * A missing key yields null, so callers must check for it.
	 */
	public static String getStringPref(Context ctx, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(key, null);
	}
	
	public static String getStringPrefOr(Context ctx, String key, String dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(key, dval);
	}
	
	/**
	 * contains is true for a value of any type, including one the typed getters here would fail to
	 * read.
	 */
	public static boolean hasPref(Context ctx, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	return prefs.contains(key);
	}
	
	/**
	 * Reads searchIncludeSubfolderKey from the default file, the same place
	 * putSearchIncludeSubfolder writes it.
	 */
	public boolean getIncludeSubfolder(Context ctx, boolean dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(searchIncludeSubfolderKey, dval);
	}

	/**
	 * This literal key must match the one in putShowLineNumber and hasShowLineNumber; the result
	 * is false when unset.
	 */
	public boolean getShowLineNumber(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("pref_show_linenumber", false);
	}

	/**
	 * Each open-with flag has its own literal key and takes the caller's default.
	 */
	public boolean getOpenWithImage(Context ctx, boolean dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("PREF_OPEN_WITH_IMG_KEY", dval);
	}
	
	/**
	 * Highlighting is on by default, unlike the line-number flag.
	 */
	public boolean getSyntaxHighlight(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("pref_syntax_highlight", true);
	}
	
	public boolean getOpenWithText(Context ctx, boolean dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("PREF_OPEN_WITH_TEXT_KEY", dval);
	}
	
	public boolean getOpenWithZip(Context ctx, boolean dval) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("PREF_OPEN_WITH_ZIP_KEY", dval);
	}
	
	/**
	 * Reads the private prefFileName file, not the default one; a missing value reads as true.
	 */
	public boolean getNoSeeNoFlashDlg(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		return prefs.getBoolean(noSeeNoFlashKey, true);
	}
	
	/**
	 * Font size is kept as a string, and getFontSize reads it back with getString, so both sides
	 * must stay string-typed.
	 */
	public void putFontSize(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putString("pref_font_size", val);
		prefsPrivateEditor.apply();
	}
	
	public void putFontType(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putString("pref_font_type", val);
		prefsPrivateEditor.apply();
	}
	
	public void putImgViewFullscreen(Context ctx, boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putBoolean(imgViewFullscreenKey, val);
		pref.apply();
	}
	
	public void putSearchIncludeSubfolder(Context ctx, boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putBoolean(searchIncludeSubfolderKey, val);
		pref.apply();
	}
	
	/**
	 * Stored with putInt, so getSearchFileScope must read it with getInt. getIntPrefSafe on this
	 * key would hit a ClassCastException and fall back to its default.
	 */
	public void putSearchFileScope(Context ctx, int val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putInt(searchFileScopeKey, val);
		pref.apply();
	}
	
	public void putSearchTargetFolder(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putString(searchTargetFolderKey, val);
		pref.apply();
	}
	
	/**
	 * Like the file scope, stored as an int under searchTypeKey for getSearchType to read.
	 */
	public void putSearchType(Context ctx, int val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putInt(searchTypeKey, val);
		pref.apply();
	}
	
	/**
	 * Sort settings go to the private file, so getSortBaseAsc and getSortBaseType must read that
	 * same file.
	 */
	public void putSortBaseAsc(Context ctx, boolean val) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putBoolean(sortBaseAscKey, val);
		pref.apply();
	}
	
	public void putSortBaseType(Context ctx, int val) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putInt(sortBaseTypeKey, val);
		pref.apply();
	}
	
	/**
	 * Writes to the private file, where getNoSeeNoFlashDlg reads it.
	 */
	public void putNoSeeNoFlashDlg(Context ctx, boolean val) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor pref = prefs.edit();
		pref.putBoolean(noSeeNoFlashKey, val);
		pref.apply();
	}
	
	public void putZipEncoding(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putString("pref_zip_encoding2", val);
		prefsPrivateEditor.apply();
	}

	public void putShowLineNumber(Context ctx, boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putBoolean("pref_show_linenumber", val);
		prefsPrivateEditor.apply();
	}
	
	public void putSyntaxHighlight(Context ctx, boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putBoolean("pref_syntax_highlight", val);
		prefsPrivateEditor.apply();
	}
	
	public String getAnimationType(Context ctx, String def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("animationtype", def);
	}
	
	public String getFontSize(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("pref_font_size", val);
	}

	public String getFontType(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("pref_font_type", val);
	}
	
	/**
	 * The quality is stored as a string and parsed here. A missing key parses the default, an
	 * empty string gives 0 instead of def, and non-numeric text throws NumberFormatException to
	 * the caller, since nothing here catches it.
	 */
	public int getImageQuality(Context ctx, int def) {
		int ret = 0;
		String IMAGE_QUALITY_KEY = "pref_image_quality_key";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String tmpStr = prefs.getString(IMAGE_QUALITY_KEY, String.valueOf(def));
		if(tmpStr != null && tmpStr.length() > 0)
			ret = Integer.parseInt(tmpStr);
		return ret;
	}
	
	/**
	 * Stored as a string and returned without parsing, unlike orientation and rotate.
	 */
	public String getScreenMode(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("screen_mode_key", val);
	}
	
	/**
	 * Same string-then-parse steps as getImageQuality, so a missing key returns def and an empty
	 * string returns 0.
	 */
	public int getScreenOrientation(Context ctx, int def) {
		String SCREEN_ORIENTATION_KEY = "screen_orientation_key";
		int result = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String tmpStr = prefs.getString(SCREEN_ORIENTATION_KEY, String.valueOf(def));
		if(tmpStr != null && tmpStr.length() > 0)
			result = Integer.parseInt(tmpStr);
		return result;
	}
	
	/**
	 * Same pattern for the rotate key; for example, stored "2" returns 2.
	 */
	public int getScreenRotate(Context ctx, int def) {
		String SCREEN_ROTATE_KEY = "screen_rotate_key";
		int result = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String tmpStr = prefs.getString(SCREEN_ROTATE_KEY, String.valueOf(def));
		if(tmpStr != null && tmpStr.length() > 0)
			result = Integer.parseInt(tmpStr);
		return result;
	}
	
	public int getSearchFileScope(Context ctx, int def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt(searchFileScopeKey, def);
	}
	
	public String getSearchTargetFolder(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(searchTargetFolderKey, val);
	}
	
	public int getSearchType(Context ctx, int def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt(searchTypeKey, def);
	}
	
	/**
	 * dval is returned when the private file has no entry for the key.
	 */
	public boolean getSortBaseAsc(Context ctx, boolean dval) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		return prefs.getBoolean(sortBaseAscKey, dval);
	} 
	
	public int getSortBaseType(Context ctx, int def) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		return prefs.getInt(sortBaseTypeKey, def);
	}
	
	/**
	 * Reads pref_zip_encoding2, the key putZipEncoding writes.
	 */
	public String getZipEncoding(Context ctx, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("pref_zip_encoding2", val);
	}
	
	/**
	 * Lets callers tell a stored font size from the default that getFontSize would return.
	 */
	public boolean hasFontSize(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	return prefs.contains("pref_font_size");
	}

	public boolean hasFontType(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.contains("pref_font_type");
	}

	public boolean hasShowLineNumber(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.contains("pref_show_linenumber");
	}

	/**
	 * True once putSyntaxHighlight has stored any value, even false, which getSyntaxHighlight
	 * alone cannot show because its default is true.
	 */
	public boolean hasSyntaxHighlight(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.contains("pref_syntax_highlight");
	}
}
