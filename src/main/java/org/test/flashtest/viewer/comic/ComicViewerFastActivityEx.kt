/*
 * Extension functions give ComicViewerFastActivity its settings dialogs, history access, image
 * pickers and page-control UI. Most dialogs first write the chosen value into an activity field.
 * They then apply it to the views and store it with AppPrefs under one of the activity's pref
 * keys. Brightness and orientation go through applyScreenBrightness and applyOrientation, which
 * read those fields and change the window. The page controls share pageSource, galleryPager, the
 * seek bar container and the thumbnail list, and updatePageControls keeps the seek bar and list in
 * step with the pager's current item. History is read and cleared through ComicHistoryDao on
 * ImageViewerApp.historyDb inside a FallbackTask.
 */
package org.test.flashtest.viewer.comic

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import callback.ResultCallback

import app.dialog.DialogHelper

import filter.NumberRangeInputFilter

import app.history.ComicHistoryDao

import dialog.DialogItem

import ja.burhanrashid52.photoeditor.t_2

import org.dalvero.zipperplus.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.ThemeUtils
import org.test.flashtest.util.Toasts
import org.test.flashtest.viewer.comic.db.ComicHistoryDialog
import org.test.flashtest.viewer.comic.dialog.ComicStartDialog

import app.settings.AppPrefs

import task.FallbackTask

import java.io.File
import java.util.Vector

/**
 * Shows the zoom options as a single-choice list and applies the tapped one at once to the current
 * image view, the page adapter and the stored preference.
 */
fun ComicViewerFastActivity.showZoomModeDialog() {
    val activity = this
    val res = activity.resources

    // List positions and zoomOption values differ: options 1, 2 and 3 sit at positions 0, 1 and 2,
    // and option 0 is last, at 3. For example, zoomOption 0 checks item 3, and any other value
    // falls back to the first item.
    var checkedItem = when (activity.zoomOption) {
        1 -> 0
        2 -> 1
        3 -> 2
        0 -> 3
        else -> 0
    }

    val items = res.getStringArray(R.array.zoom_opt)

    val builder: AlertDialog.Builder = RoundCornerAlertDialogBuilder(activity)
    builder.setTitle(R.string.scale_mode)
        .setSingleChoiceItems(items, checkedItem) { dialog, which ->
            when (which) {
                0 -> {
                    activity.zoomOption = 1
                    activity.currentImageView?.setImageZoomOpt(1)
                    activity.pageAdapter?.setImageZoom(activity.zoomOption)
                }
                1 -> {
                    activity.zoomOption = 2
                    activity.currentImageView?.setImageZoomOpt(2)
                    activity.pageAdapter?.setImageZoom(activity.zoomOption)
                }
                2 -> {
                    activity.zoomOption = 3
                    activity.currentImageView?.setImageZoomOpt(3)
                    activity.pageAdapter?.setImageZoom(activity.zoomOption)
                }
                3 -> {
                    activity.zoomOption = 0
                    activity.currentImageView?.setImageZoomOpt(0)
                    activity.pageAdapter?.setImageZoom(activity.zoomOption)
                }
            }
            // Saved only after the switch has set zoomOption; a position outside 0..3 saves the
            // value unchanged.
            AppPrefs.putIntPref(activity, activity.prefZoomOpt, activity.zoomOption)
            dialog.dismiss()
        }
        .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->

        })
        .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->

        })
    builder.create().show()
}

/**
 * Orientation values -1..2 map to list positions by adding one, so orientation -1 checks item 0
 * and orientation 2 checks item 3.
 */
