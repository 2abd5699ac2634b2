/*
 * Callbacks that UnZipServiceManager invokes when its service binding is made or lost.
 */
package org.test.flashtest.serviceback;

public interface ServiceStateListener {
	void onDisconnected();

	void onConnected();
}
