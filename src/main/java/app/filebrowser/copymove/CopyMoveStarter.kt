/*
 * Forwards a prepared path list unchanged to CopyMoveHelper.startCopyMove.
 */
package app.filebrowser.copymove

import android.app.Activity

object CopyMoveStarter {
    @JvmStatic
    fun startCopyMove(activity: Activity, selectedFilePathList: ArrayList<String>, isCopy: Boolean) {
        CopyMoveHelper.startCopyMove(activity, selectedFilePathList, isCopy)
    }
}