fun ComicViewerFastActivity.showOrientationDialog() {
    val activity = this
    val checkedItem = activity.orientation + 1
    val values = activity.resources.getStringArray(R.array.imgoritents)

    val builder: AlertDialog.Builder = RoundCornerAlertDialogBuilder(activity)
    builder.setTitle(R.string.pref_imgorient_title)
        .setSingleChoiceItems(values, checkedItem) { dialog, which ->
            when (which) {
                0 -> {
                    activity.orientation = -1
                }
                1 -> {
                    activity.orientation = 0
                }
                2 -> {
                    activity.orientation = 1
                }
                3 -> {
                    activity.orientation = 2
                }
            }
            // applyOrientation reads activity.orientation, so the field must be set before this
            // call; the value is stored afterwards.
            activity.applyOrientation()
            AppPrefs.putIntPref(activity, activity.prefOrientation, activity.orientation)
            dialog.dismiss()
        }
        .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->

        })
        .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->

        })
    builder.create().show()
}

/**
 * Offers two reading directions; each tap stores readNextDirection or readPrevDirection into
 * readDirection and saves it right away.
 */
fun ComicViewerFastActivity.showReadDirectionDialog() {
    val activity = this
    val items = arrayOf(
        activity.getString(R.string.read_from_left_to_right),
        activity.getString(R.string.read_from_right_to_left)
    )

    val builder: AlertDialog.Builder = RoundCornerAlertDialogBuilder(activity)
    builder.setTitle(activity.getString(R.string.read_direction))
    // The current readDirection doubles as the checked position in the two-item list.
    builder.setSingleChoiceItems(
        items,
        activity.readDirection
    ) { dialog, which ->
        when (which) {
            0 -> {
                activity.readDirection = activity.readNextDirection
            }
            1 -> {
                activity.readDirection = activity.readPrevDirection
            }
        }
        AppPrefs.putIntPref(activity, activity.prefReadDirection, activity.readDirection)
    }
    builder.setPositiveButton(activity.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->

    })
    builder.create().show()
}


/**
 * Shows the history dialog only when at least one recent entry exists; the queried Vector is only
 * checked for size and is not passed to the dialog.
 */
fun ComicViewerFastActivity.loadComicHistory() {
    val activity = this
    try {
        // FallbackTask runs queryHistoryList and reports its value or error to the listener below.
        FallbackTask({ queryHistoryList() }, object : FallbackTask.ResultListener {

            override fun onResult(result: Any?) {
                if (result is Vector<*> && result.size != 0) {
                    // Checked right before showing, as the activity may already be gone by the
                    // time the result arrives.
                    if (ActivityUtils.isActivityGone(activity)) {
                        return
                    }
                    openHistoryDialog(activity)
                }
            }

            override fun onError(throwable: Throwable?) {
                AppLog.logThrowable(throwable)
            }
        }).execute()
    } catch (e: Exception) {
        // Failures in setting up or starting the task are only logged.
        AppLog.logThrowable(e)
    }
}

/**
 * Opens a ComicHistoryDao on the app-wide history database and returns its recent entries.
 */
private fun queryHistoryList(): Vector<*> {
    val db = ImageViewerApp.historyDb
    val dao = ComicHistoryDao(db)
    return dao.recentEntries
}

/**
 * Forwards the start dialog's three outcomes to the caller: picking the file source, picking the
 * album source, or a chosen file path.
 */
fun ComicViewerFastActivity.showOpenSourceDialog(
    selectImageSource: ResultCallback<ComicViewerFastActivity.ImageSourceType?>,
    selectFilePath: ResultCallback<String?>
) {
    val activity = this

    ComicStartDialog.show(activity, activity.getString(R.string.open),
        {
            selectImageSource.run(ComicViewerFastActivity.ImageSourceType.File)
        },
        {
            selectImageSource.run(ComicViewerFastActivity.ImageSourceType.Album)
        }) { filepath: String ->
            selectFilePath.run(filepath)
        }
}


/**
 * Loads the saved brightness, kept in hundredths, and writes it to the window. With no saved
 * value, the window's current screenBrightness times 100 is used; e.g. 0.5 gives 50.
 */
