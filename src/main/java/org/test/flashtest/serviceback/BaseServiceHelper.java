/*
 * Empty abstract base class with no members or behaviour of its own.
 */
package org.test.flashtest.serviceback;

public abstract class BaseServiceHelper {
}
