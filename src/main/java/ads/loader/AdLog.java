package ads.loader;

import android.util.Log;

/**
 * Debug log of the ad loader.
 */
final class AdLog {
  private static final String TAG = "Ads";

  private AdLog() {
  }

  static void debug(String message) {
    Log.d(TAG, message);
  }
}
