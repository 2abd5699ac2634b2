package servlet;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.MimeTypes;

/**
 * Sends the file named by "?path=" as a download.
 */
public class DownloadFileServlet implements Container {

    @Override
    public void handle(Request request, Response response) {
        try {
            String path = request.getParameter("path");
            File file = TextUtils.isEmpty(path) ? null : new File(path);
            if (file == null || !file.isFile()) {
                ServletResponses.sendError(response, 404, "Not Found");
                return;
            }
            InputStream in;
            try {
                in = new FileInputStream(file);
            } catch (IOException e) {
                AppLog.logThrowable(e);
                ServletResponses.sendError(response, 403, "Forbidden");
                return;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mimeType = dot >= 0 ? MimeTypes.getMimeType(name.substring(dot + 1).toLowerCase(Locale.ROOT)) : "";
            response.setCode(200);
            response.setText("OK");
            response.set("Content-Type", TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType);
            response.set("Content-Length", String.valueOf(file.length()));
            response.set("Content-Disposition", "attachment; filename*=UTF-8''" + ServletResponses.encode(name).replace("+", "%20"));
            try {
                OutputStream out = response.getOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                response.close();
            }
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }
    }
}
