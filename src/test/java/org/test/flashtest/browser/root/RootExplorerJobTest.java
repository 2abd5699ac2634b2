package org.test.flashtest.browser.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipFile;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.root.task2.RootCmdTask;
import org.test.flashtest.browser.root.ui.EditPermissionsAct;

import app.dialog.ListItem;
import app.filetree.FileTreePanel;
import callback.ResultCallback;
import rootfile.FileItem;
import tasks.Ui;

/** The root explorer as the start page opens it: folders listed through su, file jobs run as root. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class RootExplorerJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RootFileBrowserAct browser;
    private ActivityController<RootFileActGroup> group;

    @Before
    public void open() throws Exception {
        group = Robolectric.buildActivity(RootFileActGroup.class,
                new Intent(RuntimeEnvironment.getApplication(), RootFileActGroup.class)).setup();
        browser = (RootFileBrowserAct) group.get().getLocalActivityManager().getCurrentActivity();
    }

    private ListView list() {
        return (ListView) browser.findViewById(R.id.list);
    }

    private int position(String name) {
        ListAdapter rows = list().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (name.equals(((FileItem) rows.getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row of that name once it is listed. */
    private void tap(String name) throws InterruptedException {
        Ui.until(name + " listed", () -> position(name) >= 0);
        int p = position(name);
        list().performItemClick(null, p, p);
    }

    /** Walks from the root folder down to the folder by tapping each folder on the way. */
    private void walkTo(File folder) throws InterruptedException {
        for (String part : folder.getPath().substring(1).split("/")) {
            tap(part);
        }
    }

    /** Long-presses the row and picks the file menu's entry of that label. */
    private void fileMenu(String name, int label) throws InterruptedException {
        Ui.until(name + " listed", () -> position(name) >= 0);
        Ui.longPress(list(), position(name));
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        Thread.sleep(600); // the menu drops picks that come within 500 ms of the last tap
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (browser.getString(label).contentEquals(((ListItem) menu.getAdapter().getItem(i)).label)) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + browser.getString(label));
    }

    @Test
    public void copiesAFileThroughTheRootShellIntoAnotherFolder() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "a.txt").toPath(), "hello root".getBytes(StandardCharsets.UTF_8));
        File dst = tmp.newFolder("dst");

        walkTo(src);
        fileMenu("a.txt", R.string.popup_menitem_copy);
        tap("..");
        tap("dst");
        Ui.until("dst open", () -> position("..") >= 0 && position("a.txt") < 0);
        browser.findViewById(R.id.copyOkBtn).performClick();

        Ui.until("copy listed", () -> position("a.txt") >= 0);
        assertEquals("hello root", new String(Files.readAllBytes(new File(dst, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(src, "a.txt").exists());
    }

    /** Types into the open input dialog and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private File folderWithFile() throws Exception {
        File dir = tmp.newFolder("work");
        Files.write(new File(dir, "a.txt").toPath(), "hello root".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        walkTo(dir);
        Ui.until("a.txt listed", () -> position("a.txt") >= 0);
        return dir;
    }

    @Test
    public void theToolbarCreatesAFolderAndAFileAsRoot() throws Exception {
        File dir = folderWithFile();
        RootToolbarLayout toolbar = (RootToolbarLayout) browser.getParent().findViewById(R.id.toolbarLayout);
        toolbar.clickButton(16);
        answer("new folder");
        Ui.until("folder listed", () -> position("new folder") >= 0);
        assertTrue(new File(dir, "new folder").isDirectory());

        Thread.sleep(600); // the toolbar drops taps within 500 ms of the last one
        toolbar.clickButton(17);
        answer("empty.txt");
        Ui.until("file listed", () -> position("empty.txt") >= 0);
        assertTrue(new File(dir, "empty.txt").isFile());
    }

    @Test
    public void renameAndDeleteRunThroughTheShell() throws Exception {
        File dir = folderWithFile();
        fileMenu("a.txt", R.string.popup_menitem_rename);
        answer("b.txt");
        Ui.until("renamed", () -> position("b.txt") >= 0 && position("a.txt") < 0);
        assertTrue(new File(dir, "b.txt").isFile());

        fileMenu("b.txt", R.string.popup_menitem_delete);
        confirm();
        Ui.until("deleted", () -> position("b.txt") < 0);
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void moveTakesTheFileOutOfItsFolder() throws Exception {
        File dir = folderWithFile();
        fileMenu("a.txt", R.string.popup_menitem_move);
        tap("sub");
        Ui.until("sub open", () -> position("..") >= 0 && position("a.txt") < 0);
        browser.findViewById(R.id.copyOkBtn).performClick();
        Ui.until("moved", () -> position("a.txt") >= 0);
        assertTrue(new File(dir, "sub/a.txt").isFile());
        assertFalse(new File(dir, "a.txt").exists());
    }

    @Test
    public void moveTakesAFolderWithItsFileOutOfItsParent() throws Exception {
        File dir = tmp.newFolder("work");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "in sub".getBytes(StandardCharsets.UTF_8));
        new File(dir, "dst").mkdir();
        walkTo(dir);
        fileMenu("sub", R.string.popup_menitem_move);
        tap("dst");
        Ui.until("dst open", () -> position("..") >= 0 && position("sub") < 0);
        browser.findViewById(R.id.copyOkBtn).performClick();
        Ui.until("moved", () -> position("sub") >= 0);
        assertTrue(new File(dir, "dst/sub/b.txt").isFile());
        assertFalse(new File(dir, "sub").exists());
    }

    @Test
    public void chmodScreenSetsTheModeAndALinkPointsAtTheFile() throws Exception {
        File dir = folderWithFile();
        fileMenu("a.txt", R.string.chmod);
        Intent chmod = shadowOf(browser).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(EditPermissionsAct.class, chmod).setup().get();
        ((CheckBox) screen.findViewById(R.id.otherWriteChk)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.ownerExecChk)).setChecked(true);
        screen.findViewById(R.id.okBtn).performClick();
        Ui.until("chmod done", () -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        assertEquals("rwxr--rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "a.txt").toPath())));

        fileMenu("a.txt", R.string.create_link);
        browser.findViewById(R.id.copyOkBtn).performClick();
        Ui.until("link listed", () -> position("a - link.txt") >= 0);
        assertEquals(new File(dir, "a.txt").toPath(), Files.readSymbolicLink(new File(dir, "a - link.txt").toPath()));
    }

    @Test
    public void compressesTheFileIntoAZipBesideIt() throws Exception {
        File dir = folderWithFile();
        fileMenu("a.txt", R.string.popup_menitem_createzip);
        confirm();
        // the list is reloaded as the archive starts, so the end of the job is its progress dialog closing
        Ui.until("archive started", () -> ShadowDialog.getLatestDialog() instanceof ZipProgressDialogEx);
        Dialog progress = ShadowDialog.getLatestDialog();
        Ui.until("archive listed", () -> !progress.isShowing() && position("a.zip") >= 0);
        try (ZipFile zip = new ZipFile(new File(dir, "a.zip"))) {
            assertEquals("hello root", new String(zip.getInputStream(zip.getEntry("a.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void tappingATextFileOpensTheTextViewer() throws Exception {
        File dir = folderWithFile();
        Thread.sleep(1100); // file taps within 1000 ms of the last one are dropped
        tap("a.txt");
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals("org.test.flashtest.viewer.text.LongText.ActText", view.getComponent().getClassName());
        assertEquals(new File(dir, "a.txt").getPath(), view.getStringExtra("orgfile"));
    }

    @Test
    public void commandTaskRunsEachCommandThroughTheShellAndReportsSuccess() throws Exception {
        File dir = tmp.newFolder("cmds");
        Object[] result = new Object[1];
        new RootCmdTask(browser, "Working", new String[] {"touch " + dir + "/one", "touch " + dir + "/two"}, new ResultCallback() {
            @Override
            public void run(Object o) {
                result[0] = o;
            }
        }).startTask();
        Ui.until("commands done", () -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(new File(dir, "one").isFile() && new File(dir, "two").isFile());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closingTheExplorerEndsItsFolderTreeLoader() throws Exception {
        Ui.until("tree loading", () -> {
            FileTreePanel panel = ReflectionHelpers.getField(group.get(), "wingController");
            return panel != null && ReflectionHelpers.getField(panel, "loader") != null;
        });
        Thread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(group.get(), "wingController"), "loader");
        group.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
