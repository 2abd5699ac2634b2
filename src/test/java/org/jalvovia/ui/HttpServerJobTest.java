package org.jalvovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tasks.Ui;

/**
 * The web file server as the start page's button opens it: started from its screen on a chosen
 * port, then used as a web browser would on 127.0.0.1: the storage's list, a file downloaded,
 * a file uploaded through the list's form; stopped from the same button.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerJobTest {

    private static String read(HttpURLConnection http) throws IOException {
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection upload(String base, File dir, String name) throws IOException {
        String boundary = "----b0undary";
        HttpURLConnection upload = (HttpURLConnection) new URL(base + "/FileUploadServlet?dir="
                + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8")).openConnection();
        upload.setDoOutput(true);
        upload.setReadTimeout(5000);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nfrom the pc\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return upload;
    }

    @Test
    public void browserListsDownloadsAndUploadsTheStorageFiles() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File phone = new File(storage, "phone.txt");
        Files.write(phone.toPath(), "on the phone".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ActivityController<HttpServerActivity> screen = Robolectric.buildActivity(HttpServerActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.portEt)).setText(String.valueOf(port));
        screen.get().findViewById(R.id.startStopBtn).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<HttpServerService> service = Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
        Ui.until("web server", () -> listening(port));
        String base = "http://127.0.0.1:" + port;

        String list = read((HttpURLConnection) new URL(base + "/").openConnection());
        assertTrue(list, list.contains(">phone.txt</a>"));
        String download = base + "/DownloadFileServlet?path=" + URLEncoder.encode(phone.getAbsolutePath(), "UTF-8");
        assertEquals("on the phone", read((HttpURLConnection) new URL(download).openConnection()));

        HttpURLConnection upload = upload(base, storage, "pc.txt");
        assertEquals(200, upload.getResponseCode());
        read(upload);
        assertEquals("from the pc", new String(Files.readAllBytes(new File(storage, "pc.txt").toPath()), StandardCharsets.UTF_8));
        new File(storage, "taken").mkdir(); // a folder of the file's name: the file can't be made
        assertEquals(500, upload(base, storage, "taken").getResponseCode());

        screen.get().findViewById(R.id.startStopBtn).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HttpServerService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(HttpServerService.isRunning());
        assertFalse(listening(port));
    }

    @Test
    public void serverStartedWithTheWifiSettingOffServesTheList() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "kept.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerConfig.getScheme(), ServerConfig.getCounter())
                .edit().putInt("portNum", port).putBoolean("allowWifi", false).commit();
        ServiceController<HttpServerService> service = Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
        try {
            Ui.until("web server", () -> listening(port));
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            http.setReadTimeout(5000);
            String list = read(http);
            assertTrue(list, list.contains(">kept.txt</a>"));
        } finally {
            service.destroy();
        }
    }
}
