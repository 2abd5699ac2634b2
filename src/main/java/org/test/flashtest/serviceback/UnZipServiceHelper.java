/*
 * Reports true only when the manager singleton exists, holds a bound service, and that service
 * says it is running.
 */
package org.test.flashtest.serviceback;

public abstract class UnZipServiceHelper {
	public static boolean isServiceAvailable() {
		UnZipServiceManager mgr = UnZipServiceManager.getInstance();
		if (mgr != null && mgr.isConnected() && mgr.isRunning()) {
			return true;
		}
		return false;
	}
}
