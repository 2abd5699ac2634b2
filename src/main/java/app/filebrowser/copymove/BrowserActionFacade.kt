/*
 * Exposes the browser's action-mode, selection, popup-menu and title operations as static calls
 * that forward unchanged to BrowserActionHelper, so Java callers need no instance.
 */
package app.filebrowser.copymove

import org.test.flashtest.browser.FileBrowserActivity

object BrowserActionFacade {
    @JvmStatic
    fun startActionMode(activity: FileBrowserActivity) {
        BrowserActionHelper.startActionMode(activity)
    }

    @JvmStatic
    fun clearSelection(activity: FileBrowserActivity) {
        BrowserActionHelper.clearSelection(activity)
    }

    /**
     * The helper's Boolean result, true only when a mode was ended, is dropped here.
     */
    @JvmStatic
    fun finishActionMode(activity: FileBrowserActivity) {
        BrowserActionHelper.finishActionMode(activity)
    }

    @JvmStatic
    fun showPopupMenu(activity: FileBrowserActivity, item: CachedImage?) {
        BrowserActionHelper.showPopupMenu(activity, item)
    }

    @JvmStatic
    fun updateTitle(activity: FileBrowserActivity) {
        BrowserActionHelper.updateTitle(activity)
    }
}
