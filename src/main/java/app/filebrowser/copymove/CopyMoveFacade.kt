/*
 * Static entry point that forwards a copy or move request unchanged to
 * CopyMoveHelper.copySelectedFiles.
 */
package app.filebrowser.copymove

import android.app.Activity
import app.bitmapcache.ImageInfo
import java.util.Vector

object CopyMoveFacade {
    @JvmStatic
    fun copySelectedFiles(activity: Activity, selectedItem: ImageInfo?, selectedItems: Vector<*>?, isCopy: Boolean) {
        CopyMoveHelper.copySelectedFiles(activity, selectedItem, selectedItems, isCopy)
    }
}
