package org.test.flashtest.util;

/**
 * File typing and naming under the name part of the code uses; the rules are FileUtils2's.
 */
public abstract class FileTypeDetector extends FileUtils2 {
}
