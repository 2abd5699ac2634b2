package streaming;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

import app.otg.SafFile;

/**
 * Serves one file over HTTP on this device's loopback address, so that a media player can play a
 * file of a storage-access folder (USB drive, SD card) that it could not open itself. Range
 * requests are answered, so players can seek. The server runs until stop().
 */
public class StreamServer implements Runnable {
    private final File file;
    private final ServerSocket serverSocket;

    public StreamServer(File root, File file) throws IOException {
        this.file = file;
        this.serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "StreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String getUrl() {
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String line;
        long start = 0;
        long end = -1;
        while ((line = reader.readLine()) != null && line.length() > 0) {
            String lower = line.toLowerCase();
            if (lower.startsWith("range: bytes=")) {
                String[] range = line.substring(13).trim().split("-", 2);
                try {
                    if (range[0].isEmpty() && range.length > 1 && !range[1].isEmpty()) {
                        start = Math.max(0, file.length() - Long.parseLong(range[1]));
                        end = -1;
                    } else {
                        start = range[0].isEmpty() ? 0 : Long.parseLong(range[0]);
                        end = range.length > 1 && !range[1].isEmpty() ? Long.parseLong(range[1]) : -1;
                    }
                } catch (NumberFormatException e) {
                    start = 0;
                    end = -1;
                }
            }
        }
        long length = file.length();
        if (end < 0 || end >= length) {
            end = length - 1;
        }
        boolean partial = start > 0 || end < length - 1;
        OutputStream out = socket.getOutputStream();
        StringBuilder header = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        header.append("Content-Type: application/octet-stream\r\n");
        header.append("Accept-Ranges: bytes\r\n");
        header.append("Content-Length: ").append(Math.max(0, end - start + 1)).append("\r\n");
        if (partial) {
            header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        }
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes("ISO-8859-1"));
        try (InputStream in = open()) {
            long skipped = 0;
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            byte[] buffer = new byte[64 * 1024];
            long remaining = end - start + 1;
            int read;
            while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                out.write(buffer, 0, read);
                remaining -= read;
            }
        }
        out.flush();
    }

    private InputStream open() throws IOException {
        if (file instanceof SafFile) {
            return ImageViewerApp.getInstance().getContentResolver().openInputStream(((SafFile) file).getUri());
        }
        return new FileInputStream(file);
    }
}
