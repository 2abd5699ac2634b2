/*
 * Decides whether a context uses a light or a dark theme by reading its theme resource id through
 * reflection and matching that id against fixed lists of style ids. getThemeResId caches the
 * reflected method in a static field. It returns -1 when neither the platform lookup nor the
 * AppCompat ContextThemeWrapper lookup succeeds, and both checks then fall back to the appTheme
 * value from ViewerSettings.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

import java.lang.reflect.Method;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;

/**
 * 테마 관련 util class.<br>
 *
 */
public abstract class DeviceUtil {

    /**
     * Cached across calls and shared by all contexts; it is replaced whenever a context is not an
     * instance of the class that declares it.
     */
    private static Method themeResIdMethod;

    @SuppressWarnings("SameParameterValue")
    private static int getThemeResId(Context context) {
        int themeResId = -1;
        try {
            // The lookup is redone when the cached method belongs to a class the context is not an
            // instance of, because invoking it on such a receiver would throw.
            if(themeResIdMethod == null || !themeResIdMethod.getDeclaringClass().isInstance(context)) {
                Method method = ContextThemeWrapper.class.getMethod("getThemeResId");
                method.setAccessible(true);
                themeResIdMethod = method;
            }
            themeResId = (Integer) themeResIdMethod.invoke(context);
        } catch(Exception e) {
            AppLog.logThrowable(e);
            // Second attempt after any failure of the platform lookup or call: the AppCompat
            // ContextThemeWrapper method is tried and becomes the cached method for later calls.
            try {
                Method method = androidx.appcompat.view.ContextThemeWrapper.class.getMethod("getThemeResId");
                method.setAccessible(true);
                themeResIdMethod = method;
                themeResId = (Integer) themeResIdMethod.invoke(context);
            } catch(Exception e2) {
                AppLog.logThrowable(e2);
            }
        }
        // Stays -1 if both attempts throw.
        return themeResId;
    }

    /**
     * A null context gives false without touching reflection.
     */
    public static boolean isLightTheme(Context context) {
        if(context != null) {
            int themeResId = getThemeResId(context);

            // -1 means the theme is unknown. appTheme 2 or 3 then counts as light, and any other
            // value falls through to the list, where -1 matches no style.
            if(themeResId == -1) {
                switch(ViewerSettings.getInstance().appTheme) {
                    case 2:
                    case 3:
                        return true;
                }
            }

            // A known id that is in neither list makes both isLightTheme and isDarkTheme return
            // false.
            if(themeResId == R.style.Theme_AppCompat_Light
                    || themeResId == androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog
                    || themeResId == androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
                    || themeResId == androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar
                    || themeResId == R.style.AppCompat_NoActionBar_White
                    || themeResId == R.style.Theme_AppCompat_Light_CustomOptionMenu
                    || themeResId == R.style.Theme_AppCompat_Light_Dark
                    || themeResId == R.style.Theme_AppCompat_Light_NoActionBar_Dark
                    || themeResId == R.style.MainActivityTheme
                    || themeResId == R.style.MainActivity_ActionBar_Theme
                    || themeResId == R.style.Theme_AppCompat_Light_Dialog_Lunars
                    || themeResId == R.style.Theme_AppCompat_Light_NoActionBar_Lunars
                    || themeResId == R.style.Theme_AppCompat_Light
                    || themeResId == androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog
                    || themeResId == androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
                    || themeResId == androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar
                    || themeResId == R.style.Theme_UnZipWorkingMgrDialog
                    || themeResId == R.style.Theme_DialogCommonSkin
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isLightTheme, this wraps its checks in a try block, logs any exception and returns
     * false.
     */
    public static boolean isDarkTheme(Context context) {
        if(context != null) {
            try {
                int themeResId = getThemeResId(context);

                // With the theme unknown, only appTheme 1 counts as dark.
                if(themeResId == -1) {
                    switch(ViewerSettings.getInstance().appTheme) {
                        case 1:
                            return true;
                    }
                }

                // Example: an id of -1 with appTheme 2 reaches here and returns false, since -1
                // matches none of these styles.
                return themeResId == R.style.AppCompat_NoActionBar_Black900
                        || themeResId == R.style.AppCompat_Black900
                        || themeResId == R.style.AppCompat_Dialog_Black900
                        || themeResId == R.style.AppCompat_AlertDialog_Black900
                        ;
            } catch(Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return false;
    }
}
