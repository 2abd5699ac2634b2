/*
 * Shows a dialog-styled prompt that asks for a password for an unzip job the background service
 * reports as waiting. On create or on a new intent, reload checks that the service is running,
 * then after a short delay binds to it or reuses the binding. loadPendingWork then reads the first
 * entry of the service's error list to fill in the message and workId, and closes the prompt when
 * nothing is waiting. OK passes the typed password to the service through updateNotice, Cancel
 * removes the task, and both close the activity. bound and unZipService are shared state guarded
 * by synchronizing on the activity, and onDestroy unbinds and unregisters the callback.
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
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.bitmapcache.ViewerSettings
import app.settings.AppPrefs
import org.dalvero.zipperplus.R
import org.test.flashtest.customview.MyActivity
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.FileIntentUtils
import org.test.flashtest.util.KeyboardUtils
import org.test.flashtest.util.ViewUtil

/**
 * Listens to its own two buttons and the checkbox, and onClick tells them apart by identity
 * comparison.
 */
class InputPasswordActivity : MyActivity(), View.OnClickListener {

    companion object {
    }

    private val tag = InputPasswordActivity::class.java.simpleName

    private lateinit var containerView: ViewGroup
    private lateinit var popupTitle: TextView
    private lateinit var popupMessage: TextView
    private lateinit var popupEdit: EditText
    private lateinit var popupLeftButton: TextView
    private lateinit var popupRightButton: TextView
    private lateinit var showPasswordCheckBox: CheckBox
    private lateinit var loadingBar: View

    private lateinit var titleText: String
    private lateinit var okText: String
    private lateinit var cancelText: String

    /**
     * Starts at -1 and reload resets it to -1. It changes only when loadPendingWork finds a work
     * that is neither finished nor running, and that value is what updateNotice and removeTask
     * receive.
     */
    private var workId = -1
    private var message = ""
    private var password = ""

    /**
     * Cleared by reload and at the start of loadPendingWork, then set to the first error-list
     * entry whether or not the prompt stays open.
     */
    private var pendingWork: UnZipWork? = null
    private var bound = false
    private var unZipService: IUnZipService? = null
    /**
     * Makes the keyboard appear only on the first onResume, not each time the activity comes back
     * to the foreground.
     */
    private var firstResume = true

    /**
     * Registered with the service on connect and unregistered on disconnect or destroy. Every
     * method body is empty, so service events do not change the prompt.
     */
    private val callback = object : IUnZipCallback.Stub() {
        override fun onProgress(workId: Int, currentSize: Long, totalSize: Long, currentCount: Long, totalCount: Long, errorCode: Int) {
        }

        override fun onFileStart(name: String, workId: Int) {
        }

        override fun onFileError(name: String, workId: Int) {
        }

        override fun onComplete(workId: Int, errorCode: Int, errorMsg: String) {
        }

        override fun onStateChanged(state: Int) {
        }

        override fun onSetProgress(progress: Int, pageCount: Int) {
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            unZipService = IUnZipService.Stub.asInterface(service)
            try {
                // Unregistering first keeps a repeated connection from registering the same
                // callback twice.
                unZipService?.unregisterCallback(callback)
                unZipService?.registerCallback(callback)
            } catch (e: RemoteException) {
                AppLog.logErrorWithThrowable(tag, "RemoteException", e)
            }
            // The pending work is read as soon as the binder arrives, so the prompt fills in or
            // closes without waiting for another reload.
            loadPendingWork()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            try {
                unZipService?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                AppLog.logErrorWithThrowable(tag, "RemoteException", e)
            }

            // After this, isServiceBound is false even though bound may still be true, so button
            // clicks skip service calls but still finish.
            unZipService = null
        }
    }

    /**
     * Unbinds only when a binding was made, then unregisters and drops the service reference.
     * Failures are only logged, so onDestroy does not throw from here.
     */
    private fun disconnect(conn: ServiceConnection) {
        synchronized(this@InputPasswordActivity) {
            if (bound) {
                unbindService(conn)
                bound = false
            }

            try {
                unZipService?.unregisterCallback(callback)
            } catch (e: Exception) {
                AppLog.logExceptionWithTag(tag, e)
            }

            unZipService = null
        }
    }

