/*
 * Shows the unzip jobs of a background service and lets the user cancel them, clear their history,
 * read their failure messages or open their output folders. On creation the activity checks that
 * the service is running, waits 300 ms, then starts and binds to it. Once connected, it registers
 * an AIDL callback and copies the service's task list into the shared works vector, which the
 * inner adapter draws. Callback events find a row by workId, update that work's flags or progress
 * and redraw the list. The activity closes itself when the service is not running, when binding
 * fails, or when a refresh finds no pending work and an empty list; onDestroy unbinds, unregisters
 * the callback and drops the adapter and list.
 */
package org.test.flashtest.serviceback

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import app.bitmapcache.ViewerSettings
import app.dialog.DialogHelper
import text.TextFormatter
import java.io.File
import java.util.ArrayList
import java.util.Vector
import org.dalvero.zipperplus.R
import org.test.flashtest.ScrollMain
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.FileIntentUtils
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtils
import org.test.flashtest.util.Toasts

/**
 * The activity handles clicks on the two bottom buttons, and the options menu items lead to the
 * same two confirmation dialogs; clicks on buttons inside rows go to the adapter instead.
 */
class UnZipWorkingMgrActivity : GalaxyMenuAppCompatActivity(), View.OnClickListener {
    private val tag: String = UnZipWorkingMgrActivity::class.java.simpleName

    /**
     * Set from the result of bindService and cleared only in disconnectService;
     * onServiceDisconnected leaves it true, so a lost connection shows up only through service
     * becoming null.
     */
    private var bound = false
    /**
     * Proxy for the bound service; null before connection, after onServiceDisconnected and after
     * disconnectService, so every remote call here goes through a null check or safe call.
     */
    private var service: IUnZipService? = null

    private lateinit var workingList: ListView
    private lateinit var deleteAllButton: Button
    private lateinit var cancelAllButton: Button
    private lateinit var loadingProgressBar: ProgressBar

    /**
     * Backing list of the adapter, refilled in place by refreshWorks; it is null only after
     * onDestroy, which getCount and getItem treat as an empty list.
     */
    private var works: Vector<UnZipWork>? = null
    private var workingAdapter: WorkListAdapter? = null

    /**
     * Receives service events. Each handler scans the adapter's rows for the matching workId and
     * stops at the first match, so an id with no row is ignored. onFileStart, onFileError and
     * onStateChanged change nothing and only redraw, and onSetProgress does nothing at all.
     */
    private val callback = object : IUnZipCallback.Stub() {
        @Throws(RemoteException::class)
        override fun onSetProgress(workId: Int, total: Int) {}

        @Throws(RemoteException::class)
        override fun onProgress(workId: Int, current: Long, total: Long, currentCount: Long, totalCount: Long, errCount: Int) {
            // The field is read once, so the loop keeps one adapter even if onDestroy sets the
            // field to null meanwhile, and a late event after onDestroy finds null and does
            // nothing.
            val adapter = workingAdapter
            if (adapter != null) {
                for (i in 0 until adapter.count) {
                    val w = adapter.getItem(i) as? UnZipWork
                    if (w != null && w.workId == workId) {
                        try {
                            // getItem returns the instance held in works, so updating it in place
                            // and then redrawing is enough; a failure in either step is logged,
                            // and the scan still ends at this row.
                            w.updateProgress(current, total, currentCount, totalCount, errCount)
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            AppLog.logThrowable(e)
                        }

                        break
                    }
                }
            }
        }

        @Throws(RemoteException::class)
        override fun onFileStart(file: String, workId: Int) {
            val adapter = workingAdapter
            if (adapter != null) {
                for (i in 0 until adapter.count) {
                    val w = adapter.getItem(i) as? UnZipWork
                    if (w != null && w.workId == workId) {
                        try {
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            AppLog.logThrowable(e)
                        }

                        break
                    }
                }
            }
        }

        @Throws(RemoteException::class)
        override fun onFileError(file: String, workId: Int) {
            val adapter = workingAdapter
            if (adapter != null) {
                for (i in 0 until adapter.count) {
                    val w = adapter.getItem(i) as? UnZipWork
                    if (w != null && w.workId == workId) {
                        try {
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            AppLog.logThrowable(e)
                        }

                        break
                    }
                }
            }
        }

        @Throws(RemoteException::class)
        override fun onStateChanged(workId: Int) {
            val adapter = workingAdapter
            if (adapter != null) {
                for (i in 0 until adapter.count) {
                    val w = adapter.getItem(i) as? UnZipWork
                    if (w != null && w.workId == workId) {
                        try {
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            AppLog.logThrowable(e)
                        }

                        break
                    }
                }
            }
        }

        @Throws(RemoteException::class)
        override fun onComplete(workId: Int, resultCode: Int, message: String) {
            val adapter = workingAdapter
            if (adapter != null) {
                for (i in 0 until adapter.count) {
                    val w = adapter.getItem(i) as UnZipWork
                    if (w.workId == workId) {
                        w.running = true
                        // running is forced true first, so every completed work is drawn on the
                        // result side of the switcher. Example: onComplete(7, 2, "") sets
                        // finished, and that row shows cancelText on a disabled button; any code
                        // other than 1 or 2 pauses the work and keeps message in tempPath for the
                        // result dialog.
                        when (resultCode) {
                            1 -> {
                                w.deleted = true
                            }
                            2 -> {
                                w.finished = true
                                w.deleted = false
                            }
                            else -> {
                                w.paused = true
                                w.deleted = false
                                w.tempPath = message
                            }
                        }
                        adapter.notifyDataSetChanged()
                        return
                    }
                }
            }
        }
    }

