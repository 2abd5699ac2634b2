/*
 * A horizontally scrolling breadcrumb bar: a drive button followed by one clickable text segment
 * per path component, with arrow glyphs between segments. Setting the path, text size or dark mode
 * rebuilds the segments from the stored path, and the drive button always stays as child 0 of the
 * inner row. Clicks on the drive button or on a segment are reported to one registered listener
 * after a short delay, and a segment click carries the path prefix up to that segment. Colors and
 * backgrounds come from the dark-mode flag at the moment each view is built, so a mode change only
 * shows after a rebuild.
 */
package org.test.flashtest.sdcardstatus.ui.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalvero.zipperplus.R
import java.io.File

class DrivePathNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private var path = ""
    private var textSize = 14f
    private var darkMode = false

    /**
     * A HorizontalScrollView can host only one direct child, so the drive button, segments and
     * separators all go into this row.
     */
    private val pathLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(2), dpToPx(4), dpToPx(2), dpToPx(4))
    }

    interface OnDrivePathListener {
        fun onDriveButtonClicked()
        fun onSegmentClicked(path: String, index: Int)
    }

    /**
     * Stays null until registered; clicks made before then are dropped.
     */
    private var listener: OnDrivePathListener? = null

    /**
     * Built once and reused across rebuilds. It is declared after darkMode, so the ripple color
     * reads an initialized flag. It must be the first child because rebuildSegments removes
     * everything from index 1 on.
     */
    private val driveIcon = createDriveButton()

    init {
        // Stretches the row to at least the view's width when the path is short.
        isFillViewport = true
        isHorizontalScrollBarEnabled = true

        pathLayout.addView(driveIcon)
        updateDriveIcon()

        addView(pathLayout)
    }

    // ================= PUBLIC =================

    /**
     ** パスをセットする.
     *  Sets the path.
     */
    fun setPath(path: String) {
        this.path = path
        // Rebuilds even when the path is unchanged, unlike setTextSize.
        rebuildSegments()
    }

    /**
     * テキストをセットする.
     * Sets the text.
     */
    fun setText(text: String?) {
        // A null text becomes an empty path, which leaves only the drive button.
        setPath(text ?: "")
    }

    /**
     * テキストサイズをセットする.
     * Sets the text size in SP.
     */
    fun setTextSize(sizeSp: Float) {
        // Skips the rebuild when the size is unchanged.
        if (this.textSize != sizeSp) {
            this.textSize = sizeSp
            rebuildSegments()
        }
    }


    /**
     * ダークモードをセットする.
     * Sets the dark mode.
     */
    fun setDarkMode(enabled: Boolean) {
        if (darkMode != enabled) {
            darkMode = enabled
            // Both the icon and the segments must be rebuilt, because text, arrow and ripple
            // colors are fixed when each view is created.
            updateDriveIcon()
            rebuildSegments()
        }
    }

    /**
     * 背景色をセットする.
     * Sets the border color.
     */
    fun setBorderColor(color: Int) {
        // Replaces the scroll view's whole background; clearBorder removes it again.
        background = createBorderDrawable(color)
    }

    /**
     * クリア背景.
     * Clear background.
     */
    fun clearBorder() {
        background = null
    }

    /**
     * 現在のパスを取得する.
     * Gets the current path.
     */
    fun getCurrentPath(): String = path

    /**
     * ドライブボタンクリックリスナーをセットする.
     * Sets the drive button click listener.
     */
    fun setOnDriveListClickListener(listener: OnDrivePathListener) {
        this.listener = listener
    }

    // ================= INTERNAL =================

    private fun rebuildSegments() {
        val count = pathLayout.childCount
        if (count > 1) {
            // For example, "/storage/emulated/0" leaves 3 segments and 2 separators, 6 children in
            // all, so this calls removeViews(1, 5).
            pathLayout.removeViews(1, count - 1)
        }

        // An empty path shows only the drive button and skips the scroll below.
        if (path.isEmpty()) return

        val separator = File.separator
        // Dropping empty pieces means leading, trailing or doubled separators make no blank
        // segments: "/storage/emulated/0/" gives [storage, emulated, 0].
        val parts = path.split(separator).filter { it.isNotEmpty() }

        parts.forEachIndexed { index, part ->
            addPathSegment(part, index, parts, separator)
            // Separators go only between segments, never after the last one.
            if (index < parts.size - 1) {
                addSeparator()
            }
        }

        // Posted so the scroll runs after the new children are laid out, keeping the deepest
        // segment in view.
        post { fullScroll(View.FOCUS_RIGHT) }
    }

    private fun addPathSegment(
        text: String,
        index: Int,
        allParts: List<String>,
        separator: String
    ) {
        val textView = createTextView(text)

        textView.setOnClickListener {
            // Reports the click after 150 ms. The index and parts list are captured from this
            // rebuild, so the prefix matches the path shown when the segment was created.
            textView.postDelayed({
                val prefix = buildPathPrefix(index, allParts, separator)
                listener?.onSegmentClicked(prefix, index)
            }, 150)
        }

        pathLayout.addView(textView)
    }

    private fun createTextView(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            // The label is needed because inside apply the bare name refers to the TextView's own
            // textSize; the value is in SP.
            textSize = this@DrivePathNavigationView.textSize
            setTextColor(getTextColor())
            setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
            gravity = Gravity.CENTER
            background = createRippleBackground()
            isClickable = true
            isFocusable = true
        }
    }

    private fun addSeparator() {
        val sep = TextView(context).apply {
            text = "›"
            // The separator uses a fixed 16 sp, whatever setTextSize was given.
            textSize = 16f
            setTextColor(getArrowColor())
            setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
            gravity = Gravity.CENTER
        }
        pathLayout.addView(sep)
    }

    private fun buildPathPrefix(
        index: Int,
        allParts: List<String>,
        separator: String
    ): String {
        val segments = allParts.take(index + 1)
        // Because empty parts were filtered out, the result has no leading separator: parts
        // [storage, emulated, 0] with index 1 give "storage/emulated".
        var result = segments.joinToString(separator)
        // a drive root such as "C:" gets a trailing separator
        if (result.endsWith(":")) result += separator
        return result
    }

    private fun createDriveButton(): ImageView {
        return ImageView(context).apply {
            // The button is a 40 dp square with an 8 dp gap before the first segment.
            val size = dpToPx(40)
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = dpToPx(8)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = createRippleBackground()
            isClickable = true
            isFocusable = true

            setOnClickListener {
                // Uses the same 150 ms delay as segment clicks.
                postDelayed({
                    listener?.onDriveButtonClicked()
                }, 150)
            }
        }
    }

    private fun updateDriveIcon() {
        try {
            // Picks the selector drawable for the current mode; any exception while setting it is
            // ignored, so the button keeps whatever image it had.
            val iconRes = if (darkMode) {
                R.drawable.ic_phone_android_white_down_arrow_selector
            } else {
                R.drawable.ic_phone_android_white_down_arrow_light_selector
            }
            driveIcon.setImageResource(iconRes)
        } catch (_: Exception) { }
    }

    // ================= STYLE =================

    private fun createBorderDrawable(color: Int): Drawable {
        // A transparent fill with a 2 dp stroke and 4 dp corners, so only the outline is drawn.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(4).toFloat()
            setStroke(dpToPx(2), color)
            setColor(Color.TRANSPARENT)
        }
    }

    // ===== Color =====

    private fun getTextColor() =
        if (darkMode) Color.parseColor("#FFFFFF") else Color.parseColor("#000000")

    private fun getArrowColor() =
        if (darkMode) Color.parseColor("#AAAAAA") else Color.parseColor("#666666")

    /**
     * The pressed and focused colors are used only on the state-list background for devices before
     * Lollipop.
     */
    private fun getPressedColor() =
        if (darkMode) Color.parseColor("#40FFFFFF") else Color.parseColor("#40000000")

    private fun getFocusedColor() =
        if (darkMode) Color.parseColor("#303030") else Color.parseColor("#F5F5F5")

    private fun getRippleColor() =
        if (darkMode) Color.parseColor("#40FFFFFF") else Color.parseColor("#40000000")

    // ===== Drawable =====

    private fun createRippleBackground(): Drawable {
        // On API 21 and later the ripple has transparent content and a white mask; the mask only
        // sets the ripple's rounded bounds, and its color is not drawn.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable(
                ColorStateList.valueOf(getRippleColor()),
                createSolidDrawable(Color.TRANSPARENT),
                createSolidDrawable(Color.WHITE)
            )
        } else {
            createStateBackground()
        }
    }

    private fun createSolidDrawable(color: Int) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(4).toFloat()
            setColor(color)
        }

    private fun createStateBackground(): StateListDrawable {
        return StateListDrawable().apply {
            // A StateListDrawable uses the first state that matches, so pressed wins over focused,
            // and the empty state array is the fallback, which must come last.
            addState(intArrayOf(android.R.attr.state_pressed),
                createSolidDrawable(getPressedColor()))
            addState(intArrayOf(android.R.attr.state_focused),
                createSolidDrawable(getFocusedColor()))
            addState(intArrayOf(),
                createSolidDrawable(Color.TRANSPARENT))
        }
    }

    // ===== Utils =====

    private fun dpToPx(dp: Int): Int {
        val d = context.resources.displayMetrics.density
        // Truncates toward zero: at density 2.625, 40 dp gives 105 px, but 2 dp gives 5.25 and
        // becomes 5 px.
        return (dp * d).toInt()
    }
}
