package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;

import app.settings.AppPrefs;
import pelmelix.movemodule.HiddenzoneService;

/** Job 18: the start page's recent-files timeline and its selection actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class RecentFilesJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File docs;
    private StartPageActivity page;
    private RecyclerView timeline;

    @Before
    public void startPage() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        long now = System.currentTimeMillis();
        write("a.txt", "new", now - 60000);
        write("b.txt", "newer", now - 1000);
        write("c.txt", "together", now - 120000); // unpacked together: the same time
        write("d.txt", "together", now - 120000);
        write("old.txt", "old", now - 30L * 24 * 3600 * 1000);

        AppPrefs.putBooleanPref(app, "checked_theme", true);
        page = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        until("start page", () -> page.findViewById(R.id.recentSWitch) != null);
        page.findViewById(R.id.recentSWitch).performClick();
        timeline = page.findViewById(R.id.recentRv);
        until("timeline", () -> !texts().isEmpty());
    }

    private void write(String name, String text, long modified) throws Exception {
        File f = new File(docs, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(modified);
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The texts the timeline shows, its rows laid out as they are on screen. */
    private List<String> texts() {
        List<String> shown = new ArrayList<>();
        timeline.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        timeline.layout(0, 0, 1080, timeline.getMeasuredHeight());
        collect(timeline, shown);
        return shown;
    }

    private static void collect(View v, List<String> into) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    private View shown(String text) {
        List<View> found = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        timeline.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (v.isShown()) found.add(v);
        assertEquals(text + " in " + texts(), 1, found.size());
        return found.get(0);
    }

    /** The file's row in its group: the clickable parent of its title. */
    private View row(String name) {
        View v = shown(name);
        while (!v.isLongClickable()) v = (View) v.getParent();
        return v;
    }

    @Test
    public void timelineListsTheRecentFilesAndDeletesTheSelectedOne() throws Exception {
        List<String> shown = texts();
        assertTrue(shown.toString(), shown.contains("Docs") && shown.contains("a.txt") && shown.contains("b.txt")
                && shown.contains("c.txt") && shown.contains("d.txt"));
        assertFalse(shown.toString(), shown.contains("old.txt"));

        row("a.txt").performLongClick();
        assertTrue(page.actionMode != null);
        page.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        until("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("progress", () -> ShadowDialog.getLatestDialog() instanceof CmdProgressDialog2);
        Intent[] job = new Intent[1];
        until("file service", () -> (job[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(HiddenzoneService.class, job[0]).create().startCommand(0, 1);

        until("selection ended", () -> page.actionMode == null);
        assertFalse(new File(docs, "a.txt").exists());
        assertTrue(new File(docs, "b.txt").exists());
    }

    @Test
    public void tappingAGroupTitleOpensTheBrowserAtItsFolder() throws Exception {
        shown("Docs").performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), open.getComponent().getClassName());
        assertEquals(docs.getAbsolutePath(), open.getStringExtra("startpath"));
        assertEquals("b.txt", open.getStringExtra("file_to_focus"));
    }

    /** In selection mode a tap selects instead of opening; "open folder" shows the file in the browser. */
    @Test
    public void openFolderOfTheSelectionFocusesTheFile() throws Exception {
        row("b.txt").performLongClick();
        row("a.txt").performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
        page.actionMode.getMenu().performIdentifierAction(R.id.menu_open_filepos, 0);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(docs.getAbsolutePath(), open.getStringExtra("startpath"));
        assertEquals("b.txt", open.getStringExtra("file_to_focus"));
    }
}
