/*
 * Shows a dialog where the user picks between a popup menu and a bottom menu for file selection.
 * Tapping the popup layout records true, tapping the bottom layout records false, and cancelling
 * the dialog also records true. applyChoice stores that flag under "fb_show_longpress_popup" and
 * then passes it to the callback. The dialog field holds the shown dialog so that the layout click
 * handlers can dismiss it, and the dismiss listener clears it afterwards.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.callback.ResultCallback
import app.settings.AppPrefs
import org.dalvero.zipperplus.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder
import org.test.flashtest.util.ThemeUtils

class FileSelectModeDialog {
    /**
     * Set only after show() and reset to null on dismiss, so the click handlers' dismiss calls are
     * skipped when no dialog is showing.
     */
    private var dialog: AlertDialog? = null

    private fun onPopupMenuChosen(postRunnable: ResultCallback, view: View) {
        applyChoice(true, postRunnable)
        dialog?.dismiss()
    }

    private fun onBottomMenuChosen(postRunnable: ResultCallback, view: View) {
        applyChoice(false, postRunnable)
        dialog?.dismiss()
    }

    /**
     * Does nothing itself, so the Cancel button stores no preference and calls no callback here.
     */
    private fun onNegativeClicked(dialogInterface: DialogInterface, which: Int) {
    }

    /**
     * A cancel, such as a back press, counts as choosing the popup menu, so both the preference
     * and the callback get true.
     */
    private fun onCancelled(postRunnable: ResultCallback, dialogInterface: DialogInterface) {
        applyChoice(true, postRunnable)
    }

    private fun onDismissed(dialogInterface: DialogInterface) {
        dialog = null
    }

    /**
     * Public, so callers can apply a choice without showing the dialog. The preference is written
     * before the callback runs.
     */
    fun applyChoice(showLongpress: Boolean, postRunnable: ResultCallback) {
        AppPrefs.putBooleanPref(ImageViewerApp.instance, "fb_show_longpress_popup", showLongpress)
        postRunnable.accept(showLongpress)
    }

    fun show(context: Context, title: String?, postRunnable: ResultCallback) {
        val layoutInflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflator.inflate(R.layout.select_fileselect_mode_dialog, null)
        val popupMenuLayout = dialogView.findViewById<ViewGroup>(R.id.popupMenuLayout)
        val bottomMenuLayout = dialogView.findViewById<ViewGroup>(R.id.bottomMenuLayout)
        val dividerView = dialogView.findViewById<View>(R.id.dividerView)
        
        // The divider between the two choices is hidden below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dividerView.visibility = View.GONE
        }

        popupMenuLayout.setOnClickListener { view -> onPopupMenuChosen(postRunnable, view) }
        bottomMenuLayout.setOnClickListener { view -> onBottomMenuChosen(postRunnable, view) }

            val builder = RoundCornerAlertDialogBuilder(context)
                .setTitle(title)
                .setView(dialogView)
                .setNegativeButton(context.getString(R.string.cancel_btn)) { dialogInterface, which ->
                    onNegativeClicked(dialogInterface, which)
                }

        // Light themes get getInfoIcon(2), and all others get getInfoIcon(0).
        val infoIconId = DialogHelper.getInfoIcon(0)
        builder.setIcon(if (ThemeUtils.isLightTheme(context)) DialogHelper.getInfoIcon(2) else infoIconId)

        val alertDialog = builder.create()
        // Touches outside the dialog do not cancel it, so they cannot trigger onCancelled and its
        // stored true.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setOnCancelListener { dialogInterface -> onCancelled(postRunnable, dialogInterface) }
        alertDialog.setOnDismissListener { dialogInterface -> onDismissed(dialogInterface) }
        alertDialog.show()
        // Assigned after show(). The layout click handlers only run on later taps, and by then
        // they find the dialog set.
        dialog = alertDialog
    }
}
