package servlet;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.simpleframework.http.Part;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.test.flashtest.util.AppLog;

/**
 * Saves the files of a multipart form POST into the folder named by "?dir=", then links back to
 * the folder's list.
 */
public class FileUploadServlet implements Container {

    @Override
    public void handle(Request request, Response response) {
        try {
            String dirParam = request.getParameter("dir");
            File dir = TextUtils.isEmpty(dirParam) ? null : new File(dirParam);
            if (!"POST".equalsIgnoreCase(request.getMethod()) || dir == null || !dir.isDirectory()) {
                ServletResponses.sendError(response, 400, "Bad Request");
                return;
            }
            int saved = 0;
            for (Part part : request.getForm().getParts()) {
                if (!part.isFile() || TextUtils.isEmpty(part.getFileName())) {
                    continue;
                }
                // browsers may send a client-side path: only its last segment names the file
                String name = new File(part.getFileName().replace('\\', '/')).getName();
                InputStream in = part.getInputStream();
                OutputStream out;
                try {
                    out = new FileOutputStream(new File(dir, name));
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                saved++;
            }
            PrintStream out = ServletResponses.startHtml(response, 200, "OK");
            out.print("<p>" + saved + " file(s) uploaded.</p><a href=\"/FileListServlet?dir="
                    + ServletResponses.encode(dir.getAbsolutePath()) + "\">" + ServletResponses.escape(dir.getAbsolutePath())
                    + "</a>");
            ServletResponses.endHtml(out, response);
        } catch (IOException e) {
            AppLog.logThrowable(e);
            try {
                ServletResponses.sendError(response, 500, "Internal Server Error");
            } catch (Exception e2) {
                AppLog.logThrowable(e2);
            }
        }
    }
}
