/*
 * Drives the file browser's contextual selection UI: it starts and ends a support action mode,
 * keeps the mode's title showing the selected count against the item count, and opens a bottom
 * popup menu of file actions. The menu id chosen in the popup goes to the activity's
 * handleMenuAction, together with either the tapped item or null. The only shared state is the
 * activity's actionMode field. It is set when a mode starts and cleared by both finishActionMode
 * and the bridge's destroy callback, and updateTitle does nothing while it is null.
 */
package app.filebrowser.copymove

import android.graphics.drawable.BitmapDrawable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.dialog.ListItem
import callback.ResultCallback
import org.dalvero.zipperplus.R
import org.test.flashtest.browser.FileBrowserActivity
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.FormatUtil

object BrowserActionHelper {

    /**
     * Menu ids carried by each popup ListItem and returned by the popup callback; handleMenuAction
     * uses them to decide whether the tapped item is passed on.
     */
    private const val MENUITEM_OPENAS = 22
    private const val MENUITEM_COPY = 48
    private const val MENUITEM_MOVE = 49
    private const val MENUITEM_DELETE = 51
    private const val MENUITEM_SELECTALL = 52
    private const val MENUITEM_CREATEZIP = 53
    private const val MENUITEM_SELECTCONDITION = 55
    private const val MENUITEM_RENAME = 57
    private const val MENUITEM_DETAIL = 59
    private const val MENUITEM_SENDTOALL = 60
    private const val MENUITEM_SENDTO = 61

    @JvmStatic
    fun startActionMode(activity: FileBrowserActivity) {
        // A second call while a mode is active keeps that mode, so only the title is refreshed.
        if (activity.actionMode == null) {
            val bridge = ActionModeBridge(activity)
            activity.actionMode = activity.startSupportActionMode(bridge)
        }
        updateTitle(activity)
    }

    @JvmStatic
    fun createPopupItems(activity: FileBrowserActivity): ArrayList<ListItem> {
        // Items appear in this order; the first eight get icons matching the current view mode,
        // and the last three have none.
        val items = ArrayList<ListItem>()
        items.add(ListItem(activity.getString(R.string.popup_menitem_copy), MENUITEM_COPY, getActionIcon(activity, R.drawable.ic_action_copy_light, R.drawable.ic_action_copy_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_move), MENUITEM_MOVE, getActionIcon(activity, R.drawable.ic_action_move_light, R.drawable.ic_action_move_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_sendto), MENUITEM_SENDTO, getActionIcon(activity, R.drawable.ic_action_share_light, R.drawable.ic_action_share_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_delete), MENUITEM_DELETE, getActionIcon(activity, R.drawable.ic_action_delete_light, R.drawable.ic_action_delete_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_rename), MENUITEM_RENAME, getActionIcon(activity, R.drawable.ic_action_rename_light, R.drawable.ic_action_rename_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_detail), MENUITEM_DETAIL, getActionIcon(activity, R.drawable.ic_action_detail_light, R.drawable.ic_action_detail_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_openas), MENUITEM_OPENAS, getActionIcon(activity, R.drawable.ic_action_open_light, R.drawable.ic_action_open_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_sendto_all), MENUITEM_SENDTOALL, getActionIcon(activity, R.drawable.ic_action_share_light, R.drawable.ic_action_share_dark), null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_createzip), MENUITEM_CREATEZIP, null, null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_selectall), MENUITEM_SELECTALL, null, null))
        items.add(ListItem(activity.getString(R.string.popup_menitem_selectcondition), MENUITEM_SELECTCONDITION, null, null))
        return items
    }

    @JvmStatic
    fun getActionIcon(activity: FileBrowserActivity, lightResource: Int, darkResource: Int): BitmapDrawable {
        // Grid mode takes the light variant and list mode the dark one, e.g. the copy entry shows
        // ic_action_copy_light in grid mode.
        val iconResource = if (activity.gridMode) {
            lightResource
        } else {
            darkResource
        }
        return activity.resources.getDrawable(iconResource) as BitmapDrawable
    }

    @JvmStatic
    fun getItemCount(activity: FileBrowserActivity): Int {
        // view mode 0 is the list view, anything else the grid view
        return if (activity.viewMode == 0) {
            activity.listAdapter?.count ?: 0
        } else {
            activity.gridAdapter?.count ?: 0
        }
    }

    @JvmStatic
    fun handleMenuAction(activity: FileBrowserActivity, pos: Int, selectedItem: CachedImage?) {
        // Any Throwable from the activity's handler is logged and swallowed, so it never
        // propagates out of the popup callback.
        try {
            // Copy, move, rename, delete, zip, detail, send-to and send-to-all, plus id 31, are
            // handed null; any other id, such as MENUITEM_OPENAS (22) or MENUITEM_SELECTALL (52),
            // receives selectedItem unchanged.
            val item = if (pos == 31 || pos == MENUITEM_COPY || pos == MENUITEM_MOVE || pos == MENUITEM_RENAME || pos == MENUITEM_DELETE || pos == MENUITEM_CREATEZIP || pos == MENUITEM_DETAIL || pos == MENUITEM_SENDTO || pos == MENUITEM_SENDTOALL) {
                null
            } else {
                selectedItem
            }
            activity.handleMenuAction(pos, item)
        } catch (ex: Throwable) {
            AppLog.logThrowable(ex)
        }
    }

    @JvmStatic
    fun clearSelection(activity: FileBrowserActivity) {
        // Only the bottom popup menu is dismissed; the action mode is left as it is.
        activity.bottomMenuBar.dismissMenu()
    }

    @JvmStatic
    fun finishActionMode(activity: FileBrowserActivity): Boolean {
        if (activity.actionMode != null) {
            // The field is cleared here as well as in onDestroyActionMode, and the return value
            // tells the caller whether a mode was actually ended.
            activity.actionMode!!.finish()
            activity.actionMode = null
            return true
        }
        return false
    }

    @JvmStatic
    fun showPopupMenu(activity: FileBrowserActivity, selectedItem: CachedImage?) {
        val items = createPopupItems(activity)
        // A null result is ignored; a non-null menu id is routed through handleMenuAction with the
        // item captured when the popup was opened.
        activity.bottomMenuBar.open(activity.gridMode, items, activity, object : ResultCallback<Int>() {
            override fun run(result: Int?) {
                if (result != null) {
                    handleMenuAction(activity, result, selectedItem)
                }
            }
        })
    }

    @JvmStatic
    fun updateTitle(activity: FileBrowserActivity) {
        if (activity.actionMode != null) {
            // The title reads selected/total, e.g. 3 checked out of 120 items gives "3/120", with
            // each number formatted by FormatUtil and the total taken from the adapter of the
            // current view.
            val count = getItemCount(activity)
            val sb = StringBuilder()
            sb.append(FormatUtil.formatNumber(activity.getSelectedItems().size.toLong()))
            sb.append("/")
            sb.append(FormatUtil.formatNumber(count.toLong()))
            activity.actionMode!!.setTitle(sb.toString())
        }
    }

    /**
     * Action-mode callback that adds no menu items of its own and reacts only to the mode being
     * destroyed.
     */
    private class ActionModeBridge(private val activity: FileBrowserActivity) : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clearing the stored mode, however it ended, lets the next startActionMode create a
            // new one.
            activity.actionMode = null
            if (activity.selectionMode) {
                activity.selectTabIndex(13)
            }
        }
    }
}