fun ComicViewerFastActivity.applyScreenBrightness() {
    val activity = this
    val window = activity.window
    val lp = window.attributes
    activity.brightness = AppPrefs.getIntPrefOr(
        activity, activity.prefBright,
        Math.round(
            lp.screenBrightness * 100
        )
    )
    // Converts hundredths back to the window's fraction: 35 becomes 0.35.
    var screenBrightness: Float = activity.brightness / 100.0f
    // A stored 0 is raised to 0.01, so the window is never given a brightness of exactly zero.
    if (screenBrightness == 0.0f) {
        screenBrightness = 0.01f
    }
    lp.screenBrightness = screenBrightness
    // Reassigning the attributes is what makes the window pick up the changed brightness.
    window.attributes = lp
}

/**
 * Turns activity.orientation into a requested screen orientation. 0 follows the sensor, 1 locks
 * portrait, 2 locks landscape, and -1 follows the system auto-rotate setting; other values change
 * nothing.
 */
fun ComicViewerFastActivity.applyOrientation() {
    val activity = this
    when (activity.orientation) {
        0 -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        2 -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        1 -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        -1 -> {
            try {
                // ACCELEROMETER_ROTATION is 0 when auto-rotate is off, and a missing setting also
                // reads as 0 here.
                val accelerometer_rotation = Settings.System.getInt(
                    activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0
                )
                if (accelerometer_rotation == 0) {
                    val orientation = activity.getResources().getConfiguration().orientation
                    // auto-rotate is off: keep the current orientation
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

                } else {
                    // Auto-rotate is on, so the sensor decides.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            } catch (e: Exception) {
                // A failed settings lookup is logged and leaves the requested orientation
                // unchanged.
                AppLog.logThrowable(e)
            }
        }
    }
}

@Suppress("DEPRECATION")
fun ComicViewerFastActivity.showFileOrAlbumDialog(postRunnable: ResultCallback<ComicViewerFastActivity.ImageSourceType?>) {
    val activity = this
    val items = arrayOf(
        DialogItem(activity.getString(R.string.file_info_file), R.drawable.cp_ic_content_file)
        , DialogItem(activity.getString(R.string.ph_album_album), R.drawable.cp_ic_content_picture)
    )
    val adapter = object : ArrayAdapter<DialogItem?>(
        activity,
        android.R.layout.select_dialog_item,
        android.R.id.text1,
        items
    ) {
        // Reuses the platform row view and adds the item's icon to the left of its text.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            val tv = v.findViewById<View?>(android.R.id.text1) as TextView
            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f) // 텍스트 크기 지정 20sp
            // Converts 5 dp to pixels with rounding: at density 2.0 this is (10 + 0.5).toInt() =
            // 10 px.
            tv.setCompoundDrawablePadding((5 * activity.resources.displayMetrics.density + 0.5f).toInt()) // 아이콘과 텍스트사이 여백
            return v
        }
    }

    val dlg: AlertDialog.Builder = RoundCornerAlertDialogBuilder(activity)
    dlg.setAdapter(adapter) { dialog, which ->
        if (activity.isFinishing) {
            return@setAdapter
        }
        when (which) {
            0 -> {
                // open file
                postRunnable.run(ComicViewerFastActivity.ImageSourceType.File)
            }
            1 -> {
                // open album
                postRunnable.run(ComicViewerFastActivity.ImageSourceType.Album)
            }
        }
    }
        .create().show()
}

/**
 * Stops automatic paging before showing the dialog. On confirm it saves the checkbox state and
 * seconds, then restarts paging only if it is enabled.
 */
fun ComicViewerFastActivity.showAutoMoveDialog() {
    val activity = this
    activity.stopAutoMove()
    // The positive button reads start when auto move is on and stop when it is off; the checkbox
    // listener keeps this label in step with later clicks.
    val positiveText =
        if (activity.autoMoveEnabled) activity.getString(R.string.start) else activity.getString(R.string.stop)
    activity.showAutoMoveInputDialog(
        activity,
        activity.getString(R.string.auto_move_page),
        positiveText, activity.getString(R.string.cancel), activity.autoMoveEnabled, activity.autoMoveSeconds,
        1, 50, object : ResultCallback<Array<Int?>?>() { override fun run(result: Array<Int?>?) {
        // null means the dialog was cancelled; a confirm gives two entries, the enabled flag and
        // the seconds.
        if (result == null || result.size != 2) return
        activity.autoMoveEnabled = result[0] == 1
        // The dialog always fills result[1], with 0 when the text did not parse.
        activity.autoMoveSeconds = result[1]!!

        AppPrefs.putBooleanPref(activity, activity.prefAutoMoveUse, activity.autoMoveEnabled)
        AppPrefs.putIntPref(activity, activity.prefAutoMoveSeconds, activity.autoMoveSeconds)

        if (activity.autoMoveEnabled) {
            activity.startAutoMove()
        } else {
            activity.stopAutoMove()
        }
    } })
}

