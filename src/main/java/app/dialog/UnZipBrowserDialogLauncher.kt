/*
 * Exposes the UnZipBrowserDialog bindPathListener extension as a static method that Java can call.
 */
package app.dialog

import org.test.flashtest.browser.dialog.UnZipBrowserDialog
import org.test.flashtest.browser.dialog.bindPathListener

object UnZipBrowserDialogLauncher {
    @JvmStatic
    fun bindPathListener(dialog: UnZipBrowserDialog) {
        dialog.bindPathListener()
    }
}
