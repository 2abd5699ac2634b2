package com.googlecode.talretro.org.xmlpull.v1;

import parser.Location;

/**
 * This exception is thrown to signal XML Pull Parser related faults.
 */
public class XmlPullParserException extends Exception {
	protected Throwable detail;
	/**
	 * Line and column stay -1 when no location is given.
	 */
	protected int row = -1;
	protected int column = -1;

	public XmlPullParserException(final String msg, final Location location, final Throwable chain) {
		// Each of the three parts is left out when its argument is null, so all nulls give an
		// empty message.
		super((msg != null ? msg + " " : "")
				+ ((location == null) ? "" : "(position:" + location.getPositionDescription() + ") ")
				+ ((chain != null) ? "caused by: " + chain : ""));

		if (location != null) {
			row = location.getLine();
			column = location.getColumn();
		}
		detail = chain;
	}

	/**
	 * Prints the stack trace of this exception to the standard error stream.
	 */
	@Override
	public void printStackTrace() {
		if (detail == null) {
			super.printStackTrace();
		} else {
			// Locking System.err keeps the header and the nested trace together.
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				detail.printStackTrace();
			}
		}
	}
}
