/*
 * Turns an app component on or off through the PackageManager. It also reports whether a component
 * is explicitly enabled and can be resolved as an activity, with a shortcut for the web browser
 * download activity.
 */
package components;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

public abstract class ComponentUtils {
  /**
   * Both branches pass DONT_KILL_APP, so the app's running process stays alive when the state
   * changes.
   */
  public static void setEnabled(PackageManager pm, ComponentName compName, boolean enabled) {
    compName.getClassName();
    if (enabled) {
      pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);
    } else {
      pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP);
    }
  }

  public static boolean isEnabled(PackageManager pm, ComponentName compName) {
    int state = pm.getComponentEnabledSetting(compName);
    // The default state counts as not enabled here; only an explicit enabled state goes on to the
    // activity lookup.
    if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state) {
      try {
        pm.getActivityInfo(compName, 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        AppLog.logThrowable(e);
      }
    }
    return false;
  }

  public static boolean isDownloadActivityEnabled(Context context) {
    PackageManager pm = context.getPackageManager();
    ComponentName compName = new ComponentName(context, WebBrowserDownloadActivity.class);
    return isEnabled(pm, compName);
  }
}
