package org.test.flashtest.zip.org.apache.tools.zip.password;

import java.io.IOException;

/**
 * Thrown when the password set on a PasswordZipFile does not open an encrypted entry.
 */
public class ZipPasswordException extends IOException {
	public ZipPasswordException(String message) {
		super(message);
	}
}