    private fun startUnZipService() {
        if (!bound) {
            // bindService is called with flags 0, without BIND_AUTO_CREATE, so it will not create
            // the service; the startService call before it is what starts the service. A null from
            // startService is only logged.
            val intent = Intent("org.test.flashtest.serviceback.UnZipService1")
            intent.setPackage(packageName)
            if (startService(intent) == null) {
                AppLog.logError(tag, "startService failed")
            }
            bound = bindService(intent, serviceConnection, 0)
        } else {
            // When already bound, only the task list is reloaded.
            refreshWorks()
        }

        // A false from bindService leaves bound false and closes the screen.
        if (!bound) {
            finish()
        }
    }

    /**
     * Called from onCreate and onNewIntent. The connection attempt is posted on the list view with
     * a 300 ms delay and is skipped if the activity is finishing or already connected by then.
     */
    private fun scheduleConnect() {
        if (!isServiceRunning) {
            finish()
            return
        }

        workingList.postDelayed({
            if (!this@UnZipWorkingMgrActivity.isFinishing) {
                if (!isConnected) {
                    startUnZipService()
                }
            }
        }, 300)
    }

    /**
     * True only when the bind call succeeded and onServiceConnected has delivered a proxy;
     * clearing the proxy alone is enough to make it false.
     */
    private val isConnected: Boolean
        get() = bound && service != null

    /**
     * 현재 동작중인 서비스가 있는지 확인한다.
     *
     * @return boolean
     */
    private val isServiceRunning: Boolean
        get() {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE asks for the whole list, and the match is on the fully qualified
            // class name of UnZipService1.
            val services = manager.getRunningServices(Integer.MAX_VALUE)
            for (service in services) {
                if (UnZipService1::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = IUnZipService.Stub.asInterface(binder)
            try {
                // Unregistering before registering lets a reconnect replace any earlier
                // registration of the same callback instead of adding a second one.
                service?.unregisterCallback(callback)
                service?.registerCallback(callback)
            } catch (e: RemoteException) {
                AppLog.logErrorWithThrowable(tag, "RemoteException", e)
            }

            // Loads the task list now that the proxy exists; before this, the loading spinner is
            // still visible.
            refreshWorks()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // bound stays true here, so disconnectService will still unbind later. A
            // RemoteException from the unregister attempt is only logged.
            try {
                service?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                AppLog.logErrorWithThrowable(tag, "RemoteException", e)
            }

            service = null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancelAllBtn -> showCancelAllDialog()
            R.id.deleteAllBtn -> showClearHistoryDialog()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        FileIntentUtils.applyLanguage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        // appTheme values 0 and 1 pick the black theme, and any other value picks the light one.
        val brightness = ViewerSettings.getInstance().appTheme
        if (brightness == 0 || brightness == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900)
        } else {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.services_working_mgr_activity)

        workingList = findViewById(R.id.workingList)
        deleteAllButton = findViewById(R.id.deleteAllBtn)
        cancelAllButton = findViewById(R.id.cancelAllBtn)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)

        // Starts empty; rows appear only after refreshWorks fills it once the service is
        // connected.
        works = Vector()
        workingAdapter = WorkListAdapter()
        workingList.adapter = workingAdapter

        deleteAllButton.setOnClickListener(this)
        cancelAllButton.setOnClickListener(this)

        // Connection is deferred, and the spinner stays visible until refreshWorks hides it.
        scheduleConnect()
        initGalaxyMenu()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Unbinds, unregisters the callback and clears the proxy; any exception is logged so
            // the remaining cleanup still runs.
            disconnectService(serviceConnection)
        } catch (e: Exception) {
            AppLog.logThrowable(e)
        }

