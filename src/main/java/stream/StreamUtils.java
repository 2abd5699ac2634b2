/*
 * Reads an input stream to its end into memory in 1 KB chunks, then decodes the bytes with the
 * platform's default charset.
 */
package stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {
	public static String readToString(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int ret_read = 0;

		while ((ret_read = is.read(buff)) > 0) {
			baos.write(buff, 0, ret_read);
		}
		return baos.toString();
	}
}
