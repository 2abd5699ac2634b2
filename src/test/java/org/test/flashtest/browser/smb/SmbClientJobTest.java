package org.test.flashtest.browser.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.smb.task.DownloadFileTask;
import org.test.flashtest.browser.smb.task.UploadFileTask;
import org.test.flashtest.util.CommonTask;

import app.dialog.ListItem;
import app.filebrowser.copymove.CachedImage;
import app.imageload.SmbFileItem;
import app.imageload.SmbServerEntry;
import app.imageload.SmbSession;
import callback.ResultCallback;
import jcifs.smb.SmbFile;
import tasks.SambaPeer;
import tasks.Ui;

/** The SMB client as the start page's tool opens it, against Debian's smbd on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class SmbClientJobTest {
    private static SambaPeer peer;

    @BeforeClass
    public static void startServer() throws Exception {
        peer = new SambaPeer();
        new File(peer.share, "docs").mkdir();
        try (FileWriter w = new FileWriter(new File(peer.share, "remote.txt"))) {
            w.write("from the share");
        }
    }

    @AfterClass
    public static void stopServer() {
        peer.stop();
    }

    static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            String rowName = row instanceof SmbFileItem ? ((SmbFileItem) row).name : ((CachedImage) row).name;
            if (name.equals(rowName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void addsAnAccountConnectsAndDownloads() throws Exception {
        ActivityController<SmbSelectAccountAct> select = Robolectric.buildActivity(SmbSelectAccountAct.class).setup();
        Ui.until("accounts loaded", () -> select.get().findViewById(R.id.addServerBtn).isEnabled());
        select.get().findViewById(R.id.addServerBtn).performClick();
        Intent add = shadowOf(select.get()).getNextStartedActivityForResult().intent;
        SmbInputAccountAct input = Robolectric.buildActivity(SmbInputAccountAct.class, add).setup().get();
        ((EditText) input.findViewById(R.id.addrServerEt)).setText(peer.address());
        ((EditText) input.findViewById(R.id.nameEt)).setText("root");
        ((EditText) input.findViewById(R.id.passwordEt)).setText("pass");
        input.findViewById(R.id.saveBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        select.pause().resume();
        Ui.until("account listed", () -> select.get().findViewById(R.id.connectBtn).isEnabled());
        select.get().findViewById(R.id.connectBtn).performClick();
        Intent connect = shadowOf(select.get()).getNextStartedActivity();
        while (connect != null && !connect.getComponent().getClassName().endsWith("WrapperAct")) {
            connect = shadowOf(select.get()).getNextStartedActivity();
        }
        SmbFileBrowserWrapperAct wrapper = Robolectric.buildActivity(SmbFileBrowserWrapperAct.class, connect).setup().get();
        SmbFileBrowserAct2 browser = wrapper.getSmbBrowser();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        Ui.until("share listed", () -> position(remote, "remote.txt") >= 0);

        browser.findViewById(R.id.selectBtnLayout).performClick();
        int p = position(remote, "remote.txt");
        remote.performItemClick(null, p, p);
        browser.findViewById(R.id.leftCopyBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();

        File local = Environment.getExternalStorageDirectory(); // where the local pane opens
        Ui.until("file downloaded", () -> new File(local, "remote.txt").length() == 14);
        assertEquals("from the share", new String(Files.readAllBytes(new File(local, "remote.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** The two-pane browser opened on the share, as Connect opens it for the selected account. */
    private static SmbFileBrowserAct2 browse(boolean select) throws Exception {
        SmbSession.getInstance().setFromEntry(new SmbServerEntry(-1, peer.address(), "root", "pass"));
        SmbFileBrowserWrapperAct wrapper = Robolectric.buildActivity(SmbFileBrowserWrapperAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SmbFileBrowserWrapperAct.class)).setup().get();
        SmbFileBrowserAct2 browser = wrapper.getSmbBrowser();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        Ui.until("share listed", () -> position(remote, "docs") >= 0);
        if (select) {
            browser.findViewById(R.id.selectBtnLayout).performClick();
        }
        return browser;
    }

    @Test
    public void uploadsASelectedLocalFileToTheShare() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "up.txt").toPath(), "to the share".getBytes(StandardCharsets.UTF_8));
        SmbFileBrowserAct2 browser = browse(true);
        ListView local = (ListView) browser.findViewById(R.id.right_list);
        Ui.until("local file listed", () -> position(local, "up.txt") >= 0);
        assertTrue("the local pane, without the focus, shows its list", local.isShown() && local.getChildCount() > 0);
        int p = position(local, "up.txt");
        local.performItemClick(null, p, p);
        browser.findViewById(R.id.rightCopyBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();

        File uploaded = new File(peer.share, "up.txt");
        Ui.until("file uploaded", () -> uploaded.length() == 12);
        assertEquals("to the share", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deletesASelectedRemoteFile() throws Exception {
        File gone = new File(peer.share, "old.txt");
        Files.write(gone.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        SmbFileBrowserAct2 browser = browse(true);
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        Ui.until("old.txt listed", () -> position(remote, "old.txt") >= 0);
        int p = position(remote, "old.txt");
        remote.performItemClick(null, p, p);
        browser.findViewById(R.id.deleteBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        Ui.until("file deleted", () -> !gone.exists());
        Ui.until("list refreshed", () -> position(remote, "old.txt") < 0);
    }

    @Test
    public void deleteOfAFileGoneFromTheShareReportsTheFailure() throws Exception {
        File gone = new File(peer.share, "vanished.txt");
        Files.write(gone.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        SmbFileBrowserAct2 browser = browse(true);
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        Ui.until("vanished.txt listed", () -> position(remote, "vanished.txt") >= 0);
        int p = position(remote, "vanished.txt");
        remote.performItemClick(null, p, p);
        gone.delete();
        int toasts = ShadowToast.shownToastCount();
        browser.findViewById(R.id.deleteBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        Ui.until("failure shown", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void aFolderDroppedOnItselfIsNotPasted() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "loop");
        folder.mkdir();
        SmbFileBrowserAct2 browser = browse(false);
        browser.pasteFiles(new java.util.ArrayList<>(java.util.Arrays.asList(new CachedImage(folder))), folder, 2);
        assertEquals(browser.getString(R.string.msg_paste_otherfolder), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renamesARemoteFileFromItsMenu() throws Exception {
        Files.write(new File(peer.share, "name.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        SmbFileBrowserAct2 browser = browse(false);
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        Ui.until("name.txt listed", () -> position(remote, "name.txt") >= 0);
        Ui.longPress(remote, position(remote, "name.txt"));
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        Thread.sleep(600); // the menu drops picks within 500 ms of the last tap
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (browser.getString(R.string.popup_menitem_rename).contentEquals(((ListItem) menu.getAdapter().getItem(i)).label)) {
                menu.performItemClick(null, i, i);
            }
        }
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit)).setText("renamed.txt");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.until("renamed on the share", () -> new File(peer.share, "renamed.txt").isFile());
        assertFalse(new File(peer.share, "name.txt").exists());
        Ui.until("list refreshed", () -> position(remote, "renamed.txt") >= 0);
    }

    @Test
    public void streamsARemoteSongToThePlayerOverLoopback() throws Exception {
        byte[] song = new byte[70000];
        new java.util.Random(7).nextBytes(song);
        Files.write(new File(peer.share, "song.mp3").toPath(), song);
        SmbFileBrowserAct2 browser = browse(false);
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        Ui.until("song listed", () -> position(remote, "song.mp3") >= 0);
        Thread.sleep(1100); // file taps within 1000 ms of the last one are dropped
        int p = position(remote, "song.mp3");
        remote.performItemClick(null, p, p);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] play = new Intent[1];
        Ui.until("player started", () -> (play[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals("audio/*", play[0].getType());
        HttpURLConnection http = (HttpURLConnection) new URL(play[0].getDataString()).openConnection();
        try (InputStream in = http.getInputStream()) {
            assertArrayEquals(song, in.readAllBytes());
        }
        HttpURLConnection seek = (HttpURLConnection) new URL(play[0].getDataString()).openConnection();
        seek.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, seek.getResponseCode());
        assertEquals("bytes 1000-1999/70000", seek.getHeaderField("Content-Range"));
        try (InputStream in = seek.getInputStream()) {
            assertArrayEquals(java.util.Arrays.copyOfRange(song, 1000, 2000), in.readAllBytes());
        }
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((android.widget.TextView) v).getText()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void newFolderOnTheLocalSideIsMadeInTheLocalFolder() throws Exception {
        SmbFileBrowserAct2 browser = browse(false);
        browser.onOptionsItemSelected(new RoboMenuItem(7));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        find(content, RadioButton.class, browser.getString(R.string.local)).performClick();
        find(content, EditText.class, null).setText("made_here");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.until("local folder made", () -> new File(Environment.getExternalStorageDirectory(), "made_here").isDirectory());
        assertFalse(new File(peer.share, "made_here").exists());
    }

    /** A task callback that keeps the task's result in done[0]. */
    private static ResultCallback resultInto(Boolean[] done) {
        return new ResultCallback() {
            @Override
            public void run(Object result) {
                done[0] = (Boolean) result;
            }
        };
    }

    @Test
    public void uploadFileTaskSendsAListedFileToTheShare() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "task.txt");
        Files.write(file.toPath(), "by the task".getBytes(StandardCharsets.UTF_8));
        SmbSession.getInstance().setFromEntry(new SmbServerEntry(-1, peer.address(), "root", "pass"));
        String url = SmbSession.getInstance().getUrl();
        SmbFileItem share = new SmbFileItem(SmbSession.getInstance().getAuth(), url, 2, 0, true, url);
        Boolean[] done = new Boolean[1];
        new UploadFileTask(Robolectric.buildActivity(Activity.class).setup().get(), new ArrayList<>(Arrays.asList(new CachedImage(file))),
                share, resultInto(done)).startTask((Void) null);
        Ui.until("upload task done", () -> done[0] != null);
        assertEquals(Boolean.TRUE, done[0]);
        assertEquals("by the task", new String(Files.readAllBytes(new File(peer.share, "task.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** Taps the task's progress dialog's Cancel, then runs the task: it ends cancelled. */
    private static void runCancelledFromItsDialog(CommonTask<Void, Long, Boolean> task) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.until("cancel handled", () -> !ShadowDialog.getLatestDialog().isShowing());
        task.startTask((Void) null);
        Ui.until("task ended", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
    }

    @Test
    public void uploadFileTaskCancelledFromItsDialogSendsNothing() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "cancelled.txt");
        Files.write(file.toPath(), "not sent".getBytes(StandardCharsets.UTF_8));
        SmbSession.getInstance().setFromEntry(new SmbServerEntry(-1, peer.address(), "root", "pass"));
        String url = SmbSession.getInstance().getUrl();
        UploadFileTask task = new UploadFileTask(Robolectric.buildActivity(Activity.class).setup().get(),
                new ArrayList<>(Arrays.asList(new CachedImage(file))), new SmbFileItem(SmbSession.getInstance().getAuth(), url, 2, 0, true, url), resultInto(new Boolean[1]));
        runCancelledFromItsDialog(task);
        assertFalse(new File(peer.share, "cancelled.txt").exists());
    }

    @Test
    public void downloadFileTaskCopiesAListedRemoteFile() throws Exception {
        SmbSession.getInstance().setFromEntry(new SmbServerEntry(-1, peer.address(), "root", "pass"));
        SmbFileItem remote = new SmbFileItem(new SmbFile(SmbSession.getInstance().getUrl() + "remote.txt", SmbSession.getInstance().getAuth()));
        File dest = new File(Environment.getExternalStorageDirectory(), "by_task");
        Boolean[] done = new Boolean[1];
        new DownloadFileTask(Robolectric.buildActivity(Activity.class).setup().get(), new ArrayList<>(Arrays.asList(remote)),
                dest, resultInto(done)).startTask((Void) null);
        Ui.until("download task done", () -> done[0] != null);
        assertEquals(Boolean.TRUE, done[0]);
        assertEquals("from the share", new String(Files.readAllBytes(new File(dest, "remote.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFileTaskCancelledFromItsDialogCopiesNothing() throws Exception {
        SmbSession.getInstance().setFromEntry(new SmbServerEntry(-1, peer.address(), "root", "pass"));
        SmbFileItem remote = new SmbFileItem(new SmbFile(SmbSession.getInstance().getUrl() + "remote.txt", SmbSession.getInstance().getAuth()));
        File dest = new File(Environment.getExternalStorageDirectory(), "cancelled_task");
        DownloadFileTask task = new DownloadFileTask(Robolectric.buildActivity(Activity.class).setup().get(),
                new ArrayList<>(Arrays.asList(remote)), dest, resultInto(new Boolean[1]));
        runCancelledFromItsDialog(task);
        assertFalse(new File(dest, "remote.txt").exists());
    }
}
