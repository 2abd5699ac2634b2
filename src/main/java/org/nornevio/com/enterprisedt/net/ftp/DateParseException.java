package org.nornevio.com.enterprisedt.net.ftp;

import java.text.ParseException;

/**
 * Parse exception for dates; the error offset is always 0.
 *
 */
public class DateParseException extends ParseException {

	/**
	 * Constructor for DateParseException.
     * @param s  the message
	 */
	public DateParseException(String s) {
		// The error offset is always 0, so it gives no position in the parsed text.
		super(s, 0);
	}

}
