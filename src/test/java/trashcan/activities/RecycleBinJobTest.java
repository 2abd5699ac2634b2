package trashcan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.runStartedService;
import static pelmelix.movemodule.ServiceHost.until;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;

import callback.ResultCallback;
import pelmelix.movemodule.ServiceHost;
import recyclebin.TrashEntry;
import trashcan.dialog.RecycleBinFileDetailDialog;
import trashcan.dialog.RestoreFileProgressDialog;
import trashcan.task.RestoreFileTask;

/** Job 37: the recycle bin screen lists trashed files and opens, restores and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinJobTest {
    private File docs;
    private RecycleBinActivity bin;

    @Before
    public void trashAndOpenTheBin() throws Exception {
        StartPageJobTest.host();
        docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        ServiceHost.trash(write("a.txt", "first"), write("b.txt", "second"));

        StartPageActivity page = StartPageJobTest.startPage();
        StartPageJobTest.tap(page.findViewById(R.id.recyclebin_tv));
        Intent open = StartPageJobTest.nextStarted(page);
        assertEquals(RecycleBinActivity.class.getName(), open.getComponent().getClassName());
        bin = Robolectric.buildActivity(RecycleBinActivity.class, open).setup().get();
        until("both listed", () -> list().getAdapter().getCount() == 2);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(docs, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private ListView list() {
        return bin.findViewById(R.id.listView);
    }

    /** Taps the row of that name and hands back its detail dialog. */
    private Dialog details(String name) {
        ListView rows = list();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TrashEntry e = (TrashEntry) rows.getAdapter().getItem(i);
            if (name.equals(e.getName())) {
                assertEquals(docs.getPath(), e.getPath());
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                Dialog d = ShadowDialog.getLatestDialog();
                assertTrue(d instanceof RecycleBinFileDetailDialog);
                return d;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void restore(String name) throws InterruptedException {
        details(name).findViewById(R.id.restoreBtn).performClick();
        runStartedService();
    }

    @Test
    public void restoreMovesTheFileBackAndOffTheList() throws Exception {
        restore("a.txt");
        until("a.txt back", () -> new File(docs, "a.txt").exists());
        assertEquals("first", read(new File(docs, "a.txt")));
        until("a.txt off the list", () -> list().getAdapter().getCount() == 1);
        assertEquals("b.txt", ((TrashEntry) list().getAdapter().getItem(0)).getName());
    }

    @Test
    public void restoreOntoAnExistingFileOverwritesItOnlyAfterTheUserAgrees() throws Exception {
        write("b.txt", "newer");
        restore("b.txt");
        String question = bin.getString(R.string.recyclebin_move_type_when_exist);
        until("overwrite question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("newer", read(new File(docs, "b.txt")));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedService();
        until("b.txt restored over the newer one", () -> {
            try {
                return read(new File(docs, "b.txt")).equals("second");
            } catch (Exception e) {
                return false;
            }
        });
        until("b.txt off the list", () -> list().getAdapter().getCount() == 1);
    }

    @Test
    public void selectAllThenRestoreFromTheMenuBringsEveryFileBack() throws Exception {
        bin.findViewById(R.id.selectListBtn).performClick();
        ListView choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_scrollList);
        choice.performItemClick(null, 0, 0); // select all
        assertTrue(shadowOf(bin).clickMenuItem(R.id.restore));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        runStartedService();

        until("both back", () -> new File(docs, "a.txt").exists() && new File(docs, "b.txt").exists());
        until("the bin empty", () -> list().getAdapter().getCount() == 0);
        assertEquals("second", read(new File(docs, "b.txt")));
    }

    @Test
    public void restoreFileTaskMovesTheListedEntryBack() throws Exception {
        TrashEntry entry = (TrashEntry) list().getAdapter().getItem(0);
        new RestoreFileTask(bin, Arrays.asList(entry)).startTask((Void) null);
        until("restored by the task", () -> new File(docs, entry.getName()).exists());
        assertFalse(entry.getFile().exists());
    }

    @Test
    public void restoreFileProgressDialogMovesTheListedEntryBack() throws Exception {
        TrashEntry entry = (TrashEntry) list().getAdapter().getItem(0);
        Object[] done = new Object[1];
        new RestoreFileProgressDialog(bin, Arrays.asList(entry), false, new ResultCallback() {
            @Override
            public void run(Object result) {
                done[0] = result;
            }
        }, null).show();
        until("restored by the dialog", () -> done[0] != null);
        assertEquals(Boolean.TRUE, done[0]);
        assertTrue(new File(docs, entry.getName()).exists());
        assertFalse(entry.getFile().exists());
    }

    @Test
    public void deleteRemovesTheTrashedFileForGood() throws Exception {
        TrashEntry entry = (TrashEntry) list().getAdapter().getItem(0);
        File trashed = entry.getFile();
        String name = trashed.getName();
        details(name).findViewById(R.id.deleteBtn).performClick();
        until("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedService();

        until("deleted", () -> list().getAdapter().getCount() == 1);
        assertFalse(trashed.exists());
        until("its folder in the bin removed", () -> !entry.getTrashFile().exists());
        assertFalse(new File(docs, name).exists());
    }

    @Test
    public void openShowsTheTrashedFileInTheTextViewer() throws Exception {
        details("a.txt").findViewById(R.id.openBtn).performClick();
        Intent viewer = shadowOf(bin).getNextStartedActivity();
        File shown = new File(viewer.getStringExtra("orgfile"));
        assertTrue(shown.getPath(), shown.getPath().contains(".RecycleBin"));
        assertEquals("first", read(shown));
    }
}
