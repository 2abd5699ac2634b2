package appinfo;

import android.graphics.Bitmap;

/**
 * An installed app in the shortcut maker's list: its application class, label, package and icon.
 */
public class AppEntry {
	private final String className;
	private final String name;
	private final String packageName;
	private final Bitmap icon;

	public AppEntry(String className, String name, String packageName, Bitmap icon) {
		this.className = className;
		this.name = name;
		this.packageName = packageName;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	/** The label the list search matches. */
	public String getLabel() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	/** The line shown under the label: the app's package. */
	public String getClassPath() {
		return packageName;
	}

	public Bitmap getIcon() {
		return icon;
	}
}
