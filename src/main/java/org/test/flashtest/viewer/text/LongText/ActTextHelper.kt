/*
 * Static forwarders that let callers without Kotlin extension syntax, such as Java code, reach the
 * ActText extension functions. Each method passes its activity as the receiver and adds no logic
 * of its own.
 */
package org.test.flashtest.viewer.text.LongText

import callback.ResultCallback

internal object ActTextHelper {
    @JvmStatic
    fun openSourceDialog(
        activity: ActText,
        selectTextSource: ResultCallback<ActText.SourceKind>,
        selectFilePath: ResultCallback<String>,
    ) {
        activity.openSourceDialog(selectTextSource, selectFilePath)
    }

    @JvmStatic
    fun cancelHideTask(activity: ActText) {
        activity.cancelHideTask()
    }

    @JvmStatic
    fun hideProgressBar(activity: ActText) {
        activity.hideProgressBar()
    }

    @JvmStatic
    fun setupSeekBar(activity: ActText) {
        activity.setupSeekBar()
    }

    @JvmStatic
    fun toggleProgressBar(activity: ActText) {
        activity.toggleProgressBar()
    }
}
