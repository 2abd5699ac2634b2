package org.test.flashtest.browser.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileBrowserActivity;

import app.dialog.ListItem;
import app.filebrowser.copymove.CachedImage;
import tasks.Ui;

/** The file browser as the start page opens it on a folder (ScrollMain's "startpath"), and a finger on its rows. */
public final class BrowserAt {
    public final FileBrowserActivity activity;

    public BrowserAt(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class).putExtra("startpath", folder.getPath());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().get();
        activity = (FileBrowserActivity) main.getCurrentActivity();
    }

    public ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    public CachedImage item(String name) {
        for (int i = 0; activity.listAdapter != null && i < activity.listAdapter.getCount(); i++) {
            CachedImage item = (CachedImage) activity.listAdapter.getItem(i);
            if (item != null && name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /** Taps the row of that name once the folder lists it (a second tap on a file waits out the browser's 1 s debounce). */
    public void tap(String name) throws InterruptedException {
        Ui.until(name + " listed", () -> item(name) != null);
        Thread.sleep(1000);
        for (int i = 0; i < activity.listAdapter.getCount(); i++) {
            if (activity.listAdapter.getItem(i) == item(name)) {
                int p = i + list().getHeaderViewsCount();
                list().performItemClick(null, p, p);
                return;
            }
        }
    }

    /** Long-presses the row (answering "file menu" the first time) and picks the menu entry of that label. */
    public void fileMenu(String name, int label) throws InterruptedException {
        Ui.until(name + " listed", () -> item(name) != null);
        int p = 0;
        while (activity.listAdapter.getItem(p) != item(name)) {
            p++;
        }
        Ui.longPress(list(), p + list().getHeaderViewsCount());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d.findViewById(R.id.popupMenuLayout) != null) {
            d.findViewById(R.id.popupMenuLayout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowDialog.getLatestDialog();
        }
        ListView menu = (ListView) d.findViewById(R.id.listview);
        Thread.sleep(600); // the browser drops menu picks within 500 ms of the last one
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (activity.getString(label).contentEquals(((ListItem) menu.getAdapter().getItem(i)).label)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(label));
    }
}
