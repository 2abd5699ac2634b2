package org.test.flashtest.browser.dialog;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileBrowserActivity;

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
}
