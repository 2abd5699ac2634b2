package appinfo;

import android.graphics.Bitmap;

/**
 * A launcher entry of the shortcut maker's app list: the app's label, the launcher activity's
 * class and label, the package and the icon.
 */
public class AppInfo {
	private final String label;
	private final String activityName;
	private final String appName;
	private final String packageName;
	private final Bitmap icon;

	public AppInfo(String label, String activityName, String appName, String packageName, Bitmap icon) {
		this.label = label;
		this.activityName = activityName;
		this.appName = appName;
		this.packageName = packageName;
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	/** The launcher activity's label. */
	public String getName() {
		return appName;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return activityName;
	}

	public String getClassPath() {
		return activityName;
	}

	public Bitmap getIcon() {
		return icon;
	}
}