        // The adapter is detached before works is nulled, so the list view no longer asks it for
        // rows.
        workingList.adapter = null

        workingAdapter = null
        works?.clear()
        works = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent to an existing instance reruns the running check, so the screen closes if
        // the service has stopped; when already connected, the delayed task does nothing.
        scheduleConnect()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // does not call super; no state is saved
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.unzipworking_mgr_meu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cancelall -> showCancelAllDialog()
            R.id.deleteall -> showClearHistoryDialog()
        }
        // Every item is reported as consumed, including ones with no handler.
        return true
    }

    private fun showCancelAllDialog() {
        // OK asks the service to cancel every work and then reloads, and the reload can close the
        // screen if no pending work remains. Without a connection, OK only dismisses the dialog.
        val builder = RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.notice_caption)).setMessage(getString(R.string.msg_cancel_all_job))
                .setPositiveButton(getString(R.string.ok_btn)) { dialog, which ->
                    dialog.dismiss()

                    // current working all cancel
                    if (service != null) {
                        try {
                            service?.cancelAllWorks()
                            refreshWorks()
                        } catch (e: Exception) {
                            AppLog.logThrowable(e)
                        }

                    }
                }.setNegativeButton(getString(R.string.cancel_btn)) { dialog, which -> dialog.dismiss() }

        val alertDialog = builder.create()
        // The icon argument differs between light and dark themes.
        if (ThemeUtils.isLightTheme(this)) {
            alertDialog.setIcon(DialogHelper.getAlertIcon(2))
        } else {
            alertDialog.setIcon(DialogHelper.getAlertIcon(0))
        }
        alertDialog.show()
    }

    private fun showClearHistoryDialog() {
        // Unlike the cancel dialog, the reload runs even with no connection, and in that case it
        // only hides the spinner.
        val builder = RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.notice_caption)).setMessage(getString(R.string.msg_clear_history))
                .setPositiveButton(getString(R.string.ok_btn)) { dialog, which ->
                    dialog.dismiss()
                    // all clear
                    try {
                        if (service != null) {
                            service!!.clearHistory()
                        }
                        refreshWorks()
                    } catch (e: Exception) {
                        AppLog.logThrowable(e)
                    }
                }.setNegativeButton(getString(R.string.cancel_btn)) { dialog, which -> dialog.dismiss() }

        val alertDialog = builder.create()
        if (ThemeUtils.isLightTheme(this)) {
            alertDialog.setIcon(DialogHelper.getAlertIcon(2))
        } else {
            alertDialog.setIcon(DialogHelper.getAlertIcon(0))
        }
        // show() can throw a RuntimeException; it is logged, and its message, when not empty,
        // appears as a short toast.
        try {
            alertDialog.show()
        } catch (e: RuntimeException) {
            AppLog.logThrowable(e)
            if (StringUtils.isNotEmpty(e.message)) {
                Toasts.showToastDuration(this, e.message, Toast.LENGTH_SHORT)
            }
        }

    }

    /**
     * Replaces the list under a lock on the activity. hasPendingWork ends true only if some work is
     * neither running nor finished. If the service returns something other than an ArrayList, or
     * throws, the list stays empty and the clearHistory path runs.
     */
    private fun refreshWorks() {
        // With no connection, nothing is loaded and only the spinner is hidden. Each refresh
        // empties works first, so rows never duplicate across refreshes.
        if (service != null) {
            var hasPendingWork = false
            try {
                // The lock is the activity itself, and the callback handlers do not take it.
                synchronized(this) {
                    works?.clear()
                    val wks = service?.listTasks() as? ArrayList<UnZipWork>
                    if (wks != null) {
                        works?.addAll(wks)
                        // The adapter is notified only when the service returned a list; otherwise
                        // the now-empty list is not redrawn here.
                        workingAdapter?.notifyDataSetChanged()
                        if (!wks.isEmpty()) {
                            for (work in wks) {
                                // A work counts as pending only while it is neither running nor
                                // finished. Example: one waiting work sets the flag, so history is
                                // left alone.
                                if (work != null && !work.running && !work.finished) {
                                    hasPendingWork = true
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.logThrowable(e)
            }

            // Reached with false also when every work is running or finished. History is cleared
            // then, but works is not reloaded, so those rows stay on screen.
            if (!hasPendingWork) {
                try {
                    service?.clearHistory()
                } catch (e: RemoteException) {
                    AppLog.logThrowable(e)
                }

                // Finishes only when nothing is left to show. Example: an empty task list closes
                // the screen, while a list of one running work keeps it open; the early return
                // also skips hiding the spinner.
                if (works == null || works != null && works!!.isEmpty()) {
                    finish()
                    return
                }
            }
        }
        // Hides the spinner after any refresh that keeps the screen open.
        loadingProgressBar.visibility = View.GONE
    }

    private fun disconnectService(conn: ServiceConnection) {
        // Unbinding only while bound keeps unbindService from throwing IllegalArgumentException
        // for a connection that is not registered; clearing the flag makes a second call skip it.
        if (bound) {
            unbindService(conn)
            bound = false
        }
        try {
            // Failures are logged, and the proxy is dropped either way.
            service?.unregisterCallback(callback)
        } catch (e: Exception) {
            AppLog.logExceptionWithTag(tag, e)
        }

        service = null
    }

    private fun openFolder(file: File) {
        // A directory is opened itself, and anything else opens its parent; the same path goes
        // into both the startpath and browserroot extras.
        val dir = if (file.isDirectory) {
            file.absolutePath
        } else {
            file.parent!!
        }
        val intent = Intent()
        intent.setClass(applicationContext, ScrollMain::class.java)
        intent.putExtra("startpath", dir)
        intent.putExtra("browserroot", dir)
        startActivity(intent)
    }

    /**
     * Draws one row per work in works. Each row's buttons carry the row position in their tag, and
     * onClick uses it to look the work up again.
     */
    private inner class WorkListAdapter : BaseAdapter(), View.OnClickListener {
        private val inflater: LayoutInflater
        private lateinit var fileOneTitle: TextView
        private lateinit var fileOneProgress: ProgressBar
        private lateinit var fileAllTitle: TextView
        private lateinit var fileAllProgress: ProgressBar
        private lateinit var viewSwitcher: ViewSwitcher
        private lateinit var deleteButton: ImageView
        private lateinit var resultButton: Button

        /**
         * Button labels are read once, when the adapter is created in onCreate.
         */
        private val cancelText: String
        private val openText: String
        private val failText: String

        init {
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            cancelText = getString(R.string.cancel)
            openText = getString(R.string.open)
            failText = getString(R.string.fail)
        }

        override fun getCount(): Int {
            return if (works != null) works!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            // getOrNull gives null for a position past the end, so a stale position or a cleared
            // list yields null instead of throwing.
            return works?.getOrNull(position)
        }

        override fun isEnabled(position: Int): Boolean {
            // No row is enabled, so taps on a row itself are ignored; only the buttons inside it
            // react.
            return false
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            // Recycled rows are reused, so every view below must be reset on each bind.
            if (convertView == null) {
                view = inflater.inflate(R.layout.services_working_mgr_activity_listrow, parent, false) as LinearLayout
            } else {
                view = convertView as LinearLayout
            }
            fileOneTitle = view.findViewById<View>(R.id.fileOneTitle) as TextView
            fileOneProgress = view.findViewById<View>(R.id.fileOneProgress) as ProgressBar
            fileAllTitle = view.findViewById<View>(R.id.fileAllTitle) as TextView
            fileAllProgress = view.findViewById<View>(R.id.fileAllProgress) as ProgressBar
            viewSwitcher = view.findViewById<View>(R.id.viewSwitcher) as ViewSwitcher
            deleteButton = view.findViewById<View>(R.id.deleteBtn) as ImageView
            resultButton = view.findViewById<View>(R.id.resultBtn) as Button

            val work = getItem(position) as? UnZipWork

            if (work != null) {
                // This branch shows the current count before the file name, hides the per-file
                // bar, and uses errorCode as both the percent text and the value of the overall
                // bar.
                if (work.kind == 2 && work.archiveType == 86) {
                    if (!work.running) {
                        fileOneTitle.text = "[ " + work.currentCount + " ] " + (work.fileName?.let { TextFormatter.format(it) } ?: "Waiting...")
                    } else {
                        fileOneTitle.text = "[ " + work.currentCount + " ] " + (work.fileName?.let { TextFormatter.format(it) } ?: "")
                    }
                    val errCount = work.errorCode
                    fileOneTitle.setSelected(true)
                    fileOneProgress.visibility = View.INVISIBLE

                    fileAllTitle.text = "[" + errCount + "%]" + TextFormatter.format(work.sourcePath)
                    fileAllTitle.setSelected(true)
                    fileAllProgress.setProgress(errCount)
                } else {
                    val totalS = work.totalSize
                    val currS = work.currentSize
                    var fps = ""
                    var prog = 0
                    if (currS > 0L) {
                        // The workers keep the entry's size in currentSize and the bytes done in
                        // totalSize, so this is the entry's percent. The guard avoids dividing by
                        // zero, and when currentSize is 0 the percent text stays empty.
                        prog = (totalS.toDouble() / currS.toDouble() * 100.0).toInt()
                        // Example: currentSize 200 and totalSize 50 give prog 25 and the prefix
                        // [25%].
                        fps = "[$prog%] "
                    }

                    val totalC = work.totalCount
                    val currC = work.currentCount
                    var countProgress = 0
                    // Example: currentCount 3 of totalCount 12 puts 25 on the overall bar; a
                    // totalCount of 0 keeps it at 0.
                    if (totalC > 0L) {
                        countProgress = (currC.toDouble() / totalC.toDouble() * 100.0).toInt()
                    }
                    // Before the work runs, a missing file name shows Waiting...; while it runs,
                    // it shows nothing.
                    if (!work.running) {
                        fileOneTitle.text = "$fps " + (work.fileName?.let { TextFormatter.format(it) } ?: "Waiting...")
                    } else {
                        fileOneTitle.text = "$fps " + (work.fileName?.let { TextFormatter.format(it) } ?: "")
                    }
                    fileOneTitle.setSelected(true)
                    fileOneProgress.visibility = View.VISIBLE
                    fileOneProgress.setProgress(prog)

                    fileAllTitle.text = "[" + work.currentCount + "/" + work.totalCount + "] " + TextFormatter.format(work.sourcePath)
                    fileAllTitle.setSelected(true)
                    fileAllProgress.setProgress(countProgress)
                }
                // Finished or paused works override both branches: the bars reset to 0, the file
                // line empties, and the overall line shows the source path without formatting.
                if (work.finished || work.paused) {
                    fileOneProgress.setProgress(0)
                    fileOneTitle.text = ""
                    fileAllProgress.setProgress(0)
                    fileAllTitle.text = work.sourcePath
                }

                // Listeners and tags are set again on every bind because rows are recycled across
                // positions.
                deleteButton.tag = position
                deleteButton.setOnClickListener(this)

                resultButton.tag = position
                resultButton.setOnClickListener(this)

                // running selects child 1 of the switcher and anything else selects child 0.
                // Finished works show cancelText on a disabled button, paused works show failText,
                // and the rest show openText.
                if (work.running) {
                    viewSwitcher.displayedChild = 1
                    // Clickability is restored first because a recycled row may have been disabled
                    // for a finished work.
                    resultButton.isClickable = true
                    if (work.finished) {
                        resultButton.text = cancelText
                        resultButton.isClickable = false
                    } else {
                        if (work.paused) {
                            resultButton.text = failText
                        } else {
                            resultButton.text = openText
                        }
                    }
                } else {
                    viewSwitcher.displayedChild = 0
                }
            }
            return view
        }

        override fun onClick(v: View) {
            try {
                if (v.id == R.id.deleteBtn) {
                    if (v.tag != null) {
                        val idx = v.tag as Int
                        // Delete acts only while connected: it marks the work finished locally and
                        // passes its workId to setPriority. No redraw follows, so the row changes
                        // at the next notify.
                        if (isConnected) {
                            val work = getItem(idx) as UnZipWork
                            work.finished = true
                            service?.setPriority(work.workId)
                        }
                    }
                } else if (v.id == R.id.resultBtn) {
                    if (v.tag != null) {
                        val idx = v.tag as Int
                        // A null item from a stale position makes this cast throw, and the outer
                        // catch logs it.
                        val work = getItem(idx) as UnZipWork

                        // Finished works do nothing. Paused works show the message that onComplete
                        // stored in tempPath, under the work's label; other works record destPath
                        // in destDir and open it only if it exists as a directory.
                        if (!work.finished) {
                            if (work.paused) {
                                resultButton.text = failText
                                DialogHelper.showMessageDialog(this@UnZipWorkingMgrActivity, work.label, work.tempPath)
                            } else {
                                resultButton.text = openText
                                val tempDir = File(work.destPath)
                                work.destDir = tempDir
                                if (tempDir.exists() && tempDir.isDirectory) {
                                    openFolder(tempDir)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a bad tag or cast, is logged, and the click is dropped.
                AppLog.logThrowable(e)
            }

        }
    }
}
