package org.test.flashtest.serviceback;

/**
 * Starts the background archive service when the user asks for background work, so the job keeps
 * running and reports through its notification after the screen is left.
 */
public abstract class ServiceBackHelper extends BaseServiceHelper {

	public static void start() {
		UnZipServiceManager manager = UnZipServiceManager.getInstance();
		if (manager != null && !manager.isConnected()) {
			manager.bindService();
		}
	}
}
