package org.test.flashtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.ThreadHelper;

import tools.AccessoryEditActivity;

/** Jobs 5, 8 and 36: the tool drawer and its editor, clearing the cache, about and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartPageToolsJobTest.DevicePackageManager.class)
public class StartPageToolsJobTest {

    /** As on a device: the system frees other apps' caches only for holders of CLEAR_APP_CACHE. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class DevicePackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            throw new SecurityException("android.permission.CLEAR_APP_CACHE required");
        }
    }

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
    }

    /** Opens the drawer with the tools button, as the user does, and hands back its rows. */
    static ListView openDrawer(StartPageActivity page) {
        StartPageJobTest.tap(page.findViewById(R.id.funItem_Layout));
        ListView list = page.findViewById(R.id.drawerListView);
        // The frames Android draws move the drawer in (Robolectric draws none).
        View drawer = page.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
        StartPageJobTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) t.add(((PopupItem) list.getAdapter().getItem(i)).text);
        return t;
    }

    static List<String> marked(ListView list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PopupItem item = (PopupItem) list.getAdapter().getItem(i);
            if (item.selected) t.add(item.text);
        }
        return t;
    }

    static void pick(ListView list, String title) {
        int i = titles(list).indexOf(title);
        assertTrue(title + " not in " + titles(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        StartPageJobTest.waitFor(() -> true);
    }

    @Test
    public void drawerOpensAToolAndTheEditorHidesOne() {
        StartPageActivity page = StartPageJobTest.startPage();
        ListView drawer = openDrawer(page);
        String converter = page.getString(R.string.converter_unit_converter);
        pick(drawer, converter);
        assertEquals(ConverterMainActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        StartPageJobTest.tap(page.findViewById(R.id.drawerEditBtn));
        Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(AccessoryEditActivity.class.getName(), edit.getComponent().getClassName());
        AccessoryEditActivity editor = Robolectric.buildActivity(AccessoryEditActivity.class, edit).setup().get();
        ListView tools = editor.findViewById(R.id.accessoryList);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            View row = tools.getAdapter().getView(i, null, tools);
            TextView box = row.findViewById(R.id.visibleCb);
            if (converter.equals(box.getText().toString())) box.performClick();
        }
        editor.findViewById(R.id.saveBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, null);
        StartPageJobTest.waitFor(() -> !titles(drawer).contains(converter));
        assertFalse(titles(drawer).contains(converter));
        assertTrue(titles(drawer).contains(page.getString(R.string.compass_label)));
    }

    @Test
    public void clearCacheEmptiesTheCacheAfterConfirming() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        File junk = new File(cache, "thumbs/a.jpg");
        junk.getParentFile().mkdirs();
        new FileOutputStream(junk).close();
        StartPageActivity page = StartPageJobTest.startPage();
        pick(openDrawer(page), page.getString(R.string.menu_item_clearcache));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartPageJobTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(junk.exists());
        assertEquals(page.getString(R.string.not_all_deleted_cache_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndUpdateOpensTheStorePage() {
        StartPageActivity page = StartPageJobTest.startPage();
        StartPageJobTest.tap(page.findViewById(R.id.about_tv));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.messageTv);
        assertTrue(message.getText().toString(), message.getText().toString().contains(
                ViewerSettings.getInstance().versionName));

        shadowOf(page).clickMenuItem(R.id.update);
        Intent market = shadowOf(page).getNextStartedActivity();
        assertEquals("market://details?id=org.dalvero.zipperplus", market.getDataString());
    }

    @Test
    public void exitFromTheDrawerClosesTheStartPage() {
        StartPageActivity page = StartPageJobTest.startPage();
        openDrawer(page);
        StartPageJobTest.tap(page.findViewById(R.id.drawerCloseBtn));
        assertTrue(page.isFinishing());
        // The exit marks the app as going away and schedules the process's end; the tests' process goes on.
        ViewerSettings.appExiting.set(false);
    }

    @Test
    public void drawerFilterMarksTheToolsWhoseNameHoldsTheText() {
        StartPageActivity page = StartPageJobTest.startPage();
        ListView drawer = openDrawer(page);
        page.findViewById(R.id.filterIv).performClick();
        ((EditText) page.findViewById(R.id.filterEd)).setText("VIEWER");
        StartPageJobTest.waitFor(() -> marked(drawer).size() > 0);
        assertEquals(Arrays.asList(page.getString(R.string.fun_comic_viewer), page.getString(R.string.text_viewer)), marked(drawer));
    }
}
