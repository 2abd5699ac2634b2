package org.test.flashtest.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Dialog;
import android.app.Service;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import app.dialog.ListItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.tab.FileToolbarLayout;

/** Test helper: the browser as the program opens it (ScrollMain hosting FileBrowserActivity), and its files. */
public final class BrowserHost {
    private BrowserHost() {}

    public static File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    /** A folder on the external storage, mounted as on a phone. */
    public static File storage(String path) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.mkdirs();
        return f;
    }

    /** Opens ScrollMain at the folder as the start page does and hands back its explorer tab once listed. */
    public static FileBrowserActivity open(Intent start) {
        ScrollMain host = Robolectric.buildActivity(ScrollMain.class, start).setup().get();
        FileBrowserActivity browser = (FileBrowserActivity) host.getLocalActivityManager().getCurrentActivity();
        settle();
        try {
            Thread.sleep(600); // a user looks at the screen first; the toolbar drops taps within 500 ms of its own first one
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return browser;
    }

    public static FileBrowserActivity open(File folder, File root) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class)
                .putExtra("startpath", folder.getPath()).putExtra("browserroot", root.getPath()));
    }

    /** Runs the main looper until the background tasks (the list's load among them) and the work it has due within half a second are done. */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor app = ReflectionHelpers.getField(ImageViewerApp.getTaskExecutor(), "pool");
        for (int i = 0; i < 2; i++) {
            waitFor(() -> idle(tasks) && (app == null || idle(app)) && !soon());
        }
    }

    private static boolean soon() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < 500;
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // a task the looper just handed to an idle pool thread shows as active only once that thread runs
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (done.getAsBoolean()) break;
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab or button of the host's bottom toolbar and hands back the screen then shown. */
    public static Activity toolbar(FileBrowserActivity browser, int id) {
        ScrollMain host = (ScrollMain) browser.getParent();
        try {
            Thread.sleep(600); // the toolbar drops taps within 500 ms of the last one
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ((FileToolbarLayout) host.findViewById(R.id.toolbarLayout)).clickButton(id);
        settle();
        return host.getLocalActivityManager().getCurrentActivity();
    }

    public static ListView list(FileBrowserActivity browser) {
        return browser.findViewById(R.id.list);
    }

    /** The names the list shows, in order. */
    public static List<String> shown(FileBrowserActivity browser) {
        ListAdapter a = list(browser).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof CachedImage) names.add(((CachedImage) o).name);
        }
        return names;
    }

    static int position(FileBrowserActivity browser, String name) {
        ListAdapter a = list(browser).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof CachedImage && name.equals(((CachedImage) o).name)) return i;
        }
        throw new AssertionError(name + " is not shown: " + shown(browser));
    }

    /** A finger held on the row of the first name, moved to the row of the second and lifted. */
    public static void drag(FileBrowserActivity browser, String from, String to) {
        ListView list = list(browser);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View start = list.getChildAt(position(browser, from) - list.getFirstVisiblePosition());
        View end = list.getChildAt(position(browser, to) - list.getFirstVisiblePosition());
        float x = start.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, start.getTop() + start.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        float y = end.getTop() + end.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A long press on the row, answered with the file menu, then the menu entry of that id. */
    public static void fileMenu(FileBrowserActivity browser, String name, int id) {
        drag(browser, name, name);
        Dialog mode = ShadowDialog.getLatestDialog();
        View popup = mode.findViewById(R.id.popupMenuLayout);
        if (popup != null) {
            popup.performClick();
            settle();
        }
        pick(id);
    }

    /** Picks the entry of that id in the menu dialog on screen. */
    public static void pick(int id) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((ListItem) items.getAdapter().getItem(i)).order == id) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + id);
    }

    /** A tap on a button after a pause of a few seconds (the app's clock starts near zero here, and some buttons drop taps that come within 2 s of it). */
    public static void click(View button) {
        try {
            Thread.sleep(600); // and the toolbar's own guard (500 ms of the real clock) that the button may go through
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        button.performClick();
        settle();
    }

    /** Runs the service the program last asked Android to start, as Android would (the file jobs run in one). */
    @SuppressWarnings("unchecked")
    public static void runStartedService() throws ClassNotFoundException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (job == null) throw new AssertionError("no service was started");
        Robolectric.buildService((Class<? extends Service>) Class.forName(job.getComponent().getClassName()), job)
                .create().startCommand(0, 1);
        settle();
    }

    /** Taps the row showing the name, as the user does. */
    public static void tap(FileBrowserActivity browser, String name) {
        ListView list = list(browser);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof CachedImage && name.equals(((CachedImage) o).name)) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError(name + " is not shown: " + shown(browser));
    }
}
