/*
 * When run, pops the latest directory off the activity's history stack and navigates to it; an
 * empty stack does nothing.
 */
package org.test.flashtest.sdcardstatus.ui

import callback.ResultCallback
import java.io.File

class StorageCheckCallback(
    private val activity: SDCardStatusActivity
) : ResultCallback<Any?>(){
    @Suppress("UNUSED_PARAMETER")
    fun onStackPopped(b: Boolean?) {
        File(activity.getCurrentPath()).exists()

        val stack = activity.getHistoryStack()
        if (!stack.isEmpty()) {
            val h = stack.pop()
            activity.navigateToDir(h, true)
        }
    }

    override fun run(result: Any?) {
        // A result that is neither Boolean nor null throws ClassCastException here.
        onStackPopped(result as Boolean?)
    }
}
