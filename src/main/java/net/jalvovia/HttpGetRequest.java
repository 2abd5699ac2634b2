/*
 * Sends one HTTPS GET request. execute appends a query string built from params to the URL, logs
 * it, opens the connection with 10-second timeouts, adds the headers collected by addHeader, and
 * reads the whole body as UTF-8 text. Responses with status 400 or above are read from the error
 * stream, so callers get both the status code and any error body. Headers must be added before
 * execute, which rebuilds the URL each time it is called.
 */
package net.jalvovia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

/**
 * Simple HTTP GET Request handler.
 */
public class HttpGetRequest {
    private final String url;
    /**
     * Raw map of String keys and values; its iteration order sets the order of the query pairs.
     */
    private final Map params;
    private final Map headers;

    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;

        headers = new HashMap();
    }

    private String encodeParams(Map params) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();

        Iterator itParams = params.entrySet().iterator();
        if (!itParams.hasNext()) {
            return "";
        }

        // The first pair is written without a leading '&' and later pairs are prefixed with one.
        // Keys are appended as they are, values are URL-encoded as UTF-8, and a null value yields
        // "key=". For example, {q: "a b"} gives "q=a+b".
        Map.Entry kv = (Map.Entry) itParams.next();
        encodedParams.append((String) kv.getKey()).append("=");
        encodedParams.append(null != kv.getValue() ? URLEncoder.encode((String) kv.getValue(), "UTF-8") : "");

        while (itParams.hasNext()) {
            kv = (Map.Entry) itParams.next();
            encodedParams.append("&").append((String) kv.getKey()).append("=");
            encodedParams.append(null != kv.getValue() ? URLEncoder.encode((String) kv.getValue(), "UTF-8") : "");
        }

        return encodedParams.toString();
    }

    private String appendParams(String url, Map params) throws UnsupportedEncodingException {
        String encodedParams = encodeParams(params);
        if (encodedParams.isEmpty()) {
            return url;
        }

        boolean hasParams = url.contains("?");
        if (hasParams) {
            // check for "&" appended to the end.
            if (!url.endsWith("&")) {
                url += "&";
            }
            url += encodedParams;
        } else {
            url += "?" + encodedParams;
        }

        return url;
    }

    private String readStream(InputStream in) throws IOException {
        BufferedReader reader;
        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        int n;
        final char[] buffer = new char[8192];
        StringBuilder sb = new StringBuilder();
        // Reads in chunks of up to 8192 chars until the end of the stream.
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }

        return sb.toString();
    }

    public HttpResponse execute() throws IOException {
        HttpsURLConnection connection = null;
        InputStream in = null;
        int responseCode;
        String response = null;

        try {
            String encodedUrl = appendParams(url, params);
            Logger.getInstance().logInfo("GET Request URL: "+encodedUrl);
            URL url = new URL(encodedUrl);
            // A URL with another scheme makes this cast throw ClassCastException.
            connection = (HttpsURLConnection) url.openConnection();

            connection.setReadTimeout(10 * 1000); // milliseconds
            connection.setConnectTimeout(10 * 1000); // milliseconds
            connection.setRequestMethod("GET");

            // add headers.
            Set headersEntrySet = headers.entrySet();
            Iterator headersIterator = headersEntrySet.iterator();
            Map.Entry kv;
            while (headersIterator.hasNext()) {
                kv = (Map.Entry) headersIterator.next();
                connection.addRequestProperty((String) kv.getKey(), (String) kv.getValue());
            }

            connection.connect();
            responseCode = connection.getResponseCode();

            in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (null != in) {
                response = readStream(in);
            }
        } finally {
            // The stream and connection are released even when reading fails, and the exception
            // then propagates.
            if (null != in) {
                in.close();
            }

            if (null != connection) {
                connection.disconnect();
            }
        }

        return new HttpResponse(responseCode, response);
    }

    /**
     * Returns this so calls can be chained; a repeated key replaces the earlier value.
     */
    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

}
