package org.test.flashtest.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.board.BoardListFragment;
import app.board.DownloadedMapFragment;
import app.board.InstalledMapFragment;
import app.filebrowser.copymove.CachedImage;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import org.test.flashtest.StartPageJobTest;

/** Job 60: the Minecraft PE tools: downloaded maps installed, installed worlds exported and deleted, download folders, the game, the talk board. */
@RunWith(RobolectricTestRunner.class)
public class MinecraftJobTest {
    private File root;
    private File worlds;
    private MineCraftUtilMainActivity tools;

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        root = Environment.getExternalStorageDirectory();
        worlds = new File(root, "games/com.mojang/minecraftWorlds");
        worlds.mkdirs();
    }

    /** A world's level.dat: the 8-byte header and an NBT compound holding LevelName. */
    private static byte[] levelDat(String name) {
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        nbt.write(10);
        nbt.write(0);
        nbt.write(0);
        nbt.write(8);
        nbt.writeBytes(new byte[] {9, 0});
        nbt.writeBytes("LevelName".getBytes(StandardCharsets.UTF_8));
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        nbt.writeBytes(new byte[] {(byte) n.length, 0});
        nbt.writeBytes(n);
        nbt.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(nbt.size()).array());
        out.writeBytes(nbt.toByteArray());
        return out.toByteArray();
    }

    /** A map archive as sites offer them: the world's folder with its level.dat and data (over 10 KiB). */
    private static File mapZip(File dir, String world, String name) throws Exception {
        dir.mkdirs();
        File zip = new File(dir, world + ".zip");
        byte[] data = new byte[12000];
        new Random(1).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(world + "/level.dat"));
            out.write(levelDat(name));
            out.putNextEntry(new ZipEntry(world + "/db/000001.ldb"));
            out.write(data);
        }
        return zip;
    }

    /** The tools screen, its notice answered, its pages made. */
    private void open() throws Exception {
        tools = Robolectric.buildActivity(MineCraftUtilMainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("pages", () -> fragment(DownloadedMapFragment.class) != null && fragment(InstalledMapFragment.class) != null);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : tools.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private static View groupNamed(ExpandableListView list, String name) {
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int i = 0; rows != null && i < rows.getGroupCount(); i++) {
            View row = rows.getGroupView(i, false, null, list);
            TextView label = row.findViewById(R.id.nameTv);
            if (label != null && name.contentEquals(label.getText())) return row;
        }
        return null;
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadedMapIsInstalledAsAWorld() throws Exception {
        mapZip(new File(root, Environment.DIRECTORY_DOWNLOADS), "castle", "Castle");
        open();
        ExpandableListView maps = fragment(DownloadedMapFragment.class).getView().findViewById(R.id.mapFileList);
        until("castle.zip listed", () -> groupNamed(maps, "castle.zip") != null);

        groupNamed(maps, "castle.zip").findViewById(R.id.applyBtn).performClick();
        yes();
        // the world is copied file by file, level.dat before its db folder: wait for the install's progress to close
        until("installed", () -> new File(worlds, "castle/level.dat").isFile() && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(worlds, "castle/db/000001.ldb").isFile());
    }

    @Test
    public void anInstalledWorldIsExportedAsZipAndDeleted() throws Exception {
        File castle = new File(worlds, "castle");
        new File(castle, "db").mkdirs();
        java.nio.file.Files.write(new File(castle, "level.dat").toPath(), levelDat("Castle"));
        open();
        ExpandableListView list = fragment(InstalledMapFragment.class).getView().findViewById(R.id.mapFileList);
        until("castle listed", () -> groupNamed(list, "castle") != null);

        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int i = 0; i < rows.getChildrenCount(0); i++) {
            View child = rows.getChildView(0, i, i == rows.getChildrenCount(0) - 1, null, list);
            if (child.findViewById(R.id.sendBtn).getVisibility() == View.VISIBLE) child.findViewById(R.id.sendBtn).performClick();
        }
        yes();
        File zip = new File(AppPaths.tempDeleteDir, "castle.zip");
        until("exported", () -> zip.isFile() && !ShadowDialog.getLatestDialog().getClass().getName().contains("Progress"));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("castle/level.dat") != null);
        }

        groupNamed(list, "castle").findViewById(R.id.deleteBtn).performClick();
        yes();
        until("delete question", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useTrashCanChk) != null);
        yes();
        until("deleted", () -> !castle.exists());
    }

    @Test
    public void theWorldAfterADeletedOneKeepsItsOwnDetails() throws Exception {
        for (String world : new String[] {"castle", "tower"}) {
            new File(worlds, world).mkdirs();
            String name = world.substring(0, 1).toUpperCase() + world.substring(1);
            java.nio.file.Files.write(new File(worlds, world + "/level.dat").toPath(), levelDat(name));
        }
        open();
        ExpandableListView list = fragment(InstalledMapFragment.class).getView().findViewById(R.id.mapFileList);
        until("both listed", () -> groupNamed(list, "castle") != null && groupNamed(list, "tower") != null);

        groupNamed(list, "castle").findViewById(R.id.deleteBtn).performClick();
        yes();
        until("delete question", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useTrashCanChk) != null);
        yes();
        until("castle gone from the list", () -> groupNamed(list, "castle") == null);
        assertEquals("LevelName: Tower", list.getExpandableListAdapter().getChild(0, 2));
    }

    @Test
    public void anAddedDownloadFolderIsScannedForMaps() throws Exception {
        File maps = new File(root, "Maps");
        mapZip(maps, "tower", "Tower");
        open();
        shadowOf(tools).clickMenuItem(R.id.menu_add_map_folder);
        Intent next = shadowOf(tools).getNextStartedActivity();
        assertEquals(MineCraftAddDownloadFolderActivity.class.getName(), next.getComponent().getClassName());
        MineCraftAddDownloadFolderActivity folders = Robolectric.buildActivity(MineCraftAddDownloadFolderActivity.class, next).setup().get();
        StartPageJobTest.waitFor(() -> true);
        folders.findViewById(R.id.addBtn).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        AbsListView picker = dialog.findViewById(R.id.listview).getVisibility() == View.VISIBLE
                ? dialog.findViewById(R.id.listview) : dialog.findViewById(R.id.gridview);
        until("storage listed", () -> position(picker, "Maps") >= 0);
        int at = position(picker, "Maps");
        picker.performItemClick(picker.getAdapter().getView(at, null, picker), at, at);
        until("in Maps", () -> position(picker, "..") >= 0 && position(picker, "Maps") < 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        folders.onBackPressed();
        until("saved", () -> AppPrefs.getStringPrefOr(folders, "pref_mine_download_folders", "").contains(maps.getPath()));

        open();
        ExpandableListView list = fragment(DownloadedMapFragment.class).getView().findViewById(R.id.mapFileList);
        until("tower.zip listed", () -> groupNamed(list, "tower.zip") != null);
    }

    private static int position(AbsListView list, String name) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object o = rows.getItem(i);
            if (o instanceof CachedImage && name.equals(((CachedImage) o).name)) return i;
        }
        return -1;
    }

    @Test
    public void launchStartsTheGame() throws Exception {
        open();
        shadowOf(tools).clickMenuItem(R.id.menu_launch_minecraft);
        assertEquals("com.mojang.minecraftpe/.MainActivity",
                shadowOf(tools).getNextStartedActivity().getComponent().flattenToShortString());
    }

    /** The Korean talk board, served from 127.0.0.1 as the board setting names it: posts listed, a new one sent after agreeing to the terms. */
    @Test
    @Config(qualifiers = "ko")
    public void talkBoardListsPostsAndSendsANewOne() throws Exception {
        List<String> posted = new ArrayList<>();
        HttpServer board = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        board.createContext("/board/board_list_json.php", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String item = form.contains("btype=1") ? "{\"IDX\":1,\"MTITLE\":\"Rules\"}" : "{\"IDX\":2,\"MTITLE\":\"Best seeds\"}";
            // a board of one page: the list asks for the next page once it shows the first, and gets no more posts
            reply(x, "{\"now_page\":1,\"items\":[" + (("&" + form + "&").contains("&page=1&") ? item : "") + "]}");
        });
        board.createContext("/board/board_writeProc_json.php", x -> {
            posted.add(URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            reply(x, "success");
        });
        board.start();
        try {
            AppPrefs.putStringPref(org.robolectric.RuntimeEnvironment.getApplication(), "pref_game_talk_server",
                    "http://127.0.0.1:" + board.getAddress().getPort());
            open();
            until("talk page", () -> fragment(BoardListFragment.class) != null);
            BoardListFragment talk = fragment(BoardListFragment.class);
            ListView posts = talk.getView().findViewById(R.id.talkListView);
            until("posts listed", () -> posts.getAdapter().getCount() == 2);

            talk.getView().findViewById(R.id.writeBtn).performClick();
            Intent terms = shadowOf(tools).getNextStartedActivityForResult().intent;
            MineCraftGameTalkServiceTermsActivity agree = Robolectric.buildActivity(MineCraftGameTalkServiceTermsActivity.class, terms).setup().get();
            agree.findViewById(R.id.serviceTermsChk).performClick();
            agree.findViewById(R.id.agreeBtn).performClick();
            shadowOf(tools).receiveResult(terms, shadowOf(agree).getResultCode(), null);

            Intent write = shadowOf(tools).getNextStartedActivityForResult().intent;
            MineCraftGameTalkWriteActivity form = Robolectric.buildActivity(MineCraftGameTalkWriteActivity.class, write).setup().get();
            ((EditText) form.findViewById(R.id.writerEd)).setText("steve");
            ((EditText) form.findViewById(R.id.titleEd)).setText("New seed");
            ((EditText) form.findViewById(R.id.contentEd)).setText("try 1234");
            form.findViewById(R.id.saveBtn).performClick();
            until("posted", () -> form.isFinishing());
            assertEquals(1, posted.size());
            assertTrue(posted.get(0), posted.get(0).contains("MTITLE=New seed") && posted.get(0).contains("MINSERTUSER=steve")
                    && posted.get(0).contains("MCONT=try 1234"));
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        } finally {
            board.stop(0);
        }
    }

    /** A post the board does not accept leaves the form open with its text, to be sent again. */
    @Test
    public void postTheBoardRefusesKeepsTheFormOpen() throws Exception {
        List<String> posted = new ArrayList<>();
        HttpServer board = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        board.createContext("/board/board_writeProc_json.php", x -> {
            posted.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(x, "fail");
        });
        board.start();
        try {
            AppPrefs.putStringPref(org.robolectric.RuntimeEnvironment.getApplication(), "pref_game_talk_server",
                    "http://127.0.0.1:" + board.getAddress().getPort());
            MineCraftGameTalkWriteActivity form = Robolectric.buildActivity(MineCraftGameTalkWriteActivity.class).setup().get();
            ((EditText) form.findViewById(R.id.writerEd)).setText("steve");
            ((EditText) form.findViewById(R.id.titleEd)).setText("New seed");
            ((EditText) form.findViewById(R.id.contentEd)).setText("try 1234");
            form.findViewById(R.id.saveBtn).performClick();
            until("answered", () -> posted.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(form.isFinishing());
        } finally {
            board.stop(0);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange x, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
