/*
 * Shows a non-cancelable progress dialog for an FTP transfer and reports the user's choice through
 * a ResultCallback. The companion show() assigns operation, target and callback before showing,
 * because onCreate reads them to build the header line. Worker threads call the file and progress
 * setters. These change the shared fields under lock and post updateProgressTexts to the UI
 * thread, which renders the fields as they stand when it runs. A cancel reports null to the
 * callback. Either button puts an OPEN_BUTTON extra, reports the confirmed flag and dismisses the
 * dialog.
 */
package org.nornevio.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import callback.ResultCallback
import app.dialog.DialogHelper
import org.dalvero.zipperplus.R
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.FormatUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtils

class FtpCmdProgressDialog(private val activity: Activity) : RoundCornerDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Chooses the header prefix in onCreate: 1 is download, 2 is upload, and any other value gives
     * the generic target text.
     */
    private var operation: Int = 0

    private var target: String? = null

    private var callback: ResultCallback<Any?>? = null

    private var fileName: String? = null
    var totalSize: Long = 0
    private var transferredSize: Long = 0
    private var headerText: String? = null
    private var processedCount: Long = 0
    /**
     * Counts files started; only the two start methods raise it and nothing here resets it, so it
     * accumulates over the dialog's life.
     */
    private var fileCount: Long = 0
    private var isLightTheme: Boolean = false
    /**
     * Time of the last accepted updateProgress call; because it starts at 0, the first call is
     * always accepted.
     */
    @Volatile
    private var lastUpdateTime: Long = 0
    private lateinit var mOneProgressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var mTotalProgressText: TextView
    private lateinit var mOpenBtn: Button
    private lateinit var mCancelBtn: Button
    private var confirmed: Boolean = false

    private val empty = ""

    private val lock = Any()

    init {
        setOnCancelListener(this)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Reports null rather than a Boolean, so the caller can tell a cancel from a button press;
        // show() makes the dialog non-cancelable, so the back key does not reach here and only a
        // direct cancel() does.
        callback?.run(null)
    }

    override fun onClick(v: View) {
        if (mOpenBtn === v) {
            // The extra is put before run so the callback can already read which button was
            // pressed while it handles the result.
            callback?.putExtra("OPEN_BUTTON", true)
            callback?.run(confirmed)
            dismiss()
        } else if (mCancelBtn === v) {
            callback?.putExtra("OPEN_BUTTON", false)
            callback?.run(confirmed)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ftp_cmd_progressbar_dialog)

        // Pick the title icon for the current theme
        isLightTheme = ThemeUtils.isLightTheme(this.context)
        var iconId = DialogHelper.getInfoIcon(0)
        if (isLightTheme) {
            iconId = DialogHelper.getInfoIcon(2)
        }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId)

        mOneProgressText = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar
        mTotalProgressText = findViewById<View>(R.id.infotext2) as TextView
        mOpenBtn = findViewById<View>(R.id.openBtn) as Button
        mOpenBtn.setOnClickListener(this)
        mOpenBtn.isEnabled = false
        mOpenBtn.visibility = View.GONE

        mCancelBtn = findViewById<View>(R.id.cancelBtn) as Button
        mCancelBtn.setOnClickListener(this)

        // With target /pub and operation 2, the header is the upload string, a space and /pub; a
        // null or empty target leaves the header empty, which later blanks the summary line.
        headerText = if (StringUtils.isNotEmpty(target)) {
            val prefix = when (operation) {
                1 -> activity.getString(R.string.ftp_download_to) + " "
                2 -> activity.getString(R.string.ftp_upload_to) + " "
                else -> activity.getString(R.string.ftp_target) + " "
            }
            "$prefix$target"
        } else {
            empty
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Sets the name of the current file and refreshes the progress texts.
     */
    fun setFileName(name: String?) {
        synchronized(lock) {
            fileName = name
        }
        // Skips posting when ActivityUtils reports the activity gone; the state stored above is
        // kept.
        if (ActivityUtils.isActivityGone(activity)) return
        activity.runOnUiThread { updateProgressTexts(10L, 10L, processedCount, fileCount) }

    }

    /**
     * Sets the name of the current file and refreshes the progress texts.
     */
    fun setCurrentFileName(name: String?) {
        synchronized(lock) {
            fileName = name
        }
        if (ActivityUtils.isActivityGone(activity)) return
        activity.runOnUiThread { updateProgressTexts(10L, 10L, processedCount, fileCount) }
    }

    /**
     * Starts a new file with the given name and size and counts it.
     */
    fun startNewFile(name: String?, size: Long) {
        synchronized(lock) {
            fileName = name
            // Resets per-file progress and counts the file, so a second call makes fileCount 2 and
            // switches the summary to the plural unit.
            totalSize = size
            transferredSize = 0
            processedCount = 0
            fileCount++
        }
        if (ActivityUtils.isActivityGone(activity)) return
        activity.runOnUiThread { updateProgressTexts(totalSize, transferredSize, processedCount, fileCount) }
    }

    /**
     * Starts a new file with the given name and size and counts it.
     */
    fun startNewFileWithTotal(name: String?, size: Long) {
        synchronized(lock) {
            fileName = name
            totalSize = size
            transferredSize = 0
            processedCount = 0
            fileCount++
        }
        if (ActivityUtils.isActivityGone(activity)) return
        activity.runOnUiThread { updateProgressTexts(totalSize, transferredSize, processedCount, fileCount) }
    }

    /**
     * Updates the transfer progress of the current file.
     */
    fun updateProgress(name: String?, total: Long, current: Long, currentCount: Long, totalCount: Long) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // A call within 1000 ms of the last accepted one returns before touching any field, so
            // its values are dropped, not deferred: of calls 400 ms and 1200 ms after an accepted
            // one, only the second is applied.
            if (now - lastUpdateTime < 1000) { // Throttle to once per second
                return
            }
            lastUpdateTime = now
            fileName = name
            transferredSize = current
            processedCount = currentCount
        }
        if (ActivityUtils.isActivityGone(activity)) return
        activity.runOnUiThread { updateProgressTexts(totalSize, transferredSize, processedCount, fileCount) }
    }

    // The passed values are not used; the texts are built from the current state.
    protected fun updateProgressTexts(vararg values: Long?) {
        // Both figures come from Formatter.formatFileSize, so 1536 of 4096 bytes appears in the
        // parentheses after the name as human-readable sizes with platform-chosen units.
        val transferStr = Formatter.formatFileSize(activity, transferredSize)
        val totalStr = Formatter.formatFileSize(activity, totalSize)

        val msg = String.format("%s (%s/%s)", fileName, transferStr, totalStr)
        mOneProgressText.text = msg

        // The summary is two bullet lines, header then file count; the plural unit is used only
        // above one, so counts 0 and 1 both read singular.
        val totalMsg = if (StringUtils.isNotEmpty(headerText)) {
            val countStr = FormatUtil.formatNumber(fileCount)
            val unit = context.getString(if (fileCount > 1) R.string.ftp_files else R.string.ftp_file)
            val msgStr = "\u00b7 %s\n\u00b7 %s %s"
            String.format(msgStr, headerText, countStr, unit)
        } else {
            ""
        }
        mTotalProgressText.text = totalMsg
    }

    companion object {

        @JvmStatic
        fun show(activity: Activity, operation: Int, title: String?, target: String?, callback: ResultCallback<Any?>): FtpCmdProgressDialog {
            val dialog = FtpCmdProgressDialog(activity)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.operation = operation
            dialog.callback = callback
            dialog.target = target
            dialog.setTitle(title)
            dialog.show()
            return dialog
        }
    }

}
