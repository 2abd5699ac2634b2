package org.test.flashtest.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.DeviceUtil;

/** System info as the start page opens it: the facts list, the battery row and the build details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class SystemInfoJobTest {

    private static int row(ListView list, String label) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (label.equals(((TextView) v.findViewById(R.id.label)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String content(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void listsTheDeviceFactsAndOpensTheBuildDetails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a device's active network has a type name (Robolectric's default one has none)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 80)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("temperature", -55));
        SystemInfoAct info = Robolectric.buildActivity(SystemInfoAct.class, new Intent(app, SystemInfoAct.class)).setup().get();
        ListView list = info.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Build.ID, content(list, row(list, app.getString(R.string.build_id))));
        assertEquals(app.getString(R.string.good) + " (50%)", content(list, row(list, app.getString(R.string.battery))));
        assertTrue(content(list, row(list, app.getString(R.string.ram_memory))).contains(" / "));
        assertEquals("WIFI", content(list, row(list, app.getString(R.string.network))));

        int build = row(list, app.getString(R.string.build_id));
        list.performItemClick(null, build, build);
        Dialog details = ShadowDialog.getLatestDialog();
        ListView detailList = details.findViewById(R.id.listview);
        View model = null;
        for (int i = 0; i < detailList.getAdapter().getCount(); i++) {
            View v = detailList.getAdapter().getView(i, null, detailList);
            if ("Build model".equals(((TextView) v.findViewById(R.id.titleTv)).getText().toString())) {
                model = v;
            }
        }
        assertEquals(Build.MODEL, ((TextView) model.findViewById(R.id.contentTv)).getText().toString());

        // a battery below freezing, -5.5 degrees Celsius, reads as such in the battery details
        int battery = row(list, app.getString(R.string.battery));
        list.performItemClick(null, battery, battery);
        detailList = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        View temperature = detailList.getAdapter().getView(5, null, detailList);
        assertEquals("Temperature", ((TextView) temperature.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("-5.5\u00B0C / 22.10\u00B0F", ((TextView) temperature.findViewById(R.id.contentTv)).getText().toString());
    }

    /** A light screen reads as light after a theme lookup for an AppCompat dialog's context. */
    @Test
    public void lightScreenAfterAnAppCompatContextIsLight() {
        Context app = RuntimeEnvironment.getApplication();
        DeviceUtil.isLightTheme(new androidx.appcompat.view.ContextThemeWrapper(app, R.style.AppCompat_Black900));

        assertTrue(DeviceUtil.isLightTheme(new android.view.ContextThemeWrapper(app, R.style.Theme_AppCompat_Light)));
    }
}
