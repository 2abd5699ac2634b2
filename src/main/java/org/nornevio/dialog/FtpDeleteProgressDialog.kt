/*
 * Shows a non-cancelable progress dialog during an FTP delete, with a running count of deleted
 * files and the latest name. show() sets the callback and title before showing. A worker thread
 * then calls updateFileName once per file. That call updates the count and name under lock and
 * posts updateProgressText to the UI thread at most about twice a second. The cancel button
 * reports false and the hidden open button true, each after putting an OPEN_BUTTON extra, then
 * dismisses; a cancel reports null.
 */
package org.nornevio.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import callback.ResultCallback
import app.dialog.DialogHelper
import org.dalvero.zipperplus.R
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.FormatUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtils

class FtpDeleteProgressDialog(private val activity: Activity) : RoundCornerAppCompatDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    private var callback: ResultCallback<Any?>? = null

    private var fileName: String? = null
    private var fileCount: Long = 0
    private var isLightTheme: Boolean = false
    @Volatile
    private var lastUpdateTime: Long = 0
    private lateinit var progressBar: ProgressBar
    private lateinit var mProgressText: TextView
    private lateinit var progressTitle: TextView
    private lateinit var mOpenBtn: Button
    private lateinit var mCancelBtn: Button

    private val lock = Any()

    init {
        setOnCancelListener(this)
    }

    override fun onCancel(dialog: DialogInterface) {
        callback?.run(null)
    }

    override fun onClick(v: View) {
        if (mOpenBtn === v) {
            callback?.putExtra("OPEN_BUTTON", true)
            callback?.run(true)
            dismiss()
        }
        if (mCancelBtn === v) {
            callback?.putExtra("OPEN_BUTTON", false)
            callback?.run(false)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ftp_delete_progressbar_dialog)

        // Pick the title icon for the current theme
        isLightTheme = ThemeUtils.isLightTheme(this.context)
        var iconId = DialogHelper.getInfoIcon(0)
        if (isLightTheme) {
            iconId = DialogHelper.getInfoIcon(2)
        }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId)

        progressTitle = findViewById<View>(R.id.progressTitle) as TextView
        mProgressText = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar
        mOpenBtn = findViewById<View>(R.id.openBtn) as Button
        mOpenBtn.setOnClickListener(this)
        mOpenBtn.isEnabled = false
        mOpenBtn.visibility = View.GONE

        mCancelBtn = findViewById<View>(R.id.cancelBtn) as Button
        mCancelBtn.setOnClickListener(this)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Counts a deleted file and shows its name.
     */
    fun updateFileName(name: String?) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // The count always grows, but a call within 500 ms of the last refresh keeps the old
            // name and posts nothing: calls at 0, 200 and 600 ms give a count of 3, with refreshes
            // at 0 and 600 ms showing counts 1 and 3.
            if (now - lastUpdateTime < 500) { // Throttle UI updates to once per 500ms
                fileCount++
                return
            }
            lastUpdateTime = now
            fileName = name
            fileCount++
        }
        // The count stays incremented even when the activity is gone and no refresh is posted.
        if (ActivityUtils.isActivityGone(activity)) return
        activity.runOnUiThread { updateProgressText() }
    }

    protected fun updateProgressText() {
        // Nothing is shown until a non-empty name has been stored; after that the name and the
        // count are separated by a blank line, and only counts above one use the plural unit.
        val fileNamePrefix = if (StringUtils.isNotEmpty(fileName)) {
            val countStr = FormatUtil.formatNumber(fileCount)
            val unit = context.getString(if (fileCount > 1) R.string.ftp_files else R.string.ftp_file)
            val msgStr = "\u00b7 %s\n\n\u00b7 %s %s"
            String.format(msgStr, fileName, countStr, unit)
        } else {
            ""
        }
        mProgressText.text = fileNamePrefix
    }

    companion object {

        @JvmStatic
        fun show(activity: Activity, title: String?, callback: ResultCallback<Any?>?): FtpDeleteProgressDialog {
            val dialog = FtpDeleteProgressDialog(activity)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.callback = callback
            dialog.setTitle(title)
            dialog.show()
            return dialog
        }
    }

}
