package org.nornevio.com.enterprisedt.net.ftp;

/**
 * If the remote server closes the control connection
 *
 */
public class FTPConnectionClosedException extends FTPException {
	/**
	 * Constructor for FTPConnectionClosedException
	 * @param message String message describing the exception
	 */
	public FTPConnectionClosedException(String message) {
		// The message is the only detail; the reply code stays -1.
		super(message);
	}
}
