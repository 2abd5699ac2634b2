package org.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import tasks.Ui;

/**
 * The FTP server as the start page's FTP popup opens it: port and account set on its screen,
 * started there, then reached by a real FTP client on 127.0.0.1 that stores and reads files of
 * the device's storage; stopped from the same button.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerJobTest {
    private ServiceController<FTPServerService> service;

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Fills the screen's fields, presses start and runs the service the screen started. */
    private ActivityController<FTPServerControlActivity> start(int port, String user, String password) throws Exception {
        ActivityController<FTPServerControlActivity> screen = Robolectric.buildActivity(FTPServerControlActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.portEt)).setText(String.valueOf(port));
        ((EditText) screen.get().findViewById(R.id.nameEt)).setText(user);
        ((EditText) screen.get().findViewById(R.id.passwordEt)).setText(password);
        screen.get().findViewById(R.id.startStopBtn).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FTPServerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(FTPServerService.class, started).create().startCommand(0, 1);
        Ui.until("FTP server", FTPServerService::isRunning);
        return screen;
    }

    private static FTPClient client(int port) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setRemoteHost("127.0.0.1");
        ftp.setRemotePort(port);
        ftp.connect();
        ftp.setConnectMode(FTPConnectMode.PASV);
        return ftp;
    }

    @Test
    public void startedServerStoresAndServesTheStorageFilesThenStops() throws Exception {
        int port = freePort();
        File storage = Environment.getExternalStorageDirectory();
        Files.write(new File(storage, "phone.txt").toPath(), "on the phone".getBytes(StandardCharsets.UTF_8));
        ActivityController<FTPServerControlActivity> screen = start(port, "joe", "pw");
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        TextView status = screen.get().findViewById(R.id.statusTv);
        assertEquals(screen.get().getString(R.string.ftp_server_running), status.getText().toString());

        FTPClient ftp = client(port);
        ftp.login("joe", "pw");
        assertTrue(Arrays.asList(ftp.dir(".")).contains("phone.txt"));
        assertEquals("on the phone", new String(ftp.get("phone.txt"), StandardCharsets.UTF_8));
        ftp.put("from pc".getBytes(StandardCharsets.UTF_8), "pc.txt");
        ftp.quit();
        assertArrayEquals("from pc".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(storage, "pc.txt").toPath()));

        screen.get().findViewById(R.id.startStopBtn).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FTPServerService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        service = null;
        assertFalse(FTPServerService.isRunning());
    }

    @Test
    public void startPressedTwiceWhileStartingLeavesTheServerRunning() throws Exception {
        int port = freePort();
        ActivityController<FTPServerControlActivity> screen = Robolectric.buildActivity(FTPServerControlActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.portEt)).setText(String.valueOf(port));
        screen.get().findViewById(R.id.startStopBtn).performClick();
        screen.get().findViewById(R.id.startStopBtn).performClick(); // the server is not up yet
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(FTPServerService.class, first).create().startCommand(0, 1);
        service.withIntent(second).startCommand(0, 2);
        Ui.until("FTP server", FTPServerService::isRunning);
        Ui.until("start ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FTPServerService")));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anonymousLoginOnlyWithoutAUserName() throws Exception {
        int port = freePort();
        start(port, "joe", "pw");
        FTPClient ftp = client(port);
        try {
            ftp.login("anonymous", "guest@");
            fail("anonymous login accepted although a user is set");
        } catch (FTPException refused) {
            assertEquals(530, refused.getReplyCode());
        }
        service.destroy();

        port = freePort();
        start(port, "", "");
        ftp = client(port);
        ftp.login("anonymous", "guest@");
        ftp.put("hi".getBytes(StandardCharsets.UTF_8), "anon.txt");
        ftp.quit();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "anon.txt").isFile());
    }
}
