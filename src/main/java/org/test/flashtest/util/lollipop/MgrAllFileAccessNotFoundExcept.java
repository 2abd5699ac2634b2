/*
 * Checked exception that carries only a message.
 */
package org.test.flashtest.util.lollipop;

public class MgrAllFileAccessNotFoundExcept extends Exception {
	public MgrAllFileAccessNotFoundExcept(String message) {
		super(message);
	}
}
