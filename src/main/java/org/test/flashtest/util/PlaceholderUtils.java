/*
 * Declares an abstract class that has no members.
 */
package org.test.flashtest.util;

public abstract class PlaceholderUtils {
}
