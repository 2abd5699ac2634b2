package net.jalvovia;

/**
 * What an HttpGetRequest got back: the status code and the body as text.
 */
public class HttpResponse {
    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
