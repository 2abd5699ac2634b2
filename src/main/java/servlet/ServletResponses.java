package servlet;

import android.text.TextUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.simpleframework.http.Response;

/**
 * What the file servlets share: UTF-8 HTML pages, error replies and escaping.
 */
final class ServletResponses {

    private ServletResponses() {
    }

    static PrintStream startHtml(Response response, int code, String text) throws IOException {
        response.setCode(code);
        response.setText(text);
        response.set("Content-Type", "text/html; charset=UTF-8");
        PrintStream out = new PrintStream(response.getOutputStream(), false, "UTF-8");
        out.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>ZipperPlus</title></head><body>");
        return out;
    }

    static void endHtml(PrintStream out, Response response) throws IOException {
        out.print("</body></html>");
        out.flush();
        response.close();
    }

    static void sendError(Response response, int code, String text) throws IOException {
        PrintStream out = startHtml(response, code, text);
        out.print("<h1>" + code + " " + escape(text) + "</h1>");
        endHtml(out, response);
    }

    static String escape(String text) {
        return TextUtils.htmlEncode(text == null ? "" : text);
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
