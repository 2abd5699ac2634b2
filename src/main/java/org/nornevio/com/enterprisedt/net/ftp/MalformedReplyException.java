package org.nornevio.com.enterprisedt.net.ftp;

/**
 * Indication that the server is producing output that cannot be parsed, or perhaps just 
 * that this client doesn't understand it.
 *
 */
public class MalformedReplyException extends FTPException {
	/**
	 * Constructor for MalformedReplyException
	 * @param message  message describing the exception
	 */
	public MalformedReplyException(String message) {
		// The reply code stays -1, since no reply object is given.
		super(message);
	}
}
