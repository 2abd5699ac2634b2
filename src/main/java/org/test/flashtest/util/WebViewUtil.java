/*
 * Helpers for tearing down a WebView, running JavaScript in it with the result logged, and
 * persisting cookies.
 */
package org.test.flashtest.util;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public abstract class WebViewUtil {

    /**
     * The view is detached from its parent before destroy. Every exception is swallowed, including
     * the one a null webView causes.
     */
    public static void destroyWebView(WebView webView) {
        try {
            ViewParent parent = webView.getParent();
            if ((parent instanceof ViewGroup) && parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.setFocusable(true);
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            //ignore
        }
    }

    private static final String TAG = "m1";

    private static void logJs(String message) {
        AppLog.logDebug(TAG, message);
    }

    public static void evaluateScript(WebView webView, String script) {
        webView.evaluateJavascript(script, result -> {
            //下面的result為js返回值，是一個json字串
            logJs(result);
        });
    }

    /**
     * Below API 21 it uses CookieSyncManager.sync, which throws unless that instance was created
     * earlier. From API 21 CookieManager.flush writes cookies to storage. Failures are only
     * logged.
     */
    public static void flushCookies() {
        CookieManager cookieManager = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                cookieManager = CookieManager.getInstance();
                cookieManager.flush();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

}