    private fun bindUnZipService() {
        synchronized(this@InputPasswordActivity) {
            if (!bound) {
                // setPackage limits the implicit action intent to this app's own package.
                val intent = Intent("org.test.flashtest.serviceback.UnZipService1")
                intent.setPackage(packageName)
                // startService runs before binding because flags 0 leave out BIND_AUTO_CREATE, so
                // bindService alone would not create the service.
                if (startService(intent) == null) {
                    AppLog.logError(tag, "startService failed")
                }
                bound = bindService(intent, serviceConnection, 0)
            } else {
                // Already bound: only the pending work is read again.
                loadPendingWork()
            }
        }
        // If bindService returned false, the prompt cannot reach the service, so it closes.
        if (!bound) {
            finish()
        }
    }

    private fun initViews() {
        containerView = findViewById(R.id.containerView)
        popupTitle = findViewById(R.id.popup_title)
        popupMessage = findViewById(R.id.popup_message)
        popupEdit = findViewById(R.id.popup_edit)
        popupLeftButton = findViewById(R.id.popup_leftBtn)
        popupRightButton = findViewById(R.id.popup_rightBtn)
        showPasswordCheckBox = findViewById(R.id.showPasswordChkbx)
        loadingBar = findViewById(R.id.loadingBar)

        // A failure to get the background is rethrown, so onCreate fails instead of showing the
        // dialog without it.
        try {
            val background = ViewUtil.getDialogBackground(this)
            containerView.setBackground(background)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        // initialize values
        titleText = getString(R.string.title_inputpassword)
        okText = getString(R.string.ok)
        cancelText = getString(R.string.cancel)

        popupTitle.text = titleText
        // On first creation message is still empty here, because reload runs after initViews;
        // loadPendingWork fills it in later.
        popupMessage.text = message

        popupLeftButton.text = okText
        popupRightButton.text = cancelText

        popupEdit.setText("")
        val settings = ViewerSettings.getInstance()
        // Initial masking follows the saved showPassword setting. The checkbox changes only the
        // field until OK saves the choice.
        if (settings.showPassword) {
            showPasswordCheckBox.isChecked = true
            popupEdit.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            showPasswordCheckBox.isChecked = false
            popupEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        popupLeftButton.setOnClickListener(this)
        popupRightButton.setOnClickListener(this)
        showPasswordCheckBox.setOnClickListener(this)

        popupEdit.imeOptions = EditorInfo.IME_ACTION_DONE
        // The keyboard's Done key acts like OK. Returning false leaves the editor's default
        // handling in place.
        popupEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    popupLeftButton.performClick()
                } catch (ex: Exception) {
                    AppLog.logThrowable(ex)
                }
            }
            false
        }
    }

    /**
     * Resets the prompt's state and closes it at once if the service is not running.
     */
    private fun reload() {
        workId = -1
        message = ""
        pendingWork = null

        val isServiceRunning = isServiceRunning()
        if (!isServiceRunning) {
            finish()
            return
        }

        loadingBar.visibility = View.VISIBLE
        // Binding waits 300 ms. The isFinishing check skips the work if the activity closed during
        // the delay.
        popupEdit.postDelayed({
            if (isFinishing) {
                return@postDelayed
            }

            // attach service
            if (!isServiceBound()) {
                bindUnZipService()
            } else {
                try {
                    loadPendingWork()
                } catch (e: Exception) {
                    AppLog.logThrowable(e)
                }
            }

            // Hidden once binding has been requested, not when the connection arrives, since
            // onServiceConnected is called later.
            loadingBar.visibility = View.INVISIBLE
        }, 300)

    }

    private fun isServiceBound(): Boolean {
        // Both checks are needed: bound becomes true right after bindService, but unZipService is
        // set only in onServiceConnected.
        return bound && unZipService != null
    }

    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for all running services the system reports, matched by the class
        // name of UnZipService1.
        for (info in manager.getRunningServices(Int.MAX_VALUE)) {
            if (UnZipService1::class.java.name == info.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Only the first entry of listErrors() is considered. The prompt stays open only if that work
     * is neither finished nor running, which is what setting keepOpen to true means. A missing,
     * empty or non-ArrayList result closes the activity. If unZipService is null nothing changes
     * and the activity stays open.
     */
    private fun loadPendingWork() {
        var keepOpen = false
        pendingWork = null
        if (unZipService != null) {
            try {
                synchronized(this@InputPasswordActivity) {
                    // Example: if the first work is running, workId and message keep the values
                    // reload gave them (-1 and empty), keepOpen stays false, and the activity
                    // finishes.
                    val errorWorkList = unZipService?.listErrors() as? ArrayList<*>
                    var work: UnZipWork? = null
                    if (errorWorkList != null) {
                        work = errorWorkList.getOrNull(0) as UnZipWork?
                    }
                    if (work != null) {
                        if (!work.finished && !work.running) {
                            // The work's workId field is used as the id passed back to the service.
                            workId = work.workId
                            message = work.sourcePath
                            popupMessage.text = message
                            keepOpen = true
                        }
                    }
                    pendingWork = work
                }
            } catch (ex: Exception) {
                AppLog.logThrowable(ex)
            }

            if (!keepOpen) {
                finish()
            }
        }
    }

    private fun showKeyboard(text: EditText, show: Boolean, delay: Boolean) {
        if (delay) {
            // The 100 ms delay gives the field time to be laid out before the keyboard is
            // requested; it is skipped if the activity is already closing.
            text.postDelayed({
                if (isFinishing) {
                    return@postDelayed
                }
                KeyboardUtils.showKeyboard(this@InputPasswordActivity, text, show)
            }, 100)
        } else {
            KeyboardUtils.showKeyboard(this@InputPasswordActivity, text, show)
        }
    }

    override fun onClick(v: View) {
        if (popupLeftButton === v) {
            password = popupEdit.text.toString()
            if (isServiceBound()) {
                try {
                    // Sends the typed text, which may be empty, for the workId chosen by
                    // loadPendingWork.
                    unZipService?.updateNotice(workId, password)
                    // The show-password choice is saved only on OK and only when it changed. Both
                    // the in-memory ViewerSettings and the preference under pref_show_password_key
                    // are updated.
                    if (showPasswordCheckBox.isChecked != ViewerSettings.getInstance().showPassword) {
                        ViewerSettings.getInstance().showPassword = showPasswordCheckBox.isChecked
                        AppPrefs.putBooleanPref(this@InputPasswordActivity, "pref_show_password_key", ViewerSettings.getInstance().showPassword)
                    }
                } catch (ex: Exception) {
                    AppLog.logThrowable(ex)
                }

            }
            // Closes whether or not the service call happened or succeeded.
            finish()
        } else if (popupRightButton === v) {
            password = ""
            if (isServiceBound()) {
                try {
                    // Cancel asks the service to drop the waiting work instead of retrying it.
                    unZipService?.removeTask(workId)
                } catch (ex: Exception) {
                    AppLog.logThrowable(ex)
                }

            }
            finish()
        } else if (showPasswordCheckBox === v) {
            if (showPasswordCheckBox.isChecked) {
                popupEdit.inputType = InputType.TYPE_CLASS_TEXT
                // Changing inputType can move the cursor, so it is put back at the end of the text
                // in both branches.
                popupEdit.setSelection(popupEdit.text.length)
            } else {
                popupEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                popupEdit.setSelection(popupEdit.text.length)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Language resources are applied again after a configuration change, since the activity is
        // not recreated here.
        FileIntentUtils.applyLanguage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // must call before super.onCreate()
        val brightness = ViewerSettings.getInstance().appTheme
        // appTheme values 0 and 1 pick the dark dialog theme; any other value picks the light one.
        if (brightness == 0 || brightness == 1)
            setTheme(R.style.Theme_DialogCommonSkin_Dark)
        else
            setTheme(R.style.Theme_DialogCommonSkin)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.skin_alertdialog_input)
        // Touches outside the dialog do not dismiss it, so the user has to choose OK or Cancel.
        setFinishOnTouchOutside(false)

        initViews()
        // initViews must run first because reload uses loadingBar and popupEdit.
        reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding here ends the connection and unregisters the callback when the activity goes
        // away.
        disconnect(serviceConnection)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent reuses the existing views and reads the service's pending work again.
        reload()
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            showKeyboard(popupEdit, true, true)
        }
    }
}
