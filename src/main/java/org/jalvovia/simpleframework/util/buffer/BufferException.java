/*
 * IOException whose message is built with String.format from a pattern and arguments.
 */
package org.jalvovia.simpleframework.util.buffer;

import java.io.IOException;

public class BufferException extends IOException {
	public BufferException(String format, Object... args) {
        super(String.format(format, args));
    }
}
