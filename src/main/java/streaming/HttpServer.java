package streaming;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.test.flashtest.util.AppLog;

/**
 * A small HTTP server on 127.0.0.1 for the media streaming of SMB files: each request (on a
 * thread of its own, as players open several) goes to serve() with its path, method, headers
 * (lower-case names), and query parameters; the Response it returns is written back, its body
 * read from an SmbFileStream. Port 0 takes a free port, which port then holds. Runs until stop().
 */
public class HttpServer implements Runnable {
    protected int port;
    protected final File rootDir;
    private final ServerSocket serverSocket;

    public HttpServer(int port, File rootDir) throws IOException {
        this.rootDir = rootDir;
        serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        this.port = serverSocket.getLocalPort();
        Thread thread = new Thread(this, "HttpServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The answer to one request; the base server has nothing to serve. */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        return new Response("404 Not Found", "text/plain", null);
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
            try {
                final Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket), "HttpServer-request").start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        Response response = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            Properties header = new Properties();
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    header.setProperty(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            Properties parms = new Properties();
            int query = target.indexOf('?');
            if (query >= 0) {
                for (String pair : target.substring(query + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        parms.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                target = target.substring(0, query);
            }
            response = serve(URLDecoder.decode(target, "UTF-8"), method, header, parms, new Properties());
            response.send(socket.getOutputStream(), !"HEAD".equalsIgnoreCase(method));
        } catch (IOException e) {
            AppLog.logThrowable(e);
        } finally {
            if (response != null && response.data != null && response.opened) {
                response.data.close();
            }
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public static class Response {
        final String status;
        final String mimeType;
        final SmbFileStream data;
        private final List<String[]> headers = new ArrayList<>();
        private boolean opened;

        /** mimeType may be a file extension ("mp3"), which is looked up. */
        public Response(String status, String mimeType, SmbFileStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.add(new String[]{name, value});
        }

        void send(OutputStream out, boolean withBody) throws IOException {
            String type = mimeType;
            if (type == null || type.indexOf('/') < 0) {
                String known = type == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase(Locale.US));
                type = known != null ? known : "application/octet-stream";
            }
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
            sb.append("Content-Type: ").append(type).append("\r\n");
            for (String[] h : headers) {
                sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes("ISO-8859-1"));
            if (withBody && data != null) {
                data.open();
                opened = true;
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = data.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            out.flush();
        }
    }
}
