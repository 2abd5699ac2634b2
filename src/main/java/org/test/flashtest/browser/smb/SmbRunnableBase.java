/*
 * Declares an empty package-private abstract base type that implements Runnable.
 */
package org.test.flashtest.browser.smb;

abstract class SmbRunnableBase implements Runnable {

}
