package org.test.flashtest.viewer.text.de.java2html.util;

/**
 * An exception thrown when a configuration (i.e. properties) are set illegaly.
 */
public class IllegalConfigurationException extends RuntimeException {

    /**
     * @param message The message to be passed to the exception.
     */
    public IllegalConfigurationException(String message) {
        // Unchecked, because it extends RuntimeException, so setters need no throws clause.
        super(message);
    }

    /**
     * @param message The message to be passed to the exception.
     * @param cause   The exception cause to be passed to the exception.
     */
    public IllegalConfigurationException(String message, Throwable cause) {
        // Keeps the underlying cause, so it stays reachable through getCause().
        super(message, cause);
    }

}
