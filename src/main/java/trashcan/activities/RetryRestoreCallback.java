/*
 * Receives the yes/no answer asked for by MoveErrorCallback. A yes restores the same entry list
 * again with overwrite on; no or null does nothing.
 */
package trashcan.activities;

import callback.ResultCallback;

class RetryRestoreCallback extends ResultCallback<Boolean> {
	final MoveErrorCallback moveErrorCallback;
	
	RetryRestoreCallback(MoveErrorCallback callback) {
		this.moveErrorCallback = callback;
	}
	
	@Override
	public void run(Boolean result) {
		if (result != null && result == true) {
			moveErrorCallback.activity.restoreFiles(moveErrorCallback.list, true);
		}
	}
}
