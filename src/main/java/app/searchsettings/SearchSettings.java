package app.searchsettings;

import java.util.ArrayList;

/**
 * The text search's settings: folders and file extensions to search, the word, regex, case and
 * subfolder options, and the colours and text size the hits are shown with.
 */
public class SearchSettings {
	public ArrayList<String> directories = new ArrayList<String>();
	public ArrayList<String> extensions = new ArrayList<String>();
	public String searchWord = "";
	public boolean useRegex;
	public boolean ignoreCase = true;
	public boolean includeSubFolders = true;
	public int foregroundColor = 0xFF000000;
	public int backgroundColor = 0xFFFFEB3B;
	public int textSize = 14;
}
