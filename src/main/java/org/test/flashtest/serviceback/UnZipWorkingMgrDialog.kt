/*
 * Shows a dialog-styled activity that lists unzip works queued in a background service, with live
 * progress and actions for each row. On creation it checks that the service is running, binds to
 * it after a short delay, registers a binder callback and loads the waiting works into a Vector
 * that backs the list adapter. Service callbacks find a row by work id, update that work in place,
 * refresh the adapter and scroll to the row once per work. When a work completes, its row turns
 * into a result button that either opens the extracted folder or shows the stored error message.
 * The activity closes itself when the service is not running, binding fails or no waiting work is
 * left.
 */
package org.test.flashtest.serviceback

import text.TextFormatter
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
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import app.bitmapcache.ViewerSettings
import app.dialog.DialogHelper
import org.dalvero.zipperplus.R
import org.test.flashtest.ScrollMain
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.FileIntentUtils
import org.test.flashtest.util.ThemeUtils
import org.test.flashtest.util.ViewUtil
import java.io.File
import java.util.Vector

class UnZipWorkingMgrDialog : GalaxyMenuAppCompatActivity(), View.OnClickListener {
    private val tag = javaClass.simpleName
    /**
     * Backing list for WorkAdapter; loadWorkList fills it with waiting works only, and callbacks
     * then change those same objects in place instead of reloading.
     */
    private var pendingWorks: Vector<UnZipWork>? = null
    private var adapter: WorkAdapter? = null
    private lateinit var workingList: ListView
    private lateinit var cvRootView: ViewGroup
    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect or unbind; each call
     * through it may throw RemoteException.
     */
    private var service: IUnZipService? = null
    private lateinit var cancelAllBtn: Button
    private lateinit var closeBtn: Button
    private var lastScrolledWorkId = -1
    private lateinit var loadingProgressBar: ProgressBar
    /**
     * Result of bindService, which is true before onServiceConnected has set service; hasService
     * needs both.
     */
    private var bound = false
	
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@UnZipWorkingMgrDialog.service = IUnZipService.Stub.asInterface(service)
            // The stub is unregistered and then registered again on each connection; a
            // RemoteException from either call is only logged, and the list is still loaded
            // afterwards.
            try {
                this@UnZipWorkingMgrDialog.service?.unregisterCallback(unZipCallback)
                this@UnZipWorkingMgrDialog.service?.registerCallback(unZipCallback)
            } catch (e: RemoteException) {
                AppLog.logErrorWithThrowable(tag, "RemoteException", e)
            }
            loadWorkList()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            try {
                this@UnZipWorkingMgrDialog.service?.unregisterCallback(unZipCallback)
            } catch (e: RemoteException) {
                AppLog.logErrorWithThrowable(tag, "RemoteException", e)
            }
            this@UnZipWorkingMgrDialog.service = null
        }
    }
    /**
     * Every handler first looks for the row with a matching workId and exits early once the
     * adapter is null, which is the case after onDestroy.
     */
    private val unZipCallback = object : IUnZipCallback.Stub() {
        override fun onProgress(workId: Int, currentSize: Long, totalSize: Long, currentCount: Long,
            totalCount: Long, errorCode: Int
		) {
            // A missing adapter means the activity is destroyed or not yet set up, so the event is
            // dropped.
            val adapter = adapter ?: return
			
            val count = adapter.getCount()
            for (i in 0 until count) {
                // Only the first row whose work id matches is updated; break ends the search.
                val work = adapter.getItem(i) as? UnZipWork ?: continue
                if (work.workId == workId) {
                    try {
                        work.updateProgress(currentSize, totalSize, currentCount, totalCount, errorCode)
                        adapter.notifyDataSetChanged()
                    } catch (e: Exception) {
                        AppLog.logThrowable(e)
                    }
                    break
                }
            }
        }

        override fun onSetProgress(workId: Int, max: Int) {}

        // A new file in a work only needs a redraw and a scroll, because the file name shown in
        // the row comes from the work object itself.
        override fun onFileStart(name: String, workId: Int) {
            val adapter = adapter ?: return
			
            val count = adapter.getCount()
            for (i in 0 until count) {
                val work = adapter.getItem(i) as? UnZipWork ?: continue
                if (work.workId == workId) {
                    try {
                        adapter.notifyDataSetChanged()
						
                        scrollListTo(work.workId, i)
                    } catch (e: Exception) {
                        AppLog.logThrowable(e)
                    }
                    break
                }
            }
        }

        override fun onFileError(name: String, workId: Int) {
            val adapter = adapter ?: return
			
            val count = adapter.getCount()
            for (i in 0 until count) {
                val work = adapter.getItem(i) as? UnZipWork ?: continue
                if (work.workId == workId) {
                    try {
                        adapter.notifyDataSetChanged()
                    } catch (e: Exception) {
                        AppLog.logThrowable(e)
                    }
                    break
                }
            }
        }

        override fun onComplete(workId: Int, resultCode: Int, errorMsg: String) {
            val adapter = adapter
			if (adapter != null) {
				val count = adapter.getCount()
				for (i in 0 until count) {
					val work = adapter.getItem(i) as UnZipWork
					if (work.workId == workId) {
						// Setting running makes getView switch the row to the result button. The
						// resultCode picks the state: 2 marks it finished, 1 marks it deleted, and
						// any other code marks it paused and keeps errorMsg in tempPath for the
						// result button's message dialog.
						work.running = true
						when (resultCode) {
							1 -> {
								work.deleted = true
							}
							2 -> {
								work.finished = true
								work.deleted = false
							}
							else -> {
								work.paused = true
								work.deleted = false
								work.tempPath = errorMsg
							}
						}
						adapter.notifyDataSetChanged()
						scrollListTo(work.workId, i)
						break
					}
				}
			}
			
            // The cancel-all button is hidden once no pending work is left that is neither running
            // nor finished. For example, with two works, one running and one finished, the all()
            // check is true and the button disappears.
            val pendingWorks = pendingWorks
			if (pendingWorks != null && (pendingWorks.isEmpty() || pendingWorks.all { it.running || it.finished })) {
				cancelAllBtn.setVisibility(View.GONE)
            }
        }

        override fun onStateChanged(workId: Int) {
            val adapter = adapter ?: return
			
            val count = adapter.getCount()
            for (i in 0 until count) {
                val work = adapter.getItem(i) as? UnZipWork ?: continue
                if (work.workId == workId) {
                    try {
                        adapter.notifyDataSetChanged()
						
                        scrollListTo(work.workId, i)
                    } catch (e: Exception) {
                        AppLog.logThrowable(e)
                    }
                    break
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be chosen before super.onCreate and setContentView; appTheme values 0
        // and 1 both select the dark variant.
        val brightness = ViewerSettings.getInstance().appTheme
		if (brightness == 0 || brightness == 1) {
			setTheme(R.style.Theme_UnZipWorkingMgrDialog_Dark)
        } else {
			setTheme(R.style.Theme_UnZipWorkingMgrDialog)
        }
        super.onCreate(savedInstanceState)
		
        setContentView(R.layout.services_working_mgr_dialog)
        setFinishOnTouchOutside(false)

        cvRootView = findViewById(R.id.cvRootView)
        workingList = findViewById(R.id.workingList)
        cancelAllBtn = findViewById(R.id.cancelAllBtn)
        closeBtn = findViewById(R.id.closeBtn)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        val d = ViewUtil.getDialogBackground(this)
		if (d != null) {
			cvRootView.background = d
        }
		
        // The list and adapter are created before connectService, so callbacks that arrive after
        // binding always find an adapter to update.
        pendingWorks = Vector()
        adapter = WorkAdapter()
        workingList.adapter = adapter
		
        cancelAllBtn.setOnClickListener(this)
        closeBtn.setOnClickListener(this)
		
        connectService()
        initGalaxyMenu()
    }

    /**
     * Nothing is saved, not even the super state, so a recreated activity gets its rows from the
     * service again rather than from a saved bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
		
        FileIntentUtils.applyLanguage(this)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A new intent to this activity triggers the running check and the delayed bind again;
     * bindWorkService reloads the list if it is already bound.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        connectService()
    }

    override fun onDestroy() {
        super.onDestroy()
		
        try {
            // Unbinding also unregisters the callback; the adapter and list are then released so
            // any callback still arriving returns early.
            unbindWorkService(serviceConnection)
        } catch (e: Exception) {
            AppLog.logThrowable(e)
        }
		
        workingList.adapter = null
        adapter = null
		
        if (pendingWorks != null) {
            pendingWorks!!.clear()
        }
        pendingWorks = null
    }

    /**
     * Whether UnZipService1 is among the running services.
     */
    private val isServiceRunning: Boolean
        get() {
            // The class name of UnZipService1 is compared with each running service; no match
            // means there is no queue to show.
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (serviceInfo in am.getRunningServices(Int.MAX_VALUE)) {
                if (UnZipService1::class.java.name == serviceInfo.service.className) {
                    return true
                }
            }
            return false
        }

    /**
     * With flags 0, bindService does not create the service, so startService is called first to
     * make sure it exists; an already bound activity only reloads the list. A failed bind closes
     * the dialog.
     */
    private fun bindWorkService() {
        if (!bound) {
            val name = "org.test.flashtest.serviceback.UnZipService1"
            val intent = Intent(name)
            intent.setPackage(packageName)
            val cn = startService(intent)
            if (cn == null) {
                AppLog.logError(tag, "startService failed")
            }
            bound = bindService(intent, serviceConnection, 0)
        } else {
            loadWorkList()
        }
        if (!bound) {
            finish()
        }
    }

    private fun connectService() {
        // The dialog closes immediately when the service is not running. Otherwise binding waits
        // 300 ms and is skipped if the activity is finishing or a connection is already in place.
        if (!isServiceRunning) {
            finish()
            return
        }
        workingList.postDelayed({
			if (isFinishing) {
				return@postDelayed
			}
			if (!hasService()) {
				bindWorkService()
			}
		}, 300)
    }

    private fun hasService(): Boolean {
        return bound && service != null
    }

    /**
     * A file destination opens its parent folder, and a directory opens itself; both extras get
     * the same path, so the browser starts at that folder and treats it as its root.
     */
    private fun openInBrowser(dest: File) {
		val destDir = if (dest.isDirectory) {
			dest.absolutePath
        } else {
			dest.parent!!
        }

        val intent = Intent()
        intent.setClass(applicationContext, ScrollMain::class.java)
        intent.putExtra("startpath", destDir)
        intent.putExtra("browserroot", destDir)
        startActivity(intent)
    }

    private fun showCancelAllDialog() {
        val alertDialog = RoundCornerAlertDialogBuilder(this)
            .setTitle(getString(R.string.notice_caption))
            .setMessage(getString(R.string.msg_cancel_all_job))
            .setPositiveButton(getString(R.string.ok_btn)) { dialog, which ->
				dialog.dismiss()
				// With no service connected, the OK button only dismisses the dialog. Otherwise,
				// after cancelAllWorks, loadWorkList finishes the activity if no waiting work
				// remains.
				val theService = service ?: return@setPositiveButton
				try {
					theService.cancelAllWorks()
					
					loadWorkList()
				} catch (e: Exception) {
					AppLog.logThrowable(e)
				}
			}
			.setNegativeButton(getString(R.string.cancel_btn)) { dialog, which ->
					dialog.dismiss()
				}.create()
			// The alert icon variant depends on whether the current theme is light.
			if (ThemeUtils.isLightTheme(this)) {
				alertDialog.setIcon(DialogHelper.getAlertIcon(2))
            } else {
				alertDialog.setIcon(DialogHelper.getAlertIcon(0))
            }

        alertDialog.show()
    }

    /**
     * Only works that are neither finished nor running are kept. For example, if listTasks returns
     * one running, one finished and one queued work, pendingWorks ends up with one item and the
     * dialog stays open. An empty result, a result that is not an ArrayList, or an exception
     * leaves hasList false and closes the dialog. With no service, only the loading spinner is
     * hidden.
     */
    private fun loadWorkList() {
		if (service != null) {
			var hasList = false
			try {
				// The clear, the refill and the notify run inside one lock on the activity, so two
				// loads cannot interleave their changes to pendingWorks.
				synchronized(this) {
					pendingWorks?.clear()
					val tasks = service?.listTasks()
					val list = tasks as? ArrayList<UnZipWork> ?: return@synchronized
					
					val items = list.filter { it != null && !it.finished && !it.running }
					
					pendingWorks?.addAll(items)
					adapter?.notifyDataSetChanged()
					if (!items.isEmpty()) {
						hasList = true
					}
				}
			} catch (e: Exception) {
				AppLog.logThrowable(e)
			}
			
			if (hasList == false) {
				finish()
				return
			}
		}
		loadingProgressBar.visibility = View.GONE
    }

    private fun unbindWorkService(conn: ServiceConnection) {
		// unbindService is called only while bound, but the callback is unregistered and the proxy
		// dropped in every case.
		if (bound) {
			unbindService(conn)
			bound = false
		}
		
		try {
			service?.unregisterCallback(unZipCallback)
		} catch (e: RemoteException) {
			AppLog.logErrorWithThrowable(tag, "RemoteException", e)
		}
		service = null
    }

    override fun onClick(v: View) {
		when (v.id) {
			R.id.cancelAllBtn -> {
				showCancelAllDialog()
			}
			R.id.closeBtn -> {
				finish()
			}
		}
    }

    /**
     * Scrolling is posted to the list's message queue and skipped if the activity is finishing by
     * the time it runs.
     */
    private fun scrollListTo(workId: Int, i: Int) {
		if (lastScrolledWorkId == workId) {
			return
		}
		
		// lastScrolledWorkId stores a work id, not a list row. Repeated events for the same work
		// scroll only once, and -1 means nothing has been scrolled to yet.
		lastScrolledWorkId = workId
		workingList.post(Runnable {
			if (isFinishing) {
				return@Runnable
			}
				workingList.smoothScrollToPosition(i)
		})
    }

    private inner class WorkAdapter : BaseAdapter(), View.OnClickListener {
        private val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val cancelLabel = getString(R.string.cancel)
        private val openLabel = getString(R.string.open)
        private val failLabel = getString(R.string.fail)
		
        /**
         * These view fields are reassigned on each getView call, so at any moment they point to
         * the views of the row bound most recently.
         */
        private lateinit var oneTitle: TextView
        private lateinit var oneProgress: ProgressBar
        private lateinit var allTitle: TextView
        private lateinit var allProgress: ProgressBar
        private lateinit var switcher: ViewSwitcher
        private lateinit var deleteBtn: ImageView
        private lateinit var resultBtn: Button

        override fun getCount(): Int {
			return pendingWorks?.size ?: 0
        }

        /**
         * getOrNull returns null for a position past the end, which getView turns into an unfilled
         * row instead of an exception.
         */
        override fun getItem(position: Int): Any? {
            return pendingWorks?.getOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var convertView = convertView
			if (convertView == null) {
				val vi = inflater.inflate(R.layout.services_working_mgr_dialog_listrow, parent, false)
				convertView = vi as LinearLayout
			} else {
				convertView = convertView as LinearLayout?
			}
			
			oneTitle = convertView!!.findViewById(R.id.fileOneTitle)
			oneProgress = convertView.findViewById(R.id.fileOneProgress)
			allTitle = convertView.findViewById(R.id.fileAllTitle)
			allProgress = convertView.findViewById(R.id.fileAllProgress)
			switcher = convertView.findViewById(R.id.viewSwitcher)
			deleteBtn = convertView.findViewById(R.id.deleteBtn)
			resultBtn = convertView.findViewById(R.id.resultBtn)
            val order = getItem(position) as? UnZipWork ?: return convertView
			
			// For works with kind 2 and archiveType 86, errorCode is shown as the percent on the
			// overall bar and the per-file bar is hidden. Other works show a per-file bar and a
			// count bar.
			if (order.kind == 2 && order.archiveType == 86) {
				if (!order.running) {
                    oneTitle.text = "[ ${order.currentCount} ] ${order.fileName?.let { TextFormatter.format(it) } ?: "Waiting..."}"
                } else {
						oneTitle.text = "[ ${order.currentCount} ] ${order.fileName?.let { TextFormatter.format(it) } ?: ""}"
                }
				val percent = order.errorCode
				oneTitle.isSelected = true
                oneProgress.visibility = View.INVISIBLE
                allTitle.text = "[${percent}%]" + TextFormatter.format(order.sourcePath)
                allTitle.isSelected = true
                allProgress.progress = percent
            } else {
				var sizeProgressPercent = 0
				var sizeProgressText = ""
				if (order.currentSize > 0L) {
                    sizeProgressPercent = (order.totalSize.toDouble() / order.currentSize * 100).toInt()
					sizeProgressText = "[${sizeProgressPercent}%] "
                }
				// Count progress: 3 of 12 files gives 3.0 / 12 * 100 = 25; a totalCount of 0
				// leaves it at 0.
				var countProgressPercent = 0
				if (order.totalCount > 0L) {
                    countProgressPercent = (order.currentCount.toDouble() / order.totalCount * 100).toInt()
                }

				if (!order.running) {
                    oneTitle.text = "$sizeProgressText ${order.fileName?.let { TextFormatter.format(it) } ?: "Waiting..."}"
                } else {
						oneTitle.text = "$sizeProgressText ${order.fileName?.let { TextFormatter.format(it) } ?: ""}"
                }
				oneTitle.isSelected = true
                oneProgress.visibility = View.VISIBLE
                oneProgress.progress = sizeProgressPercent
                allTitle.text = "[${order.currentCount}/${order.totalCount}] " + TextFormatter.format(order.sourcePath)
                allTitle.isSelected = true
                allProgress.progress = countProgressPercent
            }
			
			// Finished or paused rows clear the per-file text and both bars and show only the
			// source path.
			if (order.finished || order.paused) {
				oneProgress.progress = 0
				oneTitle.text = ""
				allProgress.progress = 0
				allTitle.text = order.sourcePath
            }
				
			// The row position is stored in the tag so the shared onClick can find the work; it is
			// rewritten on every bind because row views are recycled.
			deleteBtn.tag = position
			deleteBtn.setOnClickListener(this)
			resultBtn.tag = position
			resultBtn.setOnClickListener(this)
			// Running rows show switcher child 1 with the result button, whose label follows the
			// state set in onComplete: finished gives the cancel label and is not clickable,
			// paused gives the fail label, and anything else gives the open label. All other rows
			// show child 0.
			if (order.running) {
                switcher.displayedChild = 1
				resultBtn.isClickable = true
				if (order.finished) {
					resultBtn.text = cancelLabel
					resultBtn.isClickable = false
				} else if (order.paused) {
					resultBtn.text = failLabel
				} else {
					resultBtn.text = openLabel
				}
            } else {
				switcher.displayedChild = 0
            }

            return convertView
        }

        /**
         * Returning false makes every row non-selectable, so only the buttons inside a row react
         * to touches.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }

        override fun onClick(v: View) {
			val position: Int
			val order: UnZipWork
			when (v.id) {
				// This has an effect only with a bound service: the work is marked finished
				// locally and its id is passed to setPriority; errors, such as a bad tag cast, are
				// logged.
				R.id.deleteBtn -> {
					if (v.tag != null) {
						try {
							position = v.tag as Int
							if (hasService()) {
								order = getItem(position) as UnZipWork
								order.finished = true
								service?.setPriority(order.workId)
							}
						} catch (e: Exception) {
							AppLog.logThrowable(e)
						}
					}
				}
				R.id.resultBtn -> {
					if (v.tag == null) return
					try {
						position = v.tag as Int
						order = getItem(position) as UnZipWork
						// A finished work does nothing here. A paused work shows its label and the
						// error text kept in tempPath. Any other work records destPath as destDir
						// and, if it is an existing directory, opens it in the browser and closes
						// the dialog.
						if (!order.finished) {
							if (order.paused) {
								resultBtn.text = failLabel
								DialogHelper.showMessageDialog(this@UnZipWorkingMgrDialog, order.label, order.tempPath)
							} else {
								resultBtn.text = openLabel
								val dest = File(order.destPath).also { order.destDir = it }
								if (dest.exists() && dest.isDirectory) {
									openInBrowser(dest)
									finish()
								}
							}
						}
					} catch (e: Exception) {
						AppLog.logThrowable(e)
					}
				}
			}
        }
    }

}
