package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.time.Duration;

import org.dalvero.zipperplus.R;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.callback.Callback;
import org.test.flashtest.util.EventBusHelper;

import app.dialog.ListItem;
import app.filebrowser.copymove.CachedImage;
import mediadb.TestMediaStore;
import pelmelix.movemodule.FileOperationJob;
import pelmelix.movemodule.HiddenzoneService;
import tasks.Ui;

/** The file browser's file and selection menus, as the user works them: the dialogs' jobs on real files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class FileOperationsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private FileBrowserActivity browser;

    @Before
    public void open() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
        write("a.txt", "hello");
        write("b.txt", "second file");
        new File(dir, "sub").mkdirs();
        write("sub/inside.txt", "x");
        Ui.allowEmbeddedActivities();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, new Intent(app, ScrollMain.class)
                .putExtra("startpath", dir.getPath())).setup().get();
        browser = (FileBrowserActivity) main.getCurrentActivity();
        until("a.txt listed", () -> position("a.txt") >= 0);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private ListView list() {
        return (ListView) browser.findViewById(R.id.list);
    }

    private int position(String name) {
        ListAdapter rows = list().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof CachedImage && name.equals(((CachedImage) row).name)) {
                return i;
            }
        }
        return -1;
    }

    /** A finger held on the row (all rows are on screen) until the long press fires. */
    private void longPress(int p) {
        View row = list().getChildAt(p - list().getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row (the first time, answering "file menu") and picks the menu's entry of that label. */
    private void fileMenu(String name, int label) throws InterruptedException {
        fileMenu(name, browser.getString(label));
    }

    private void fileMenu(String name, String label) throws InterruptedException {
        longPress(position(name));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d.findViewById(R.id.popupMenuLayout) != null) {
            d.findViewById(R.id.popupMenuLayout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowDialog.getLatestDialog();
        }
        ListView menu = (ListView) d.findViewById(R.id.listview);
        Thread.sleep(600); // the browser drops menu picks within 500 ms of the last one
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.contentEquals(((ListItem) menu.getAdapter().getItem(i)).label)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Runs the file service on the job the dialog started, as the system would. */
    private void runService() throws InterruptedException {
        Intent[] job = new Intent[1];
        until("file service started", () -> (job[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(HiddenzoneService.class, job[0]).create().startCommand(0, 1);
    }

    /** Lets time pass on the main looper (posted and delayed work runs) until the condition holds; fails after 30 s. */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Job 11: delete from the file menu, confirmed, runs through the progress dialog and the file service. */
    @Test
    public void deleteFromTheFileMenuRemovesTheFile() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_delete);
        until("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("progress dialog", () -> ShadowDialog.getLatestDialog() instanceof CmdProgressDialog2);
        runService();

        until("a.txt gone from the list", () -> position("a.txt") < 0);
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(new File(dir, "b.txt").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteToTheTrashMovesTheFileIntoTheRecycleBin() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_delete);
        until("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((CheckBox) alert().findViewById(R.id.useTrashCanChk)).setChecked(true);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("trash progress", () -> ShadowDialog.getLatestDialog() instanceof MoveTrashCanProgressDialog2);
        runService();

        until("a.txt gone from the list", () -> position("a.txt") < 0);
        assertFalse(new File(dir, "a.txt").exists());
        List<String> trashed = new ArrayList<>();
        Files.walk(Environment.getExternalStorageDirectory().toPath()).filter(f -> Files.isRegularFile(f)
                && f.toString().contains("RecycleBin")).forEach(f -> trashed.add(f.toString()));
        assertEquals(trashed.toString(), 1, trashed.stream().filter(f -> f.contains("a.txt")).count());
    }

    @Test
    public void renameFromTheFileMenuRenamesTheFile() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_rename);
        ((EditText) alert().findViewById(R.id.edit_file_name)).setText("c.txt");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        until("c.txt listed", () -> position("c.txt") >= 0);
        assertFalse(new File(dir, "a.txt").exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "c.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void renameOntoATakenNameKeepsBothFiles() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_rename);
        ((EditText) alert().findViewById(R.id.edit_file_name)).setText("b.txt");
        answerYes();
        until("refused", () -> String.format(browser.getString(R.string.msg_exist_filename), "b.txt")
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second file", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** Details show the MD5 of the content; the permission row's button changes the file's mode. */
    @Test
    public void detailsShowTheHashAndChangeThePermissions() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_detail);
        until("details", () -> ShadowDialog.getLatestDialog() != null && alert().findViewById(R.id.detailList) != null);
        ListView rows = alert().findViewById(R.id.detailList);
        until("hash", () -> rowText(rows, "MD5").equals("5d41402abc4b2a76b9719d911017c592"));

        View permissionRow = row(rows, browser.getString(R.string.file_info_permission));
        permissionRow.findViewById(R.id.changeBtn).performClick();
        Dialog permissions = ShadowDialog.getLatestDialog();
        ((CheckBox) permissions.findViewById(R.id.userWriteCB)).setChecked(false);
        permissions.findViewById(R.id.ok).performClick();
        assertFalse(Files.getPosixFilePermissions(new File(dir, "a.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertTrue(Files.getPosixFilePermissions(new File(dir, "a.txt").toPath()).contains(PosixFilePermission.OWNER_READ));
    }

    private static View row(ListView rows, String key) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View v = rows.getAdapter().getView(i, null, rows);
            TextView k = v.findViewById(R.id.keyTv);
            if (k != null && key.contentEquals(k.getText())) {
                return v;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static String rowText(ListView rows, String key) {
        return ((TextView) row(rows, key).findViewById(R.id.valueTv)).getText().toString();
    }

    /** Copy "in this window": the paste bar's OK in another folder copies through the progress dialog. */
    @Test
    public void copyWithThePasteBarCopiesIntoTheOpenedFolder() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_copy);
        ShadowDialog.getLatestDialog().findViewById(R.id.currentWindowLayout).performClick();
        tap("sub");
        until("sub opened", () -> position("inside.txt") >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the device has been up longer than OK's 2 s debounce
        browser.findViewById(R.id.copyOkBtn).performClick();
        until("copy progress", () -> ShadowDialog.getLatestDialog() instanceof CmdProgressDialog2);
        runService();

        until("copied", () -> new File(dir, "sub/a.txt").length() == 5);
        until("copy done", () -> ShadowDialog.getLatestDialog().findViewById(R.id.openBtn).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        until("copy listed", () -> position("a.txt") >= 0);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "a.txt").exists());
    }

    /** Keeps the End event of a file job. */
    public static class EndReceiver {
        volatile FileOperationJob.Progress end;

        @Subscribe
        public void onMessageEvent(EventBusHelper.Event e) {
            if (e.data instanceof FileOperationJob.Progress && ((FileOperationJob.Progress) e.data).type == FileOperationJob.ProgressType.End) {
                end = (FileOperationJob.Progress) e.data;
            }
        }
    }

    /** A copy whose list of files can't be read ends as failed, not as finished. */
    @Test
    public void copyWithAnUnreadableListEndsAsFailed() throws Exception {
        Files.write(new File(app.getCacheDir(), "copy_list").toPath(), new byte[] {1, 2, 3});
        EndReceiver receiver = new EndReceiver();
        EventBusHelper.register(receiver);
        app.startService(new Intent(app, HiddenzoneService.class).setAction("copy_file")
                .putExtra("cache_file", "copy_list").putExtra("dest_folder", new File(dir, "sub").getPath()));
        runService();
        until("copy ended", () -> receiver.end != null);
        EventBusHelper.unregister(receiver);
        assertTrue(receiver.end.result.failed);
        assertFalse(receiver.end.result.finished);
    }

    private void tap(String name) throws InterruptedException {
        until(name + " listed", () -> position(name) >= 0);
        Thread.sleep(1000); // the browser's tap debounce
        int p = position(name);
        list().performItemClick(null, p, p);
    }

    @Test
    public void openAsAudioHandsTheFileToAPlayer() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_openas);
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        types.performItemClick(null, 2, 2);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getType(), play.getType().startsWith("audio/"));
        assertEquals("hello", read(play.getData()));
    }

    private String read(android.net.Uri uri) throws Exception {
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A folder kept as a bookmark is listed by the bookmark dialog, and picking it opens the folder. */
    @Test
    public void bookmarkedFolderIsListedAndOpens() throws Exception {
        fileMenu("sub", R.string.popup_menitem_bookmark);
        ((EditText) alert().findViewById(R.id.et_input)).setText("My sub");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        alert().getListView().performItemClick(null, 0, 0);

        until("bookmark kept", () -> browser.findViewById(R.id.popupMenuBtn).isShown()
                && ImageViewerApp.getCacheManager().getBookmarks().getBookmarkCount() == 1);
        browser.findViewById(R.id.popupMenuBtn).performClick();
        ListView marks = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, marks.getAdapter().getCount());
        marks.performItemClick(null, 0, 0);
        until("sub opened", () -> position("inside.txt") >= 0);
    }

    /** Picks the entry of that label in the selection menu (the bar's menu button in selection mode). */
    private void selectionMenu(int label) throws InterruptedException {
        Thread.sleep(600);
        browser.findViewById(R.id.popupMenuBtn).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (browser.getString(label).contentEquals(((ListItem) menu.getAdapter().getItem(i)).label)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no selection menu entry " + browser.getString(label));
    }

    private static void answerYes() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 12: files picked by a name condition get a new extension through the first batch rename. */
    @Test
    public void selectByConditionThenBatchRenameChangesTheExtensions() throws Exception {
        fileMenu("a.txt", R.string.menu_item_multisel);
        selectionMenu(R.string.popup_menitem_selectcondition);
        Dialog condition = ShadowDialog.getLatestDialog();
        ((RadioButton) condition.findViewById(R.id.fileRB)).setChecked(true);
        condition.findViewById(R.id.useFileFilterChk).performClick();
        ((EditText) condition.findViewById(R.id.endwithEd)).setText("txt");
        condition.findViewById(R.id.okBtn).performClick();

        selectionMenu(R.string.popup_menitem_batchfilerename);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) rename.findViewById(R.id.listview)).getAdapter().getCount());
        rename.findViewById(R.id.changeExtBtn).performClick();
        ((EditText) alert().findViewById(R.id.et_extension)).setText("md");
        answerYes();
        rename.findViewById(R.id.okBtn).performClick();
        answerYes();

        until("renamed", () -> new File(dir, "a.md").exists() && new File(dir, "b.md").exists());
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(new File(dir, "sub").isDirectory());
    }

    /** A batch rename with a new name another file already has renames none of the files and stays open. */
    @Test
    public void batchRenameToClashingNamesRenamesNothing() throws Exception {
        write("a.md", "taken");
        fileMenu("b.txt", R.string.menu_item_multisel);
        tap("a.txt");
        selectionMenu(R.string.popup_menitem_batchfilerename);
        Dialog rename = ShadowDialog.getLatestDialog();
        rename.findViewById(R.id.changeExtBtn).performClick();
        ((EditText) alert().findViewById(R.id.et_extension)).setText("md");
        answerYes();
        rename.findViewById(R.id.okBtn).performClick();
        answerYes();

        until("refused", () -> String.format(browser.getString(R.string.msg_exist_filename), "a.md")
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(rename.isShowing());
        assertTrue(new File(dir, "a.txt").exists());
        assertTrue(new File(dir, "b.txt").exists());
        assertEquals("taken", new String(Files.readAllBytes(new File(dir, "a.md").toPath()), StandardCharsets.UTF_8));
    }

    /** Select all, then the pattern batch rename puts a prefix before every name. */
    @Test
    public void selectAllThenPatternRenameAddsAPrefix() throws Exception {
        fileMenu("a.txt", R.string.menu_item_multisel);
        selectionMenu(R.string.popup_menitem_selectall);
        selectionMenu(R.string.popup_menitem_batchfilerename2);
        Dialog rename = ShadowDialog.getLatestDialog();
        until("names listed", () -> ((ListView) rename.findViewById(R.id.listview)).getAdapter().getCount() == 3);
        ((Spinner) rename.findViewById(R.id.cmdTypeSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) alert().findViewById(R.id.et_input)).setText("x_");
        answerYes();
        rename.findViewById(R.id.okBtn).performClick();
        answerYes();

        until("renamed", () -> new File(dir, "x_a.txt").exists() && new File(dir, "x_b.txt").exists() && new File(dir, "x_sub").exists()); // sub is renamed last
        assertTrue(new File(dir, "x_sub/inside.txt").exists());
    }

    /** The selection's details count the selected items and what the selected folders hold (sub/inside.txt). */
    @Test
    public void detailsOfTheSelectionCountItsFilesAndFolders() throws Exception {
        fileMenu("a.txt", R.string.menu_item_multisel);
        selectionMenu(R.string.popup_menitem_selectall);
        selectionMenu(R.string.popup_menitem_detail);
        until("details", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && alert().findViewById(R.id.detailList) != null);
        ListView rows = alert().findViewById(R.id.detailList);
        String counts = browser.getString(R.string.file_info_file) + "3, " + browser.getString(R.string.file_info_folder) + "1";
        until("counts", () -> counts.contentEquals(((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.valueTv)).getText()));
    }

    /** The target of the chooser the share dialog starts. */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send != null ? send : chooser;
    }

    /** Job 44: "Send" in the file menu opens the share dialog; its Send hands the file's stream to the chooser. */
    @Test
    public void shareDialogSendsTheFileThroughTheChooser() throws Exception {
        fileMenu("a.txt", R.string.popup_menitem_sendto);
        answerYes();
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** An installed app of the default list shows as an icon; tapping it sends to that app alone. */
    @Test
    public void shareDialogIconSendsToItsApp() throws Exception {
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        gmail.applicationInfo = new ApplicationInfo();
        gmail.applicationInfo.packageName = gmail.packageName;
        gmail.applicationInfo.nonLocalizedLabel = "Gmail";
        shadowOf(app.getPackageManager()).installPackage(gmail);

        fileMenu("b.txt", R.string.popup_menitem_sendto);
        ViewGroup icons = alert().findViewById(R.id.appContainerLayout);
        until("app icon", () -> icons.getChildCount() == 1);
        icons.getChildAt(0).performClick();
        Intent send = sharedIntent();
        assertEquals("com.google.android.gm", send.getPackage());
        assertEquals("second file", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** "Send all kinds" of a selection sends every selected file; files of one type keep their own type. */
    @Test
    public void sendAllKindsSendsEverySelectedFile() throws Exception {
        fileMenu("a.txt", R.string.menu_item_multisel);
        selectionMenu(R.string.popup_menitem_selectcondition);
        Dialog condition = ShadowDialog.getLatestDialog();
        ((RadioButton) condition.findViewById(R.id.fileRB)).setChecked(true);
        condition.findViewById(R.id.okBtn).performClick();
        selectionMenu(R.string.popup_menitem_sendto_all);
        // the type check runs in the background; the dialog (the Send button's listener) keeps its task
        Object share = ((Message) ReflectionHelpers.getField(ReflectionHelpers.getField(alert(), "mAlert"), "mButtonPositiveMessage")).obj;
        until("type checked", () -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(share, "mimeCheckTask")).getStatus() == AsyncTask.Status.FINISHED);
        answerYes();
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/plain", send.getType());
        List<android.net.Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> texts = new ArrayList<>();
        for (android.net.Uri u : streams) texts.add(read(u));
        assertEquals("[hello, second file]", texts.toString());
    }

    /** "[Folder] media scan" brings the folder's new pictures into the media library and drops the rows of vanished ones. */
    @Test
    public void folderMediaScanUpdatesTheMediaLibrary() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        File gone = write("sub/gone.png", "png");
        media.add(gone, "sub", 1L);
        gone.delete();
        File photo = write("sub/new.png", "png");

        fileMenu("sub", "[" + browser.getString(R.string.file_info_folder) + "] " + browser.getString(R.string.tooltip_media_scan));
        answerYes();
        until("scanned", () -> media.has(photo.getPath()) && !media.has(gone.getPath()));
    }

    /** "Prohibit media scan" on a folder puts a .nomedia in it and takes its pictures out of the media library. */
    @Test
    public void prohibitMediaScanHidesTheFolderFromTheMediaLibrary() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        File photo = write("sub/p.png", "png");
        media.add(photo, "sub", 1L);
        media.add(write("b.png", "png"), "work", 2L);

        fileMenu("sub", R.string.popup_menitem_prohibitmediascan);
        assertTrue(new File(dir, "sub/.nomedia").exists());
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.byThisAppRadio)).setChecked(true);
        answerYes();

        until("rows removed", () -> imagePaths().equals("[" + new File(dir, "b.png") + "]"));
    }

    /** With subfolders included, the pictures below the folder go, and a sibling whose name starts the same keeps its own. */
    @Test
    public void prohibitMediaScanWithSubfoldersLeavesTheSiblingFolderAlone() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        new File(dir, "sub/deep").mkdirs();
        new File(dir, "sub2").mkdirs();
        media.add(write("sub/deep/p.png", "png"), "deep", 1L);
        File sibling = write("sub2/q.png", "png");
        media.add(sibling, "sub2", 2L);

        fileMenu("sub", R.string.popup_menitem_prohibitmediascan);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.byThisAppRadio)).setChecked(true);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.includeSubFolderChk)).setChecked(true);
        answerYes();

        until("rows removed", () -> imagePaths().equals("[" + sibling + "]"));
        try (android.database.Cursor c = app.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"datetaken"}, "_data = ?", new String[]{sibling.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2L, c.getLong(0)); // its row untouched, not blanked and scanned anew
        }
    }

    private String imagePaths() {
        List<String> paths = new ArrayList<>();
        try (android.database.Cursor c = app.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_data != ''", null, "_data")) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths.toString();
    }

    @Test
    public void radioDialogChecksTheCurrentEntryAndReportsTheTappedRow() throws Exception {
        Integer[] picked = new Integer[1];
        SelectRadioDialog dialog = showRadioDialog(1, picked);
        ListView rows = dialog.findViewById(R.id.listview);
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.radioBtn)).isChecked());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(Integer.valueOf(0), picked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void radioDialogReportsTheTappedRadioButton() throws Exception {
        Integer[] picked = new Integer[1];
        ListView rows = showRadioDialog(0, picked).findViewById(R.id.listview);
        rows.getChildAt(1).findViewById(R.id.radioBtn).performClick();
        assertEquals(Integer.valueOf(1), picked[0]);
    }

    private SelectRadioDialog showRadioDialog(int checked, Integer[] picked) {
        SelectRadioDialog dialog = new SelectRadioDialog(browser, "Sort", new CharSequence[] {"Name", "Size"}, checked, new Callback<Integer>() {
            @Override
            public void run(Integer which) {
                picked[0] = which;
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
