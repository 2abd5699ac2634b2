/*
 * Checked exception base with no members, extended by LeaseException.
 */
package org.jalvovia.simpleframework.util;

public class FormatException extends Exception {
}