/**
 * Builds the auto-move dialog from a checkbox and a seconds field. It reports [1 or 0, seconds] on
 * the positive button, or null on the negative button or cancel.
 */
fun ComicViewerFastActivity.showAutoMoveInputDialog(
    context: Context, title: String?, positiveText: String?,
    negativeText: String?,
    checked: Boolean, seconds: Int, minSeconds: Int, maxSeconds: Int,
    callback: ResultCallback<Array<Int?>?>
) {
    val activity = this
    // create the custom view to be embedded in the alert dialog
    val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.comicviewer_auto_pagemove, null, false) as ViewGroup

    val autoMoveChk = view.findViewById<View?>(R.id.autoMoveChk) as CheckBox
    autoMoveChk.isChecked = checked

    val inputSecondsEd = view.findViewById<View?>(R.id.inputSecondsEd) as EditText
    inputSecondsEd.filters = arrayOf<InputFilter>(
        NumberRangeInputFilter(
            minSeconds.toString(), maxSeconds.toString()
        )
    )
    inputSecondsEd.setText(seconds.toString())
    // The seconds field is editable only while the checkbox is checked.
    if (autoMoveChk.isChecked) {
        inputSecondsEd.isEnabled = true
    } else {
        inputSecondsEd.isEnabled = false
    }

    autoMoveChk.setOnClickListener(View.OnClickListener { v ->
        if (v === autoMoveChk) {
            // The listener finds the dialog through the checkbox tag, which is set right after
            // show(); clicks can only come once the dialog is shown.
            val dlg = autoMoveChk.getTag() as AlertDialog
            if (autoMoveChk.isChecked()) {
                inputSecondsEd.isEnabled = true
                val btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                btn?.text = activity.getString(R.string.start)
            } else {
                inputSecondsEd.isEnabled = false
                val btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                btn?.text = activity.getString(R.string.stop)
            }
        }
    })

    val dlg: AlertDialog.Builder = RoundCornerAlertDialogBuilder(context)
    dlg.setTitle(title)
    dlg.setView(view)
    val listener =
        DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Every entry starts at 0, so a parse failure still yields a full two-entry array.
                val result = arrayOfNulls<Int>(2)
                for (i in result.indices) result[i] = 0
                result[0] = if (autoMoveChk.isChecked) 1 else 0
                result[1] = 0
                try {
                    // Empty or non-numeric text throws here, and result[1] then stays 0.
                    result[1] = inputSecondsEd.getText().toString().toInt()
                } catch (e: Exception) {
                    AppLog.logThrowable(e)
                }
                callback.run(result)
            } else {
                // cancelled
                callback.run(null)
            }
        }
    dlg.setPositiveButton(positiveText, listener)
    dlg.setNegativeButton(negativeText, listener)
    // Back presses and other cancels also report null, like the negative button.
    dlg.setOnCancelListener(DialogInterface.OnCancelListener { dialog ->
        // cancelled
        callback.run(null)
    })
    val defaultIcon = DialogHelper.getInfoIcon(0)
    // The icon variant passed to getInfoIcon depends on whether the theme is light.
    dlg.setIcon(if (ThemeUtils.isLightTheme(context)) DialogHelper.getInfoIcon(2) else defaultIcon)

    val dialog = dlg.create()
    dialog.show()
    // Lets the checkbox listener reach this dialog and relabel its positive button.
    autoMoveChk.setTag(dialog)
}

