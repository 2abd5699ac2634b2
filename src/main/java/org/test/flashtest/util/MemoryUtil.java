package org.test.flashtest.util;

/**
 * The memory and vibration helpers under the name part of the code uses; they are SystemUtils'.
 */
public abstract class MemoryUtil extends SystemUtils {
}
