package ga;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import app.defaults.DefaultAppHelper;
import org.test.flashtest.util.AppLog;

/**
 * An app that holds preferred (default) activities: its package, label and icon, and the intent
 * filters it is the default for.
 */
public class AppEntry {
	public String packageName;
	public String label;
	public Bitmap icon;
	public final ArrayList<IntentFilter> filters = new ArrayList<>();

	/** The label falls back to the package name when the app can't be read. */
	public void init(DefaultAppHelper helper, Context context, String packageName) {
		this.packageName = packageName;
		this.label = packageName;
		try {
			PackageManager pm = context.getPackageManager();
			label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		Drawable drawable = helper.getAppIcon(packageName);
		if (drawable instanceof BitmapDrawable) {
			icon = ((BitmapDrawable) drawable).getBitmap();
		}
	}

	public void addFilter(IntentFilter filter) {
		filters.add(filter);
	}
}