/**
 * Shows the history list and opens the picked path: a folder is browsed itself, and a file is
 * opened from its parent folder.
 */
private fun openHistoryDialog(activity: ComicViewerFastActivity) {
    ComicHistoryDialog.show(activity,
        activity.getString(R.string.history_list),
        object : ResultCallback<String?>() {
            override fun run(pathname: String?) {
                // Null or empty means nothing was picked.
                if (pathname == null || pathname.length == 0) return
                activity.progressLayout.visibility = View.GONE

                try {
                    val file = File(pathname)
                    // rootFile and openFile are set before the existence check, so they hold the
                    // path even when the missing-file toast is shown.
                    activity.rootFile = file
                    activity.openFile = file

                    // open
                    if (file.exists()) {
                        if (file.isDirectory) {
                            activity.browseDir = file.absolutePath
                        } else {
                            activity.browseDir = file.getParentFile().absolutePath
                        }
                        // Runs only after browseDir has been set on either branch.
                        activity.startReadTask()
                    } else {
                        activity.showToast(activity.getString(R.string.msg_file_not_exist))
                    }
                } catch (e: Exception) {
                    AppLog.logThrowable(e)
                }
            }
        })
}

/**
 * Asks for confirmation, then clears all comic history through ComicHistoryDao inside a
 * FallbackTask.
 */
fun ComicViewerFastActivity.showClearHistoryDialog() {
    val activity = this
    val dialog: AlertDialog.Builder = RoundCornerAlertDialogBuilder(activity)
        .setTitle(activity.getString(R.string.del_history_list))
        .setMessage(activity.getString(R.string.msg_clear_history))
        .setPositiveButton(
            activity.getString(R.string.ok_btn)
        ) { dialog, which -> // ok
            dialog.dismiss()
            try {

                // The work block yields null, and its outcome goes to NotImplementedCallback.
                FallbackTask({
                    val db = ImageViewerApp.historyDb
                    val dao = ComicHistoryDao(db)
                    dao.clearAll()
                    null
                }, NotImplementedCallback()).execute()
            } catch (e: Exception) {
                AppLog.logThrowable(e)
            }
        }
        .setNegativeButton(
            activity.getString(R.string.cancel_btn)
        ) { dialog, which -> // cancel
            dialog.dismiss()
        }
    val defaultIcon = DialogHelper.getAlertIcon(0)
    dialog.setIcon(if (ThemeUtils.isLightTheme(activity)) DialogHelper.getAlertIcon(2) else defaultIcon)
    dialog.create().show()
}

/**
 * Opens a chooser for apps that return an image through ACTION_GET_CONTENT, using request code
 * 200; if no app is found, a toast is shown.
 */
fun ComicViewerFastActivity.chooseImageWithGetContent() {
    val activity = this
    val intent = Intent()
    intent.setType("image/*")
    intent.setAction(Intent.ACTION_GET_CONTENT)
    try {
        activity.startActivityForResult(
            Intent.createChooser(
                intent,
                activity.getString(R.string.select_picture)
            ), 200
        )
    } catch (e: ActivityNotFoundException) {
        Toasts.showResToast(activity, R.string.msg_no_found_launcher)
        AppLog.logThrowable(e)
    }
}

fun ComicViewerFastActivity.pickImageFromGallery() {
    val activity = this
    var intent: Intent
    try {
        // option 1
        intent = Intent(Intent.ACTION_PICK)
        intent.setType("vnd.android.cursor.dir/image")
        activity.startActivityForResult(intent, 201)
    } catch (e: ActivityNotFoundException) {
        AppLog.logThrowable(e)
        try {
            // option 2
            intent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            activity.startActivityForResult(intent, 201)
        } catch (e1: ActivityNotFoundException) {
            AppLog.logThrowable(e1)
            try {
                // option 3
                intent = Intent(Intent.ACTION_PICK)
                intent.setType("image/*")
                activity.startActivityForResult(intent, 201)
            } catch (e2: ActivityNotFoundException) {
                AppLog.logThrowable(e2)
                // show a message
                if (e2.message != null) {
                    Toasts.showResToast(activity, R.string.msg_no_found_launcher)
                }
            }
        }
    }
}


