package appinfo;

import android.graphics.Bitmap;

/**
 * An exported activity of an app: a shortcut launches its class.
 */
public class ActivityEntry extends AppEntry {
	private final String activityName;

	public ActivityEntry(String appClassName, String activityName, String name, String packageName, Bitmap icon) {
		super(appClassName, name, packageName, icon);
		this.activityName = activityName;
	}

	@Override
	public String getClassName() {
		return activityName;
	}

	@Override
	public String getClassPath() {
		return activityName;
	}
}
