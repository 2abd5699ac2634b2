package org.test.flashtest.util;

import android.content.Context;

/**
 * The theme checks under the name most screens use; isLightTheme and isDarkTheme are
 * DeviceUtil's.
 */
public abstract class ThemeUtils extends DeviceUtil {

    /**
     * Light themes take the second icon set (icon mode 2), drawn for a light background.
     */
    public static boolean useAlternateIcons(Context context) {
        return isLightTheme(context);
    }
}
