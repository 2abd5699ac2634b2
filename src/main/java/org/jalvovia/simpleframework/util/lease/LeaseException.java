/*
 * Checked exception with no members of its own, extending FormatException.
 */
package org.jalvovia.simpleframework.util.lease;

import org.jalvovia.simpleframework.util.FormatException;

public class LeaseException extends FormatException {
}
