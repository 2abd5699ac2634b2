/*
 * An empty abstract class that declares no members and cannot be instantiated.
 */
package org.test.flashtest.util;

abstract public class UtilBase {
}
