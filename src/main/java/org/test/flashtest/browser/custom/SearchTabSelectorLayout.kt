/*
 * Draws a segmented-tab background behind its children. It paints a rounded fill over the whole
 * view, a rounded highlight matching the bounds of the child at the selected index, and an
 * optional rounded border. Colors, radius, border width and the starting index come from XML
 * attributes in init. The setters change them later and call invalidate() so onDraw repaints. The
 * three RectF objects are reused on every draw rather than allocated.
 */
package org.test.flashtest.browser.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import org.dalvero.zipperplus.R

class SearchTabSelectorLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backRect = RectF()
    private val selectRect = RectF()
    private val borderRect = RectF()

    private var selectIndex = 0
    private var cornerRadius = 0f
    private var selectColor = 0
    private var backColor = 0
    private var borderColor = 0
    private var borderWidth = 0f

    init {
        // ViewGroups skip onDraw by default; without this the background, highlight and border
        // would never be painted.
        setWillNotDraw(false)
        orientation = HORIZONTAL

        val ta = context.obtainStyledAttributes(attrs, R.styleable.SearchTabSelectorLayout)
        try {
            selectIndex = ta.getInt(R.styleable.SearchTabSelectorLayout_stlSelectIndex, 0)
            // The fallback of 50 is used as raw pixels, not converted from dp.
            cornerRadius = ta.getDimension(R.styleable.SearchTabSelectorLayout_stlCornerRadius, 50f)
            selectColor = ta.getColor(R.styleable.SearchTabSelectorLayout_stlSelectColor, ContextCompat.getColor(context, android.R.color.holo_blue_dark))
            backColor = ta.getColor(R.styleable.SearchTabSelectorLayout_stlBackColor, ContextCompat.getColor(context, android.R.color.white))
            borderColor = ta.getColor(R.styleable.SearchTabSelectorLayout_stlBorderColor, ContextCompat.getColor(context, android.R.color.transparent))
            borderWidth = ta.getDimension(R.styleable.SearchTabSelectorLayout_stlBorderWidth, 0f)
        } finally {
            ta.recycle()
        }

        // With the default border width of 0, onDraw skips the border entirely whatever its color.
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth
        borderPaint.color = borderColor
    }

    override fun onDraw(canvas: Canvas) {
        if (childCount == 0) {
            super.onDraw(canvas)
            return
        }

        // Insetting by half the stroke keeps the stroke inside the view: with a 4px border the
        // rect runs from 2 to width-2, so the stroke's outer edge lands exactly on the bounds.
        val halfStroke = borderWidth / 2f
        backRect.set(halfStroke, halfStroke, width - halfStroke, height - halfStroke)

        fillPaint.color = backColor
        fillPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(backRect, cornerRadius, cornerRadius, fillPaint)

        // The index read from XML is not validated, so an out-of-range value simply draws no
        // highlight.
        if (selectIndex in 0 until childCount) {
            val selectChild = getChildAt(selectIndex)
            // Child left/top/right/bottom are in this layout's coordinates, so the highlight sits
            // exactly behind the selected child.
            selectRect.set(selectChild.left.toFloat(),
                    selectChild.top.toFloat(),
                    selectChild.right.toFloat(),
                    selectChild.bottom.toFloat())
            fillPaint.color = selectColor
            fillPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint)
        }

        if (borderWidth > 0) {
            borderRect.set(halfStroke, halfStroke, width - halfStroke, height - halfStroke)
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
        }

        // Children are drawn after onDraw, so they appear on top of everything painted here.
        super.onDraw(canvas)
    }

    fun setBackColor(backColor: Int) {
        this.backColor = backColor
        invalidate()
    }

    fun setBorderColor(borderColor: Int) {
        this.borderColor = borderColor
        borderPaint.color = borderColor
        invalidate()
    }

    fun setBorderWidth(borderWidth: Float) {
        this.borderWidth = borderWidth
        borderPaint.strokeWidth = borderWidth
        invalidate()
    }

    fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
        invalidate()
    }

    fun setSelectedColor(selectColor: Int) {
        this.selectColor = selectColor
        invalidate()
    }

    /**
     * Ignores an unchanged index and any index outside 0 until childCount, so a call made before
     * the children are added has no effect.
     */
    fun setSelectedIndex(index: Int) {
        if (selectIndex != index && index >= 0 && index < childCount) {
            selectIndex = index
            invalidate()
        }
    }

    fun getSelectedIndex(): Int = selectIndex
}
