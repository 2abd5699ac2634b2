/*
 * Empty abstract base type for Runnable tasks in this package.
 */
package org.nornevio;

abstract class FtpRunnable implements Runnable {

}
