package org.nornevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.ftp.command.FtpSettings;
import app.replace.RemoteFile;

import ftp.db.FtpServerDao;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tasks.Ui;

/**
 * The FTP client as the start page opens it: a server added through the settings tabs, picked
 * in the server list and connected; the remote browser lists, downloads and changes the files of
 * a real FTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpClientJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private int port;
    private File home;
    private ActivityController<FtpSelectServerActivity> select;
    private ActivityController<FtpRemoteSiteActivity> remote;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("home");
        Files.write(new File(home, "a.txt").toPath(), "hello ftp".getBytes(StandardCharsets.UTF_8));
        new File(home, "docs").mkdir();
        Files.write(new File(home, "docs/inner.txt").toPath(), "inside".getBytes(StandardCharsets.UTF_8));
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("joe");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        FtpSelectServerActivity.currentServer = null;
    }

    @After
    public void stopServer() {
        if (remote != null) {
            remote.pause().stop().destroy();
        }
        server.stop();
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (RemoteFile f : remote.get().selectedItems) {
            names.add(f.getName());
        }
        return names;
    }

    /** Opens the settings tabs from the server list's Add or Edit button. */
    private FtpSettingTabActivity openSettings(int button) throws Exception {
        if (select == null) {
            select = Robolectric.buildActivity(FtpSelectServerActivity.class).setup();
            Ui.until("server list", () -> select.get().findViewById(R.id.addServerBtn).isEnabled());
        }
        select.get().findViewById(button).performClick();
        Intent settings = shadowOf(select.get()).getNextStartedActivity();
        return Robolectric.buildActivity(FtpSettingTabActivity.class, settings).setup().get();
    }

    private static Activity tab(FtpSettingTabActivity tabs, int index) {
        return tabs.getLocalActivityManager().getActivity("tag" + index);
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Saves a server through the two settings tabs and connects to it from the server list. */
    private void addServerAndConnect(String password) throws Exception {
        FtpSettingTabActivity tabs = openSettings(R.id.addServerBtn);
        Activity basic = tab(tabs, 0);
        field(basic, R.id.addrServerEt).setText("127.0.0.1");
        field(basic, R.id.portServerEt).setText(String.valueOf(port));
        field(basic, R.id.nameEt).setText("joe");
        field(basic, R.id.passwordEt).setText(password);
        basic.findViewById(R.id.saveBtn).performClick();
        tab(tabs, 1).findViewById(R.id.saveBtn).performClick();
        assertTrue(tabs.isFinishing());

        select.pause().resume();
        Ui.until("saved server", () -> select.get().findViewById(R.id.connectBtn).isEnabled());
        Spinner servers = select.get().findViewById(R.id.serverListSpn);
        assertEquals("127.0.0.1", servers.getSelectedItem().toString());
        select.get().findViewById(R.id.connectBtn).performClick();
        Intent browse = shadowOf(select.get()).getNextStartedActivity();
        remote = Robolectric.buildActivity(FtpRemoteSiteActivity.class, browse).setup();
    }

    private void longClick(String name) {
        ListView list = remote.get().findViewById(R.id.list);
        int position = listed().indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void pickMenuItem(int position) {
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.listview);
        items.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(String text) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.edit)).setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void savedServerConnectsListsAndDownloads() throws Exception {
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("a.txt") && listed().contains("docs"));

        longClick("a.txt");
        pickMenuItem(1); // download
        answer(AlertDialog.BUTTON_POSITIVE);
        File local = new File(Environment.getExternalStorageDirectory(), "Temp/a.txt");
        Ui.until("downloaded file", () -> local.length() == 9);
        assertEquals("hello ftp", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void multiSelectionDownloadsAFolderTreeAndAFile() throws Exception {
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("a.txt") && listed().contains("docs"));
        remote.get().findViewById(12).performClick(); // multi-select
        ListView list = remote.get().findViewById(R.id.list);
        list.performItemClick(null, listed().indexOf("docs"), 0);
        list.performItemClick(null, listed().indexOf("a.txt"), 0);
        remote.get().findViewById(17).performClick(); // download
        answer(AlertDialog.BUTTON_POSITIVE);
        File temp = new File(Environment.getExternalStorageDirectory(), "Temp");
        Ui.until("downloaded tree", () -> new File(temp, "docs/inner.txt").length() == 6 && new File(temp, "a.txt").length() == 9);
    }

    @Test
    public void remoteFolderMadeFileRenamedUploadedAndFolderDeleted() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        Files.write(new File(storage, "up.txt").toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
        new File(storage, "updir").mkdir();
        Files.write(new File(storage, "updir/f.txt").toPath(), "tree".getBytes(StandardCharsets.UTF_8));
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("a.txt"));

        remote.get().findViewById(15).performClick(); // new folder
        type("made");
        Ui.until("new remote folder", () -> new File(home, "made").isDirectory() && listed().contains("made"));

        longClick("a.txt");
        pickMenuItem(2); // rename
        type("b.txt");
        Ui.until("renamed file", () -> new File(home, "b.txt").isFile() && listed().contains("b.txt"));
        assertTrue(!new File(home, "a.txt").exists());

        remote.get().findViewById(16).performClick(); // upload
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.listview);
        Ui.until("local files", () -> position(files, "up.txt") >= 0);
        files.getAdapter().getView(position(files, "up.txt"), null, files).findViewById(R.id.file_selchk).performClick();
        files.getAdapter().getView(position(files, "updir"), null, files).findViewById(R.id.file_selchk).performClick();
        picker.findViewById(R.id.ok).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Ui.until("uploaded file and folder", () -> new File(home, "up.txt").length() == 8
                && new File(home, "updir/f.txt").length() == 4 && listed().contains("updir"));

        longClick("docs");
        pickMenuItem(3); // delete
        answer(AlertDialog.BUTTON_POSITIVE);
        Ui.until("deleted folder", () -> !new File(home, "docs").exists() && !listed().contains("docs"));
    }

    @Test
    public void folderHoldingABrokenLinkUploadsAndReportsSuccess() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File linked = new File(storage, "linked");
        linked.mkdir();
        Files.createSymbolicLink(new File(linked, "gone").toPath(), new File(storage, "missing").toPath());
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("a.txt"));

        remote.get().findViewById(16).performClick(); // upload
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.listview);
        Ui.until("local files", () -> position(files, "linked") >= 0);
        files.getAdapter().getView(position(files, "linked"), null, files).findViewById(R.id.file_selchk).performClick();
        picker.findViewById(R.id.ok).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        String done = remote.get().getString(R.string.msg_succeed_upload_file);
        Ui.until("upload reported", () -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(new File(home, "linked").isDirectory());
    }

    private static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((app.filebrowser.copymove.CachedImage) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void videoStreamsToThePlayerFromTheAskedOffset() throws Exception {
        byte[] video = new byte[100];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        Files.write(new File(home, "clip.mp4").toPath(), video);
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("clip.mp4"));

        ListView list = remote.get().findViewById(R.id.list);
        list.performItemClick(null, listed().indexOf("clip.mp4"), 0);
        answer(AlertDialog.BUTTON_POSITIVE); // streaming
        Ui.until("player started", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(remote.get()).peekNextStartedActivity() != null;
        });
        Intent player = shadowOf(remote.get()).getNextStartedActivity();
        assertEquals("video/*", player.getType());
        HttpURLConnection http = (HttpURLConnection) new URL(player.getData().toString()).openConnection();
        http.setRequestProperty("Range", "bytes=40-");
        assertEquals(206, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(video, 40, 100), readAll(in));
        }
    }

    @Test
    public void fileOpensAsTextAndTheLogShowsTheCommands() throws Exception {
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("a.txt"));

        longClick("a.txt");
        pickMenuItem(4); // open as
        pickMenuItem(0); // text
        Ui.until("text viewer", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(remote.get()).peekNextStartedActivity() != null;
        });
        Intent viewer = shadowOf(remote.get()).getNextStartedActivity();
        File opened = new File(viewer.getStringExtra("orgfile"));
        assertEquals("hello ftp", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));

        shadowOf(remote.get()).clickMenuItem(R.id.menu_showlog);
        String log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(log, log.contains("RETR a.txt"));
    }

    @Test
    public void refreshOfAnEmptyFolderListsAFileAddedSince() throws Exception {
        new File(home, "empty").mkdir();
        addServerAndConnect("secret");
        Ui.until("remote listing", () -> listed().contains("empty"));
        ListView list = remote.get().findViewById(R.id.list);
        list.performItemClick(null, listed().indexOf("empty"), 0);
        Ui.until("empty folder shown", () -> remote.get().findViewById(R.id.emptyView).getVisibility() == android.view.View.VISIBLE);

        Files.write(new File(home, "empty/new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        remote.get().findViewById(13).performClick(); // refresh
        Ui.until("refreshed listing", () -> listed().contains("new.txt"));
    }

    @Test
    public void wrongPasswordReportsTheFailedLoginAndListsNothing() throws Exception {
        addServerAndConnect("wrong");
        String failed = remote.get().getString(R.string.ftp_failed_to_login);
        Ui.until("login failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(listed().isEmpty());
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void editedServerShowsItsSavedFieldsAndStaysOneRowUntilDeleted() throws Exception {
        FtpSettingTabActivity tabs = openSettings(R.id.addServerBtn);
        Activity basic = tab(tabs, 0);
        field(basic, R.id.addrServerEt).setText("127.0.0.1");
        field(basic, R.id.nameEt).setText("joe");
        field(basic, R.id.passwordEt).setText("secret");
        field(basic, R.id.pathEt).setText("/docs");
        basic.findViewById(R.id.saveBtn).performClick();
        tab(tabs, 1).findViewById(R.id.saveBtn).performClick();
        select.pause().resume();
        Ui.until("saved server", () -> select.get().findViewById(R.id.editServerBtn).isEnabled());

        basic = tab(openSettings(R.id.editServerBtn), 0);
        assertEquals("", field(basic, R.id.portServerEt).getText().toString()); // the standard port 21
        assertEquals("joe", field(basic, R.id.nameEt).getText().toString());
        assertEquals("secret", field(basic, R.id.passwordEt).getText().toString());
        assertEquals("/docs", field(basic, R.id.pathEt).getText().toString());
        field(basic, R.id.portServerEt).setText("2121");
        basic.findViewById(R.id.saveBtn).performClick();
        select.pause().resume();
        // the list reloads behind its wait dialog, its buttons still enabled from before
        Ui.until("edited server", () -> !ShadowDialog.getLatestDialog().isShowing() && select.get().findViewById(R.id.connectBtn).isEnabled());
        Vector saved = new FtpServerDao(ImageViewerApp.bookmarkStore).loadAll();
        assertEquals(1, saved.size());
        assertEquals(2121, ((FtpSettings) saved.get(0)).getPort());

        select.get().findViewById(R.id.delServerBtn).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new FtpServerDao(ImageViewerApp.bookmarkStore).loadAll().size());
        assertFalse(select.get().findViewById(R.id.connectBtn).isEnabled());
    }

    @Test
    public void badPortSavesNothingAndAnonymousDropsTheAccount() throws Exception {
        FtpSettingTabActivity tabs = openSettings(R.id.addServerBtn);
        Activity basic = tab(tabs, 0);
        field(basic, R.id.addrServerEt).setText("127.0.0.1");
        field(basic, R.id.portServerEt).setText("21a");
        field(basic, R.id.nameEt).setText("joe");
        field(basic, R.id.passwordEt).setText("secret");
        basic.findViewById(R.id.saveBtn).performClick();
        assertEquals(0, new FtpServerDao(ImageViewerApp.bookmarkStore).loadAll().size());
        assertEquals(0, tabs.getTabHost().getCurrentTab());

        field(basic, R.id.portServerEt).setText("");
        basic.findViewById(R.id.anonymousChk).performClick();
        basic.findViewById(R.id.saveBtn).performClick();
        FtpSettings saved = (FtpSettings) new FtpServerDao(ImageViewerApp.bookmarkStore).loadAll().get(0);
        assertEquals(21, saved.getPort());
        assertEquals("", saved.getUserName() + saved.getPassword()); // user name and password
        assertTrue(saved.isAnonymous()); // anonymous
        assertEquals(1, tabs.getTabHost().getCurrentTab());
    }
}
