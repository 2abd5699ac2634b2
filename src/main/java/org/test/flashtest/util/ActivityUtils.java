/*
 * Null-tolerant checks for whether an activity or context can no longer be used, plus a helper
 * that makes back presses finish an activity. isContextGone treats null as gone and consults
 * isActivityGone only when the context is an Activity; any other context counts as alive.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

abstract public class ActivityUtils {

  public static void registerBackHandler(final AppCompatActivity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The callback is added only on API 33 and later; on older versions nothing is registered.
      activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          activity.finish();
        }
      });
    }
  }

  /**
   * Gone means null, finishing or destroyed; a NullPointerException raised during these checks is
   * logged and also counts as gone.
   */
  public static boolean isActivityGone(Activity activity) {
    boolean ret = false;
    try {
      if (activity == null || activity.isFinishing()) {
        ret = true;
      } else {
        if (activity.isDestroyed()) {
          ret = true;
        }
      }
    } catch (NullPointerException e) {
      ret = true;
      AppLog.logThrowable(e);
    }
    return ret;
  }

  public static boolean isActivityAlive(Activity activity) {
    return !isActivityGone(activity);
  }

  public static boolean isContextGone(Context context) {
    boolean ret = false;
    if (context == null) {
      ret = true;
    } else {
      if (context instanceof Activity) {
        Activity activity = (Activity) context;
        ret |= isActivityGone(activity);
      }
    }
    return ret;
  }

}
