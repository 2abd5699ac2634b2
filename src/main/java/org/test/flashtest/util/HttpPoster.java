/*
 * Sends a form-encoded POST request and returns the response body as a string. post applies any
 * headers, then writes the parameters as UTF-8 URL-encoded key=value pairs joined by "&". The body
 * is read only when the status is 200. Any other status, or any exception (which is logged),
 * yields an empty string, so callers cannot tell an empty body from a failure.
 */
package org.test.flashtest.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpPoster {
	private String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Pairs follow the map's iteration order, e.g. a=1 and b="x y" become a=1&b=x+y.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append("=");
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return (sb.toString());

	}

	public String post(String url, Map<String, String> params, Map<String, String> headers) {
		String string_result = "";
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			// Both timeouts are 30 seconds, given in milliseconds.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// A null params map throws inside the try, and the method then returns an empty
			// string.
			writer.write(encodeParams(params));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				while ((line = reader.readLine()) != null) {
					// readLine drops the line breaks, so a multi-line response comes back joined
					// into one line.
					string_result += line;
				}
				in.close();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return (string_result);
	}
}
