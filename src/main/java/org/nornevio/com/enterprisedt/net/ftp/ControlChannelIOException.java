package org.nornevio.com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * Class to cover IOException on the control channel.
 *
 */
public class ControlChannelIOException extends IOException {


	/**
	 * Constructor for ControlChannelIOException.
	 */
	public ControlChannelIOException() {
		// No detail message; getMessage returns null.
		super();
	}

	/**
	 * Constructor for ControlChannelIOException.
	 * @param s String message describing exception
	 */
	public ControlChannelIOException(String s) {
		// Thrown for I/O failures on the control connection rather than a data transfer.
		super(s);
	}

}
