/*
 * Extension functions on ActText that drive its open-source dialog and the seek-bar panel used to
 * jump through the text list. toggleProgressBar shows the panel with the bar sized to the
 * adapter's row count, and dragging the bar scrolls listView. Releasing the bar posts a runnable
 * on handler that hides the panel after a delay, and cancelHideTask removes that runnable whenever
 * a new drag starts. handler and hideRunnable are ActText state shared by these functions.
 */
@file:JvmName("ActTextExtKt")

package org.test.flashtest.viewer.text.LongText

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import callback.ResultCallback
import org.dalvero.zipperplus.R
import org.test.flashtest.viewer.text.dialog.TvStartDialog

/**
 * Each dialog choice is forwarded to a callback: the first two as SourceKind values and the third
 * as a path string passed through unchanged.
 */
internal fun ActText.openSourceDialog(
    selectTextSource: ResultCallback<ActText.SourceKind>,
    selectFilePath: ResultCallback<String>,
) {
    TvStartDialog.show(
        this,
        getString(R.string.open),
        { selectTextSource.run(ActText.SourceKind.File) },
        { selectTextSource.run(ActText.SourceKind.Album) },
        { selectFilePath.run(it) },
    )
}

internal fun ActText.cancelHideTask() {
    // Both fields are nullable; when either is null there is no pending hide to remove.
    if (handler != null && hideRunnable != null) {
        handler!!.removeCallbacks(hideRunnable!!)
    }
}

internal fun ActText.hideProgressBar() {
    if (progressPanel.visibility == View.VISIBLE) {
        progressPanel.visibility = View.GONE
    }
}

internal fun ActText.setupSeekBar() {
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean,
        ) {
            // Only user drags move the list, so setting progress in toggleProgressBar does not
            // scroll it.
            if (fromUser) {
                // Keep the row's current offset when it is already on screen
                listView.post {
                    val first = listView.firstVisiblePosition
                    // Child views are indexed from the first visible row, so progress 12 with
                    // first 10 gives child 2. A row that is off screen yields null and falls back
                    // to setSelection.
                    val child = listView.getChildAt(progress - first)
                    if (child != null) {
                        val top = child.top
                        listView.setSelectionFromTop(progress, top)
                    } else {
                        listView.setSelection(progress)
                    }
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            cancelHideTask()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Each release cancels the earlier hide, so only one runnable is pending and the panel
            // hides 2000 ms after the last release.
            cancelHideTask()
            if (handler == null) {
                handler = Handler(Looper.getMainLooper())
            }
            hideRunnable = Runnable { progressPanel.visibility = View.GONE }
            if (handler != null && hideRunnable != null) {
                handler!!.postDelayed(hideRunnable!!, 2000)
            }
        }
    })
}

internal fun ActText.toggleProgressBar() {
    if (progressPanel.visibility == View.VISIBLE) {
        progressPanel.visibility = View.GONE
    } else {
        val lv = listView
        val adapter = adapter
        if (lv != null) {
            if (adapter != null) {
                val count = adapter.count
                // Lists of 20 rows or fewer never show the panel. max is count - 1 so each
                // progress value is a row position: 100 rows give 0..99, and the bar starts at the
                // first visible row.
                if (count > 20) {
                    seekBar.max = count - 1
                    val first = lv.firstVisiblePosition
                    seekBar.progress = first
                    progressPanel.visibility = View.VISIBLE
                }
            }
        }
    }
}
