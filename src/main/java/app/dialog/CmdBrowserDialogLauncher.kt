/*
 * Exposes the CmdBrowserDialog bindPathListener extension as a static method that Java can call.
 */
package app.dialog

import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.bindPathListener

object CmdBrowserDialogLauncher {
    @JvmStatic
    fun bindPathListener(dialog: CmdBrowserDialog) {
        dialog.bindPathListener()
    }
}
