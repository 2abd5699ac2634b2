/*
 * Gathers recent files for MeidaRecentFileListPage in the background while a modal progress dialog
 * is shown. onPreExecute shows the dialog, and doInBackground runs RecentFileSearcher with the
 * private result list. onProgressUpdate rewrites the dialog message with a running count.
 * onPostExecute copies the list into the page's items and refreshes its adapter. The back key asks
 * for confirmation before calling stopTask, and isStop together with cancellation turns every
 * later step into a no-op.
 */
package org.test.flashtest.browser.history.task

import ad.RecentFileSearcher

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.KeyEvent

import callback.ResultCallback

import app.bitmapcache.ImageInfo

import app.dialog.DialogHelper

import org.dalvero.zipperplus.R
import org.test.flashtest.browser.history.MeidaRecentFileListPage
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.CommonTask
import org.test.flashtest.util.FormatUtil
import org.test.flashtest.util.ProgressDialogs

class ReadRecentFileListTask(
        private val mPage: MeidaRecentFileListPage) : CommonTask<Void, Any, Void>() {

    /**
     * Handed to the searcher in doInBackground, then copied into the page's items and cleared in
     * onPostExecute.
     */
    private val mSearchResultLists: ArrayList<ImageInfo> = ArrayList()
    private var mProgressDialog: ProgressDialog? = null
    private var isStop = false

    private val isStopping: Boolean
        get() {
            return this.isStop || this.isCancelled
        }

    private fun showStopConfirm() {
        DialogHelper.showYesNoDialog(mPage.activity,
                mPage.activity.getString(R.string.notice),
                mPage.activity.getString(R.string.msg_stop_question), object : ResultCallback<Boolean?>() { override fun run(result: Boolean?) {
            // The question can still be open when the task finishes or is stopped; answering then
            // does nothing.
            if (isStopping) {
                return
            }
            if (result == true) {
                stopTask()
            }
        } })
    }

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        super.onPreExecute()

        val dialog = ProgressDialogs.showProgressDialog(mPage.activity,
                "", mPage.activity.getString(R.string.msg_wait_a_moment))
        dialog.setMessage(mPage.activity.getString(R.string.msg_wait_a_moment))
        dialog.isIndeterminate = true
        dialog.setCanceledOnTouchOutside(false)
        // Touch and back cannot dismiss the dialog, so the key listener below is the only way to
        // stop from the dialog.
        dialog.setCancelable(false)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                if (isStopping) {
                    return@OnKeyListener false
                }
                showStopConfirm()
                return@OnKeyListener true
            }
            return@OnKeyListener false
        })
        mProgressDialog = dialog
    }

    @Deprecated("Deprecated in Java")
    override fun onProgressUpdate(vararg values: Any?) {
        super.onProgressUpdate(*values)
        if (values.isEmpty()) {
            return
        }

        if (!ActivityUtils.isActivityGone(mPage.activity)) {
            // Values that are not an Int are ignored and the message is left as is.
            val progressValue = values.get(0) as? Int
            if (progressValue != null) {
                val strIndex = FormatUtil.formatNumber(progressValue.toLong())
                val searching = mPage.activity.getString(R.string.searching)
                val msgStr = String.format("%s %s %s...",
                        mPage.activity.getString(R.string.file),
                        strIndex, searching)
                mProgressDialog?.setMessage(msgStr)
            }
        }
    }

    fun stopTask() {
        // Repeated calls return early, so cancel and dismiss run only once.
        if (isStop) {
            return
        }
        isStop = true
        cancel(true)
        mProgressDialog?.dismiss()
    }

    override fun doInBackground(vararg params: Void?): Void? {
        if (isStopping) return null

        try {
            val searcher: RecentFileSearcher = RecentFileSearcher()
            val stime: Long = System.currentTimeMillis()
            searcher.search(mPage.activity, mPage.dateFormat, mSearchResultLists, this)
            val etime: Long = System.currentTimeMillis()
            AppLog.logDebug("QueryPerf", "Query time: " + (etime - stime) + "ms")
            // A stop during the search skips the fileType pass, and onPostExecute then discards
            // the results.
            if (isStopping) return null

            for (imgInfo in mSearchResultLists) {
                if (imgInfo.file.isDirectory()) {
                    imgInfo.fileType = 2
                } else {
                    imgInfo.fileType = -1
                }
            }

        } catch (ex: Exception) {
            // Exceptions are only logged, so onPostExecute still publishes whatever the list holds
            // at that point.
            AppLog.logThrowable(ex)
        }

        return null
    }

    override fun onPostExecute(v: Void?) {
        super.onPostExecute(v)

        try {
            mProgressDialog?.dismiss()

            // The dialog is dismissed first so it closes even when the results are discarded.
            if (isStopping) {
                return
            }

            mPage.items.clear()
            mPage.items.addAll(mSearchResultLists)
            mSearchResultLists.clear()

            mPage.adapter.notifyDataSetChanged()
            mPage.adapter.updateEmptyView(true)
        } finally {
            // Marking the task stopped after completion turns a late confirmation answer or back
            // press into a no-op.
            isStop = true
        }
    }
}
