package app.web;

import android.text.TextUtils;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.test.flashtest.util.AppLog;

import servlet.FileListServlet;
import servlet.ServletMapping;

/**
 * Serves every request outside /plupload: "/" shows the storage's file list, "/<servlet name>"
 * runs that servlet of FileServer.servlets, anything else is not found.
 */
public class DefaultRequestHandler implements Container {

    @Override
    public void handle(Request request, Response response) {
        try {
            String name = request.getPath().getName();
            Container servlet = null;
            if (TextUtils.isEmpty(name) || "index.html".equals(name)) {
                servlet = new FileListServlet();
            } else {
                for (ServletMapping mapping : FileServer.servlets) {
                    if (mapping.getName().equals(name)) {
                        servlet = mapping.newServlet();
                        break;
                    }
                }
            }
            if (servlet != null) {
                servlet.handle(request, response);
                return;
            }
            response.setCode(404);
            response.setText("Not Found");
            response.set("Content-Type", "text/plain; charset=UTF-8");
            response.getPrintStream().print("Not Found");
            response.close();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
