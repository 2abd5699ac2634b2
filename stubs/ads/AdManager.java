/*
 * Stand-in for the ad service behind the app's banner slots (StartPage, browser tabs, root
 * explorer, system info). The ad network is not rebuilt: no banner is requested or shown, and
 * the slots stay as the layouts leave them.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AdManager {

    public static void init(Activity activity) {
    }

    public static void showBanner(Activity activity, ViewGroup adContainer, ViewGroup adLayout, ImageView selfAdView) {
    }

    public static void loadBanner(Activity activity, ViewGroup adContainer, ViewGroup adLayout, ImageView selfAdView) {
    }

    public static void loadAd(Activity activity, ViewGroup adContainer, ViewGroup adLayout, ImageView selfAdView) {
    }
}
