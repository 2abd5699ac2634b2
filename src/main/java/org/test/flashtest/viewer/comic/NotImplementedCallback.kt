/*
 * Listener for FallbackTask outcomes: any result reaching onResult throws NotImplementedError,
 * while errors are only logged.
 */
package org.test.flashtest.viewer.comic

import org.test.flashtest.util.AppLog

import task.FallbackTask

class NotImplementedCallback : FallbackTask.ResultListener {
    override fun onResult(result: Any?) {
        throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
    }

    override fun onError(throwable: Throwable?) {
        AppLog.logThrowable(throwable)
    }
}
