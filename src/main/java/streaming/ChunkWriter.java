package streaming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;

import app.replace.RemoteFile;
import app.replace.RemoteFileClient;

import org.test.flashtest.util.AppLog;

/**
 * Streaming play of an FTP file: an HTTP server on 127.0.0.1 that answers a media player's
 * requests for the file (and byte ranges of it, so the player can seek) with the file read from
 * the FTP server through the remote browser's own client. A request names the file by its last
 * path segment, the chosen file or one of the other files given. Runs until close().
 */
public class ChunkWriter implements Runnable {
    private ServerSocket serverSocket;
    private RemoteFileClient client;
    private RemoteFile file;
    private List files;

    public void start(RemoteFileClient client, RemoteFile file, List files) {
        this.client = client;
        this.file = file;
        this.files = files;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            AppLog.logThrowable(e);
            return;
        }
        Thread thread = new Thread(this, "ChunkWriter");
        thread.setDaemon(true);
        thread.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + (serverSocket != null ? serverSocket.getLocalPort() : 0);
    }

    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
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

    private RemoteFile find(String name) {
        if (file != null && file.getName().equals(name)) {
            return file;
        }
        if (files != null) {
            for (Object f : files) {
                if (f instanceof RemoteFile && ((RemoteFile) f).getName().equals(name)) {
                    return (RemoteFile) f;
                }
            }
        }
        return null;
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String request = reader.readLine();
        if (request == null) {
            return;
        }
        long start = 0;
        String line;
        while ((line = reader.readLine()) != null && line.length() > 0) {
            if (line.toLowerCase().startsWith("range: bytes=")) {
                String from = line.substring(13).trim().split("-", 2)[0];
                start = from.isEmpty() ? 0 : Long.parseLong(from);
            }
        }
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1] : "/";
        RemoteFile target = find(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
        OutputStream out = socket.getOutputStream();
        if (target == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        long length = target.getSize();
        if (start >= length) {
            start = 0;
        }
        StringBuilder header = new StringBuilder(start > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        header.append("Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\n");
        header.append("Content-Length: ").append(length - start).append("\r\n");
        if (start > 0) {
            header.append("Content-Range: bytes ").append(start).append('-').append(length - 1).append('/').append(length).append("\r\n");
        }
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes("ISO-8859-1"));
        try {
            client.retrieve(target.getName(), start, out);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        out.flush();
    }
}