/**
 * Asks for a 1-based page number and moves the pager there; it does nothing without a page source
 * or with zero pages.
 */
fun ComicViewerFastActivity.showPageMoveInput() {
    val activity = this
    val pageSource = activity.pageSource ?: return
    if (pageSource.count == 0) return

    val pageMax: Int = pageSource.count
    // The hint shows the allowed range, e.g. 1 to 12 for a 12-page source.
    val exp = String.format(activity.getString(R.string.msg_input_a_page), 1, pageSource.count)
    activity.showPageMoveDialog(
        activity, activity.getString(R.string.move_page), exp,
        activity.getString(R.string.ok), activity.getString(R.string.cancel), 1, pageMax,
        object : ResultCallback<Int?>() {
            override fun run(page: Int?) {
                // -1 comes back when the text did not parse and null on cancel; both are ignored.
                if (page == null || page < 0) return
                // pageSource is read again because the dialog may outlive the one captured above.
                val pageSource = activity.pageSource
                if (pageSource == null || activity.galleryPager == null) return
                // Pages are 1-based in the dialog but 0-based in the source and pager: entering 5
                // selects item 4.
                activity.currentPath = pageSource.getEntryName(page - 1)
                activity.galleryPager!!.currentItem = page - 1
            }
        })
}

/**
 * Shows a number field limited to minRange..maxRange by the input filter. It reports the parsed
 * number, -1 if the text does not parse, or null on the negative button or cancel.
 */
fun ComicViewerFastActivity.showPageMoveDialog(
    context: Context,
    title: String?,
    expression: String?,
    positiveText: String?,
    negativeText: String?,
    minRange: Int,
    maxRange: Int,  // included
    callback: ResultCallback<Int?>
) {
    // create the custom view to be embedded in the alert dialog
    val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.comicviewer_pagemove, null, false) as ViewGroup

    val inputNumExpTv = view.findViewById<View?>(R.id.inputNumExpTv) as TextView
    inputNumExpTv.text = expression

    val inputNumEd = view.findViewById<View?>(R.id.inputNumEd) as EditText
    inputNumEd.filters = arrayOf<InputFilter>(
        NumberRangeInputFilter(
            minRange.toString(), maxRange.toString()
        )
    )

    val dlg: AlertDialog.Builder = RoundCornerAlertDialogBuilder(context)
    dlg.setTitle(title)
    dlg.setView(view)
    val listener =
        DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                var page = -1
                try {
                    val n = inputNumEd.getText().toString()
                    page = n.toInt()
                } catch (e: Exception) {
                    AppLog.logThrowable(e)
                }
                callback.run(page)
            } else {
                // cancelled
                callback.run(null)
            }
        }
    dlg.setPositiveButton(positiveText, listener)
    dlg.setNegativeButton(negativeText, listener)
    dlg.setOnCancelListener(DialogInterface.OnCancelListener { dialog ->
        // cancelled
        callback.run(null)
    })
    val defaultIcon = DialogHelper.getInfoIcon(0)
    dlg.setIcon(if (ThemeUtils.isLightTheme(context)) DialogHelper.getInfoIcon(2) else defaultIcon)
    dlg.create().show()
}

/**
 * Moves the seek bar and thumbnail list to the given page, touching only those that are visible.
 */
fun ComicViewerFastActivity.updatePageProgress(page: Int) {
    val activity = this
    val pageSource = activity.pageSource
    // update seekbar and thumbnail list
    if (pageSource != null && pageSource.count > 0) {
        try {
            if (activity.seekBarContainer!!.visibility == View.VISIBLE) {
                // max is count - 1 because progress is a 0-based page index: 10 pages give a max
                // of 9.
                activity.pageSeekBar!!.max = pageSource.count - 1
                activity.pageSeekBar!!.setProgress(page)
            }
            if (activity.thumbnailList!!.visibility == View.VISIBLE) {
                activity.thumbnailList!!.scrollToPosition(page)
            }
        } catch (e: Exception) {
            AppLog.logThrowable(e)
        }
    }
}

