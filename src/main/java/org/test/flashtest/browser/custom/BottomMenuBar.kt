/*
 * A bottom bar that slides a row of menu buttons up from the bottom edge and reports each tap to a
 * ResultCallback as the tapped ListItem's order value. open() stores the items, activity and
 * callback, splits the items between the bar and an overflow list by available width, builds the
 * row, hides the tab activity's FAB and slides the row in. The trailing "more" button toggles a
 * PopupWindow holding the overflow items plus entries derived from the activity's current
 * selection. dismissMenu() closes the popup, restores the FAB and slides the row out, and the
 * stored references are cleared only when that animation ends.
 */
package org.test.flashtest.browser.custom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Environment
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import app.dialog.ListItem
import app.filebrowser.copymove.CachedImage

import callback.ResultCallback

import org.dalvero.zipperplus.R
import org.test.flashtest.browser.FileBrowserActivity
import org.test.flashtest.customview.CircleButton
import org.test.flashtest.util.ActivityUtils
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.DensityUtil
import org.test.flashtest.util.ViewUtil

class BottomMenuBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Chooses between the light and dark icon resources in selectThemeResource; open() overwrites
     * it on every call, before any item view is built.
     */
    var lightThemeMode: Boolean = false
    /**
     * Receives item.order from both bar and popup taps; it is nulled at the end of the hide
     * animation and on detach, so later taps reach the safe call and do nothing.
     */
    private var callback: ResultCallback<Int>? = null

    /**
     * Kept so a second tap on "more" closes the popup instead of stacking another, and so
     * dismissMenu and onDetachedFromWindow can close it.
     */
    private var popupWindow: PopupWindow? = null
    private var activity: FileBrowserActivity? = null
    /**
     * The FAB hidden by hideTabButton, remembered so showTabButton can make it visible again;
     * stays null when no FAB was found.
     */
    private var hiddenButton: CircleButton? = null
    /**
     * computeItemLayout splits this list with take/drop, so bar and overflow keep the caller's
     * order and no item lands in both.
     */
    private var allItems: List<ListItem> = listOf()
    private var visibleItems: List<ListItem> = listOf()
    private var overflowItems: List<ListItem> = listOf()
    private var showMoreButton = false

    /**
     * Not read here; dismissMenu clears it on every call, even when the bar is not showing.
     */
    var longClickedItem: CachedImage? = null

    private lateinit var menuContainer: LinearLayout
    /**
     * The running slide animator; each new slide cancels it first, so two animators never write
     * translationY at the same time.
     */
    private var animator: ValueAnimator? = null
    private val animationDuration = 250L
    /**
     * Becomes true as soon as the slide-in starts and false only at the end of the hide animation
     * or on detach, so open() during a slide-out returns without doing anything.
     */
    private var menuShown = false
    private var menuState = 0

    init {
        // The inflated layout must contain a view with id menuContainer, which initMenuContainer
        // looks up right after; the bar then starts GONE until open() is called.
        LayoutInflater.from(context).inflate(R.layout.fb_view_bottom_menu_bar, this, true)
        initMenuContainer()
        visibility = View.GONE
    }

    fun open(
        lightThemeMode: Boolean,
        menuItems: List<ListItem>,
        activity: FileBrowserActivity,
        callback: ResultCallback<Int>
    ) {
        if (menuShown) return

        // The width comes from the list view when viewMode is 0 and from the grid view otherwise;
        // a missing view gives 0.
        val calculatedWidth = if (activity.viewMode == 0)
            activity.listView?.width ?: 0
        else
            activity.gridView?.width ?: 0

        this.lightThemeMode = lightThemeMode
        this.allItems = menuItems
        this.callback = callback
        this.activity = activity

        visibility = VISIBLE

        // With no usable width, the split is computed inside post() from this bar's own width,
        // after it has been made VISIBLE. showMenu is posted in both branches because it reads
        // menuContainer.height to start the row off-screen.
        if (calculatedWidth > 0) {
            computeItemLayout(calculatedWidth)
            rebuildMenuItems()
            post {
                hideTabButton(activity)
                showMenu()
            }
        } else {
            post {
                computeItemLayout(width)
                rebuildMenuItems()
                hideTabButton(activity)
                showMenu()
            }
        }
    }

    /**
     * Example: if dpToPx(60f) returns 120 and parentWidth is 1080, fitCount is 9, capped at 5, so
     * maxVisible is 5. If parentWidth is 100, fitCount is 0 and is raised to 1, so every item goes
     * to the overflow list. A zero width on either side falls back to 5.
     */
    private fun computeItemLayout(parentWidth: Int) {
        val itemWidth = DensityUtil.dpToPx(60f).toInt()

        val maxItemsBeforeMore = if (itemWidth > 0 && parentWidth > 0) {
            val fitCount = parentWidth / itemWidth
            fitCount.coerceAtLeast(1)
        } else {
            5
        }

        val densityCap = minOf(maxItemsBeforeMore, 5)
        val maxVisible = densityCap.coerceAtLeast(1)
        // The >= gives the last slot to the more button when the counts are equal: 5 items with
        // maxVisible 5 put 4 on the bar and 1 in the overflow.
        val needsMore = allItems.size >= maxVisible && maxVisible > 1

        if (needsMore) {
            showMoreButton = true
            val visibleCount = maxVisible - 1
            visibleItems = allItems.take(visibleCount)
            overflowItems = allItems.drop(visibleCount)
        } else {
            showMoreButton = true
            if (maxVisible > 1) {
                visibleItems = allItems
                overflowItems = emptyList()
            } else {
                visibleItems = emptyList()
                overflowItems = allItems
            }
        }
    }

    private fun rebuildMenuItems() {
        // Old buttons are removed first, so a repeated open() does not stack rows; the more button
        // is added last so it sits at the end.
        menuContainer.removeAllViews()

        visibleItems.forEach { item ->
            menuContainer.addView(createBarItemView(item))
        }

        if (showMoreButton) {
            menuContainer.addView(createMoreButton())
        }
    }

    private fun createBarItemView(item: ListItem): View {
        // Inflated against menuContainer without attaching, so the item layout's params are
        // resolved for the container; the caller adds the view.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.fb_item_bottom_menu, menuContainer, false)
        val iconView = itemView.findViewById<ImageView>(R.id.menuIcon)
        val textView = itemView.findViewById<TextView>(R.id.menuText)

        // Set Icon
        if (item.icon != null) {
            iconView.setImageDrawable(item.icon)
        } else {
            iconView.setImageResource(
                selectThemeResource(R.drawable.ic_action_bar_light, R.drawable.ic_action_bar_dark)
            )
        }

        textView.text = item.label

        // A bar tap only reports the order; the bar stays open until dismissMenu is called.
        itemView.setOnClickListener {
            callback?.run(item.order)
        }

        return itemView
    }

    private fun createMoreButton(): View {
        // Uses the same item layout as the bar buttons, with a fixed "more" icon and label.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.fb_item_bottom_menu, menuContainer, false)
        val iconView = itemView.findViewById<ImageView>(R.id.menuIcon)
        val textView = itemView.findViewById<TextView>(R.id.menuText)

        iconView.setImageResource(
            selectThemeResource(R.drawable.ic_action_more_light, R.drawable.ic_action_more_dark)
        )
        textView.text = context.getString(R.string.popup_menuitem_more)

        itemView.setOnClickListener {
            showPopupMenu(it)
        }

        return itemView
    }

    private fun showPopupMenu(anchor: View) {
        // Checked first, because a popup cannot be shown over a finished activity.
        if (ActivityUtils.isActivityGone(activity)) {
            AppLog.logError("BottomMenuBar", "Cannot show popup: Activity is not valid")
            return
        }

        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
            return
        }

        val popupItems = buildPopupMenuItems()
        // Overflow items come first, followed by the selection-based entries.
        val allOverflow = overflowItems + popupItems

        val popupView = LayoutInflater.from(context)
            .inflate(R.layout.fb_popup_more_menu, null)

        val popupContainer = popupView.findViewById<LinearLayout>(R.id.popupMenuContainer)

        allOverflow.forEach { item ->
            val itemView = createPopupItemView(item)
            popupContainer.addView(itemView)
        }

        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Caps the popup at 60% of the screen height, for example 1200 px on a 2000 px screen.
        val maxHeight = (screenHeight * 0.6).toInt()

        // Width is measured UNSPECIFIED so the widest row sets it; the height limit feeds the
        // explicit popup height below, while the width stays WRAP_CONTENT.
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        )

        val popupHeight = popupView.measuredHeight.coerceAtMost(maxHeight)
        val popupWidth = popupView.measuredWidth

        val popup = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            popupHeight,
            true
        ).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                elevation = 8f
            }
        }

        // An inset background shifts the visible popup, so its padding is taken into account below
        val msgBackgroundDrawable = ViewUtil.getPopupBackground(context)
        var padLeft = 0
        var padTop = 0

        // If setting the background or reading its padding throws, the error is logged,
        // appliedBackground becomes null and the theme colour is used instead.
        val appliedBackground: Drawable? = runCatching {
            if (msgBackgroundDrawable != null) {
                popup.setBackgroundDrawable(msgBackgroundDrawable)
                if (msgBackgroundDrawable is InsetDrawable) {
                    val paddings = Rect()
                    val hasPadding = msgBackgroundDrawable.getPadding(paddings)
                    if (hasPadding) {
                        padTop = paddings.top
                        padLeft = paddings.left
                    }
                }
            }
        }.fold(
            onSuccess = { msgBackgroundDrawable },
            onFailure = {
                AppLog.logThrowable(it)
                null
            }
        )

        // Fall back to the theme's background color
        if (appliedBackground == null) {
            val typedValue = TypedValue()
            // With resolveRefs true, a colour attribute ends up as a packed colour in
            // typedValue.data.
            context.theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
            val backgroundColor = typedValue.data
            popup.setBackgroundDrawable(ColorDrawable(backgroundColor))
        }

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorX = location[0]
        val anchorY = location[1]

        val gapFromAnchor = DensityUtil.dpToPx(3f).toInt()

        // Calculate preferred position: above the anchor button, right-aligned
        // Right-align popup with anchor's right edge
        var x = anchorX + anchor.width - popupWidth

        // Adjust x for inset padding
        x += padLeft

        // Worked example: anchorX 900, anchor width 180, popupWidth 400 and padLeft 16 give x =
        // 900 + 180 - 400 + 16 = 696. On a 1080 px screen, 696 + 400 equals 1080 + 16, so no
        // right-edge shift is applied.
        if (x < padLeft) x = padLeft

        // Ensure popup doesn't go off the right edge of the screen
        if (x + popupWidth > screenWidth + padLeft) {
            x = screenWidth - popupWidth + padLeft
        }

        // Prefer placing the popup above the anchor
        var y = anchorY - popupHeight + padTop - gapFromAnchor

        // Example: anchorY 1000, popupHeight 1200, padTop 16 and gap 6 give y = -194, so the popup
        // moves below the anchor: with anchor height 150, y = 1140. Since 1140 + 1200 exceeds 2000
        // + 16, y becomes 2000 - 1200 + 16 = 816.
        if (y < padTop) {
            // Not enough space above, place below anchor
            y = anchorY + anchor.height - padTop + gapFromAnchor
            if (y + popupHeight > screenHeight + padTop) {
                // Still doesn't fit below, place at bottom
                y = screenHeight - popupHeight + padTop
            }
        }

        // The coordinates are screen positions from getLocationOnScreen, applied with NO_GRAVITY;
        // the popup is stored only after it is shown.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
        popupWindow = popup
    }

    /**
     * Returns an empty list when there is no activity or nothing is selected; each order number is
     * the value later handed to the callback.
     */
    private fun buildPopupMenuItems(): List<ListItem> {
        val items = mutableListOf<ListItem>()
        val act = activity ?: return items
        val selectedItems = act.getSelectedItems()

        if (selectedItems.isEmpty()) return items

        // The first two flags use any over a masked fileType, so one matching item is enough. The
        // last two use all over entryType, so a mixed selection gets neither.
        val hasZipItem = selectedItems.any { it.fileType and 0xF0 == 0x50 || it.fileType and 0xF0 == 0x80 || it.fileType == 35 }
        val hasImageItem = selectedItems.any { it.fileType and 0xF0 == 0x10 }
        val hasFileItem = selectedItems.all { it.entryType == 1 }
        val hasFolderItem = selectedItems.all { it.entryType == 2 }

        if (hasZipItem) {
            items.add(ListItem(context.getString(R.string.popup_menitem_extractzip), 56, null, null))
            items.add(ListItem(context.getString(R.string.popup_menitem_see_content_zip), 81, null, null))
            items.add(ListItem(context.getString(R.string.popup_menitem_open_comic), 82, null, null))
        }

        if (hasImageItem) {
            items.add(ListItem(context.getString(R.string.popup_menitem_imgresize), 31, null, null))
            // When zip items are also selected, order 82 is already in the list.
            if (!hasZipItem) {
                items.add(ListItem(context.getString(R.string.popup_menitem_open_comic), 82, null, null))
            }
        }

        if (hasFileItem) {
            items.add(ListItem(context.getString(R.string.fun_text_editor), 87, null, null))
            items.add(ListItem(context.getString(R.string.popup_menitem_hexviewer), 30, null, null))
        }

        if (hasFolderItem) {
            items.add(ListItem(context.getString(R.string.popup_menitem_bookmark), 29, null, null))
            items.add(ListItem(context.getString(R.string.tooltip_media_scan), 88, null, null))
            items.add(ListItem(context.getString(R.string.popup_menitem_prohibitmediascan), 26, null, null))
        }

        // Added for every non-empty selection.
        items.add(ListItem(context.getString(R.string.popup_menitem_shortcut), 28, null, null))

        if (hasFileItem) {
            items.add(ListItem(context.getString(R.string.popup_menitem_batchfilerename), 54, null, null))
            items.add(ListItem(context.getString(R.string.popup_menitem_batchfilerename2), 58, null, null))
        }

        // Offer the hidden cabinet only for files on external storage
        try {
            // The test uses the activity's current folder rather than the selected items, as a
            // plain prefix match on absolute paths; an exception is logged and the list is
            // returned without this entry.
            val clickedFile = act.currentFolder
            if (clickedFile != null && clickedFile.absolutePath.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                items.add(ListItem(context.getString(R.string.to_hidden_cabinet), 62, null, null))
            }
        } catch (e: Exception) {
            AppLog.logThrowable(e)
        }

        return items
    }

    private fun createPopupItemView(item: ListItem): View {
        // Inflated with no parent, so the view gets default layout params inside popupContainer.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.fb_item_popup_menu, null)
        val textView = itemView.findViewById<TextView>(R.id.popupMenuText)

        textView.text = item.label
        // The popup is dismissed before the order is reported; the bar itself stays up.
        itemView.setOnClickListener {
            popupWindow?.dismiss()
            callback?.run(item.order)
        }
        return itemView
    }

    /**
     * The FAB comes back immediately while the row is still sliding out; items, callback and
     * activity are released in hideMenu's end listener.
     */
    fun dismissMenu() {
        longClickedItem = null
        if (!menuShown) return

        try {
            popupWindow?.takeIf { it.isShowing }?.dismiss()
        } catch (e: Exception) {
            AppLog.logError("BottomMenuBar", "Error dismissing popup: ${e.message}")
        }
        popupWindow = null

        showTabButton()
        hideMenu()
    }

    /**
     * Unlike dismissMenu, this resets the state at once without animating; cancelling a running
     * hide animator also fires its onAnimationEnd cleanup.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
        animator = null

        try {
            popupWindow?.takeIf { it.isShowing }?.dismiss()
        } catch (e: Exception) {
            AppLog.logError("BottomMenuBar", "Error dismissing popup in onDetachedFromWindow: ${e.message}")
        }
        popupWindow = null

        showTabButton()
        callback = null
        activity = null
        hiddenButton = null
        menuState = 0
        menuShown = false
        visibility = GONE
    }

    private fun hideMenu() {
        animator?.cancel()

        // The value runs from 0 to 1 and is multiplied by the row height, so a 168 px row ends 168
        // px down, fully out of view.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDuration
            interpolator = DecelerateInterpolator()

            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                menuContainer.translationY = menuContainer.height * value
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = GONE
                    menuShown = false
                    menuContainer.removeAllViews()
                    allItems = emptyList()
                    visibleItems = emptyList()
                    overflowItems = emptyList()
                    callback = null
                    activity = null
                    hiddenButton = null
                    menuState = 0
                }
            })

            start()
        }
    }

    private fun initMenuContainer() {
        menuContainer = findViewById(R.id.menuContainer)
    }

    private fun showTabButton() {
        hiddenButton?.visibility = VISIBLE
    }

    private fun slideIn() {
        animator?.cancel()

        // The reverse of hideMenu, from a full row height down to 0; no end listener is needed
        // because showMenu sets menuShown itself.
        animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = animationDuration
            interpolator = DecelerateInterpolator()

            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                menuContainer.translationY = menuContainer.height * value
            }

            start()
        }
    }

    private fun showMenu() {
        // Placing the row at its off-screen start before animating avoids a first frame drawn at
        // its resting position.
        menuContainer.translationY = menuContainer.height.toFloat()
        slideIn()
        menuShown = true
    }

    private fun hideTabButton(activity: FileBrowserActivity) {
        // Hide the FAB button in the ScrollableTabActivity
        val tabActivity = activity.getScrollMainParent()
        val fab = tabActivity?.fabButton
        // Only a found FAB is hidden and remembered; otherwise hiddenButton keeps its previous
        // value.
        if (fab != null) {
            fab.visibility = INVISIBLE
            hiddenButton = fab
        }
    }

    private fun selectThemeResource(lightRes: Int, darkRes: Int): Int {
        return if (lightThemeMode) lightRes else darkRes
    }

    companion object
}
