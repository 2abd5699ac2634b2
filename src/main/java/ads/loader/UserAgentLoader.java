/*
 * Supplies the WebView default user agent and caches it in the admob_user_agent preferences file,
 * so later calls read the stored string instead of asking WebSettings again.
 */
package ads.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebSettings;

import ads.storage.MemoryUtil;

import java.util.concurrent.Callable;

public final class UserAgentLoader implements Callable<String> {
  public final Context context;

  public UserAgentLoader(Context context) {
    this.context = context;
  }

  @Override
  public final String call() {
    SharedPreferences sharedPreferences = context.getSharedPreferences("admob_user_agent", 0);
    // A missing key yields the empty default, and TextUtils.isEmpty treats that and null alike, so
    // both lead to a fresh lookup that is then stored.
    String userAgent = sharedPreferences.getString("user_agent", "");
    if (TextUtils.isEmpty(userAgent)) {
      AdLog.debug("User agent is not initialized on Google Play Services. Initializing.");
      userAgent = WebSettings.getDefaultUserAgent(context);
      MemoryUtil.commit(context, sharedPreferences.edit().putString("user_agent", userAgent), "admob_user_agent");
    } else {
      AdLog.debug("User agent is already initialized on Google Play Services.");
    }
    return userAgent;
  }
}
