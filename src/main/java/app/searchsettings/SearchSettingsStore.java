package app.searchsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the text search's settings in the app's preferences; lists are stored one entry a line.
 */
public class SearchSettingsStore {
	private static final String PREFS = "text_search_settings";

	public static SearchSettings load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SearchSettings settings = new SearchSettings();
		settings.directories = split(prefs.getString("directories", ""));
		settings.extensions = split(prefs.getString("extensions", "txt"));
		settings.searchWord = prefs.getString("searchWord", "");
		settings.useRegex = prefs.getBoolean("useRegex", settings.useRegex);
		settings.ignoreCase = prefs.getBoolean("ignoreCase", settings.ignoreCase);
		settings.includeSubFolders = prefs.getBoolean("includeSubFolders", settings.includeSubFolders);
		settings.foregroundColor = prefs.getInt("foregroundColor", settings.foregroundColor);
		settings.backgroundColor = prefs.getInt("backgroundColor", settings.backgroundColor);
		settings.textSize = prefs.getInt("textSize", settings.textSize);
		return settings;
	}

	public static void save(Context context, SearchSettings settings) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("directories", TextUtils.join("\n", settings.directories))
				.putString("extensions", TextUtils.join("\n", settings.extensions))
				.putString("searchWord", settings.searchWord)
				.putBoolean("useRegex", settings.useRegex)
				.putBoolean("ignoreCase", settings.ignoreCase)
				.putBoolean("includeSubFolders", settings.includeSubFolders)
				.putInt("foregroundColor", settings.foregroundColor)
				.putInt("backgroundColor", settings.backgroundColor)
				.putInt("textSize", settings.textSize)
				.apply();
	}

	private static ArrayList<String> split(String text) {
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(text)) {
			list.addAll(Arrays.asList(text.split("\n")));
		}
		return list;
	}
}
