/*
 * Collects the paths of the files to copy or move and launches FileCopyMoveActivity for them.
 * copySelectedFiles gathers the checked entries plus the tapped item. It then passes the list
 * through CopyMoveStarter back into startCopyMove, which stores the paths in a cache file and
 * starts the activity with the copy-or-move flag.
 */
package app.filebrowser.copymove

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import app.bitmapcache.ImageInfo
import java.io.IOException
import java.util.Vector
import org.dalvero.zipperplus.R
import org.test.flashtest.browser.copy.FileCopyMoveActivity
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.CacheUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.Toasts

object CopyMoveHelper {

    @JvmStatic
    fun copySelectedFiles(activity: Activity, selectedItem: ImageInfo?, selectedItems: Vector<*>?, isCopy: Boolean) {
        val selectedFilePathList = ArrayList<String>()
        if (selectedItems != null) {
            for (i in 0 until selectedItems.size) {
                // Every element must be an ImageInfo, or the cast throws.
                val ii = selectedItems[i] as ImageInfo
                // Only checked entries contribute their path.
                if (ii.checked) {
                    selectedFilePathList.add(ii.path)
                }
            }
        }
        // The tapped item joins the list only if its path is not already among the checked ones,
        // so it is never listed twice.
        if (selectedItem != null && !selectedFilePathList.contains(selectedItem.path)) {
            selectedFilePathList.add(selectedItem.path)
        }
        if (selectedFilePathList.size == 0) {
            Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
            return
        }
        CopyMoveStarter.startCopyMove(activity, selectedFilePathList, isCopy)
    }

    @JvmStatic
    fun startCopyMove(activity: Activity, selectedFilePathList: ArrayList<String>, isCopy: Boolean) {
        if (selectedFilePathList.size > 0) {
            val items = selectedFilePathList.toTypedArray()
            val i = Intent(activity, FileCopyMoveActivity::class.java)
            try {
                // The path list is passed through the cache under "filecopymove_cache" rather than
                // the intent. If writing fails, the error message is toasted when non-empty and
                // the activity is not started.
                CacheUtil.writeStringArray(activity, "filecopymove_cache", items)
            } catch (e: IOException) {
                AppLog.logThrowable(e)
                val msg = e.message
                if (StringUtils.isNotEmpty(msg)) {
                    Toasts.showToastDuration(activity, msg, Toast.LENGTH_SHORT)
                }
                return
            }
            i.putExtra("extra_is_copy", isCopy)
            activity.startActivity(i)
        }
    }
}
