package com.renvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.filebrowser.copymove.CachedImage;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.PacketFactory;
import app.transfer.ReceivedFile;

import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.basket.BasketActivity;

import androidx.recyclerview.widget.RecyclerView;

import mediadb.TestMediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.dalvero.zipperplus.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tasks.Ui;
import transfer.BufferCursor;
import transfer.TransportPaths;

/**
 * Wi-Fi transfer between two devices, both ends in one run on 127.0.0.1: the start page's
 * transfer screen opens the server, which shows an access key; the client joins with that key and
 * the server's address; both chat; the client's basket is filled from the file picker and sent,
 * and the server saves the file and lists it among the received files.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferJobTest {
    private ServiceController<ServerService> serverService;
    private ServiceController<ClientService> clientService;
    private ServerActivity3 server;
    private ClientActivity3 client;

    private FileLock port3355;

    /** The transfer's fixed port: test runs side by side on one machine take turns (the build dirs differ, /tmp doesn't). */
    @Before
    public void takePort() throws IOException {
        port3355 = FileChannel.open(Paths.get("/tmp/zipperplus-wifi-transfer-3355.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
    }

    @After
    public void stop() throws IOException {
        if (clientService != null) {
            clientService.destroy();
        }
        if (serverService != null) {
            serverService.destroy();
        }
        port3355.channel().close();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static boolean lists(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String shown = item instanceof ReceivedFile ? ((ReceivedFile) item).name : String.valueOf(item);
            if (shown != null && shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Server started from the transfer screen; returns the access key it shows. */
    private String startServer() throws Exception {
        TransportMainActivity main = Robolectric.buildActivity(TransportMainActivity.class).setup().get();
        nextStarted(); // the tutorial of the first run
        main.findViewById(R.id.serverBtn).performClick();
        server = Robolectric.buildActivity(ServerActivity3.class, nextStarted()).setup().get();
        server.findViewById(R.id.start_stop_button).performClick();
        serverService = Robolectric.buildService(ServerService.class, nextService()).create().startCommand(0, 1);
        Ui.until("server running", ServerService::isRunning);
        String subtitle = server.getSupportActionBar().getSubtitle().toString();
        return subtitle.substring(subtitle.length() - 6);
    }

    /** The client screen joins the server on this machine with the given key. */
    private void join(String key) {
        client = Robolectric.buildActivity(ClientActivity3.class).setup().get();
        client.findViewById(R.id.start_stop_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.accessKeyEd)).setText(key);
        ((EditText) ask.findViewById(R.id.serverIpEd)).setText("127.0.0.1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        clientService = Robolectric.buildService(ClientService.class, nextService()).create().startCommand(0, 1);
    }

    private void connect() throws Exception {
        join(startServer());
        String connected = server.getString(R.string.connected);
        String welcome = client.getString(R.string.msg_welcome_nickname, "");
        Ui.until("client joined", () -> lists(server.findViewById(R.id.serverLayout).findViewById(R.id.messageList), connected)
                && lists(client.findViewById(R.id.clientLayout).findViewById(R.id.messageList), welcome.substring(0, welcome.length() - 1)));
    }

    @Test
    public void wrongAccessKeyIsRefused() throws Exception {
        startServer();
        join("000000");
        Ui.until("connection accepted", () -> ServerService.getInstance().getClients().size() > 0);
        Thread connection = (Thread) ServerService.getInstance().getClients().get(0);
        Ui.until("connection dropped", () -> !connection.isAlive()); // a joined client's connection lives on
        assertFalse(lists(server.findViewById(R.id.serverLayout).findViewById(R.id.messageList), server.getString(R.string.connected)));
    }

    /** A second start of the running server returns at once (it runs on the main thread) and keeps it serving. */
    @Test
    public void startingTheRunningServerAgainDoesNotBlock() throws Exception {
        startServer();
        long start = System.currentTimeMillis();
        serverService.startCommand(0, 2);
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertTrue(ServerService.isRunning());
    }

    /** The receiving end accepts the length field of a file over 2 GB and keeps its full size. */
    @Test
    public void fileOverTwoGigabytesPassesTheReceiversLengthCheck() throws Exception {
        File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(3L << 30); // sparse: takes no room on disk
        }
        ByteBuffer sent = ByteBuffer.allocate(1024);
        new PacketFactory().createFileRequest(big, 1, 1, 1, 1L, null).writeTo(sent);
        InputStream body = new ByteArrayInputStream(sent.array(), 12, sent.position() - 12); // after cmd and length
        byte[] buf = new byte[1024];
        IncomingFileAck ack = new IncomingFileAck(ByteBuffer.wrap(buf));
        BufferCursor cursor = new BufferCursor(ByteBuffer.wrap(buf));
        ack.readHeader(body, cursor, buf);
        body.read(buf, (int) cursor.getOffset(), body.available()); // the length field, read before the data
        ack.verifyLength();
        assertEquals(3L << 30, ack.getFileSize());
        big.delete();
    }

    @Test
    public void clientJoinsWithTheKeyAndBothChat() throws Exception {
        connect();
        ListView clientChat = client.findViewById(R.id.clientLayout).findViewById(R.id.messageList);
        ((EditText) client.findViewById(R.id.inputEdit)).setText("hello server");
        client.findViewById(R.id.sendBtn).performClick();
        Ui.until("chat at the server", () -> lists(server.findViewById(R.id.serverLayout).findViewById(R.id.messageList), "hello server"));

        ((EditText) server.findViewById(R.id.inputEdit)).setText("hello client");
        server.findViewById(R.id.sendBtn).performClick();
        Ui.until("chat at the client", () -> lists(clientChat, "hello client"));
    }

    @Test
    public void basketFileSentByTheClientIsSavedAndListedByTheServer() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        Files.write(photo.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        connect();

        client.findViewById(R.id.basketLayout).performClick();
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class, nextStarted()).setup().get();
        Spinner media = basket.findViewById(R.id.selectMediaSpinner);
        int[] kinds = {R.string.image, R.string.music, R.string.video, R.string.application, R.string.file};
        assertEquals(6, media.getCount()); // the prompt, then the kinds
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(basket.getString(kinds[i]), media.getItemAtPosition(i + 1).toString());
        }
        media.setSelection(5); // files
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.listview);
        Ui.until("picker list", () -> position(files, "photo.jpg") >= 0);
        files.getAdapter().getView(position(files, "photo.jpg"), null, files).findViewById(R.id.file_selchk).performClick();
        picker.findViewById(R.id.ok).performClick();
        ListView rows = basket.findViewById(R.id.listView);
        View added = rows.getAdapter().getView(rows.getCount() - 1, null, rows); // after the File header
        assertTrue(((TextView) added.findViewById(R.id.txtTv)).getText().toString().endsWith("/photo.jpg"));
        basket.findViewById(R.id.btnOK).performClick();
        Ui.until("basket saved", basket::isFinishing);

        client.findViewById(R.id.fileUpdateBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // basket
        ShadowLooper.idleMainLooper();
        File received = new File(TransportPaths.transportDir, "photo.jpg");
        ListView receivedList = server.findViewById(R.id.receivedLayout).findViewById(R.id.messageList);
        Ui.until("file at the server", () -> received.length() == photo.length() && receivedList.getAdapter().getCount() == 1);
        assertEquals("picture bytes", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void galleryPickSentByTheServerIsSavedAndListedByTheClient() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/pic.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        TestMediaStore.install().add(picture, "Camera", 1000L);
        connect();

        server.findViewById(R.id.serverLayout).findViewById(R.id.fileUpdateBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // file
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // image
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(server).getNextStartedActivityForResult().intent;
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.phoneImageGrid);
        // the first frames lay out the album spinner, whose initial selection loads the album again
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Ui.until("gallery grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1
                && gallery.findViewById(R.id.loadingBar).getVisibility() == View.GONE);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemCheckBox).performClick();
        gallery.findViewById(R.id.selectBtn).performClick();
        shadowOf(server).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        File received = new File(TransportPaths.transportDir, "pic.jpg");
        ListView receivedList = client.findViewById(R.id.receivedLayout).findViewById(android.R.id.list);
        Ui.until("file at the client", () -> received.length() == picture.length() && lists(receivedList, "pic.jpg (100%)"));
        assertEquals("jpeg bytes", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void folderSentByTheServerIsRebuiltAtTheClient() throws Exception {
        File album = new File(Environment.getExternalStorageDirectory(), "album");
        new File(album, "sub").mkdirs();
        Files.write(new File(album, "a.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(album, "sub/b.txt").toPath(), "two".getBytes(StandardCharsets.UTF_8));
        connect();

        server.findViewById(R.id.serverLayout).findViewById(R.id.fileUpdateBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // file
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5); // folder
        ShadowLooper.idleMainLooper();
        Dialog folders = ShadowDialog.getLatestDialog();
        AbsListView rows = folders.findViewById(R.id.gridview); // the browser's default view
        Ui.until("storage folders", () -> position(rows, "album") >= 0);
        rows.performItemClick(null, position(rows, "album"), 0);
        Ui.until("album folder", () -> position(rows, "sub") >= 0);
        folders.findViewById(R.id.ok).performClick();

        File copy = new File(TransportPaths.transportDir, "album");
        Ui.until("folder at the client", () -> new File(copy, "a.txt").length() == 3 && new File(copy, "sub/b.txt").length() == 3);
    }

    private static int position(AbsListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((CachedImage) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }
}