/**
 * Works like updatePageProgress, but refreshes the thumbnail adapter first and takes the page from
 * the pager's current item.
 */
fun ComicViewerFastActivity.updatePageControls() {
    val activity = this
    val pageSource = activity.pageSource
    // update seekbar and thumbnail list
    if (pageSource != null && pageSource.count > 0) {
        try {
            activity.thumbnailAdapter!!.refresh()
            val page: Int = activity.galleryPager!!.currentItem
            if (activity.seekBarContainer!!.visibility == View.VISIBLE) {
                activity.pageSeekBar!!.max = pageSource.count - 1
                activity.pageSeekBar!!.setProgress(page)
            }
            if (activity.thumbnailList!!.visibility == View.VISIBLE) {
                activity.thumbnailList!!.scrollToPosition(page)
            }
        } catch (e: Exception) {
            AppLog.logThrowable(e)
        }
    }
}

/**
 * The seek bar's visibility decides the toggle; hiding it also hides the thumbnail list.
 */
fun ComicViewerFastActivity.togglePageControls() {
    val activity = this
    if (activity.seekBarContainer!!.visibility == View.VISIBLE) {
        activity.hidePageSeekBar()
    } else {
        activity.showPageSeekBar()
    }
}


/**
 * Shows the thumbnail list only when there are pages, then syncs it to the current page.
 */
fun ComicViewerFastActivity.showThumbnailList() {
    val activity = this
    try {
        val pageSource = activity.pageSource
        if (pageSource != null && pageSource.count > 0) {
            activity.thumbnailList!!.visibility = View.VISIBLE
            activity.thumbnailDivider!!.visibility = View.VISIBLE
            activity.updatePageControls()
        }
    } catch (e: Exception) {
        AppLog.logThrowable(e)
    }
}

fun ComicViewerFastActivity.hideThumbnailList() {
    val activity = this
    try {
        activity.thumbnailList!!.visibility = View.GONE
        activity.thumbnailDivider!!.visibility = View.GONE
    } catch (e: Exception) {
        AppLog.logThrowable(e)
    }
}

/**
 * Shows the seek bar only when there are pages and syncs it; the thumbnail list keeps its current
 * visibility.
 */
fun ComicViewerFastActivity.showPageSeekBar() {
    val activity = this
    try {
        val pageSource = activity.pageSource
        if (pageSource != null && pageSource.count > 0) {
            activity.seekBarContainer!!.visibility = View.VISIBLE
            activity.updatePageControls()
        }
    } catch (e: Exception) {
        AppLog.logThrowable(e)
    }
}

fun ComicViewerFastActivity.hidePageSeekBar() {
    val activity = this
    try {
        activity.seekBarContainer!!.visibility = View.GONE
    } catch (e: Exception) {
        AppLog.logThrowable(e)
    }
    // Runs outside the try, so the list is hidden even if hiding the seek bar failed.
    activity.hideThumbnailList()
}

/**
 * Needs a current image view. Its drawing cache is built before the view is handed to t_2.a, whose
 * value goes to the dialog.
 */
fun ComicViewerFastActivity.showBrightnessDialog() {
    val activity = this
    val imageView = activity.currentImageView ?: return
    imageView.buildDrawingCache()
    BrightDialog.show(activity,
        "Screen Bright",
        t_2.a(imageView),
        activity.brightness,
        object : ResultCallback<Int?>() {
            override fun run(newBrightness: Int?) {
                if (newBrightness == null) return
                activity.brightness = newBrightness
                // Saved before applyScreenBrightness because that method reloads brightness from
                // the stored preference.
                AppPrefs.putIntPref(activity, activity.prefBright, activity.brightness)
                activity.applyScreenBrightness()
            }
        })
}
