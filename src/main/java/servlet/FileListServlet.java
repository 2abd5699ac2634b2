package servlet;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.test.flashtest.util.AppLog;

/**
 * The browser's view of a folder ("?dir=", the external storage when absent): folders first, then
 * files with their sizes, each a link (folders open, files download), and a form that uploads a
 * file into the folder.
 */
public class FileListServlet implements Container {

    @Override
    public void handle(Request request, Response response) {
        try {
            String dirParam = request.getParameter("dir");
            File dir = TextUtils.isEmpty(dirParam) ? Environment.getExternalStorageDirectory() : new File(dirParam);
            File[] children = dir.listFiles();
            if (!dir.isDirectory() || children == null) {
                ServletResponses.sendError(response, 404, "Not Found");
                return;
            }
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            String path = dir.getAbsolutePath();
            PrintStream out = ServletResponses.startHtml(response, 200, "OK");
            out.print("<h1>" + ServletResponses.escape(path) + "</h1>");
            out.print("<form method=\"post\" enctype=\"multipart/form-data\" action=\"/FileUploadServlet?dir="
                    + ServletResponses.encode(path) + "\"><input type=\"file\" name=\"file\" multiple>"
                    + "<input type=\"submit\" value=\"Upload\"></form><ul>");
            File parent = dir.getParentFile();
            if (parent != null) {
                out.print("<li><a href=\"/FileListServlet?dir=" + ServletResponses.encode(parent.getAbsolutePath())
                        + "\">..</a></li>");
            }
            for (File f : children) {
                String name = ServletResponses.escape(f.getName());
                String target = ServletResponses.encode(f.getAbsolutePath());
                if (f.isDirectory()) {
                    out.print("<li><a href=\"/FileListServlet?dir=" + target + "\">" + name + "/</a></li>");
                } else {
                    out.print("<li><a href=\"/DownloadFileServlet?path=" + target + "\">" + name + "</a> ("
                            + f.length() + " bytes)</li>");
                }
            }
            out.print("</ul>");
            ServletResponses.endHtml(out, response);
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }
    }
}
