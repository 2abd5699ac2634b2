package org.test.flashtest.customview;

import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import org.test.flashtest.util.AppLog;

/**
 * Base of the screens with a toolbar menu. Devices with a hardware menu key (Galaxy phones) hide
 * the toolbar's overflow button; initGalaxyMenu brings it back, so every menu item stays
 * reachable from the screen.
 */
public class GalaxyMenuAppCompatActivity extends MyAppCompatActivity {

    protected void initGalaxyMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
