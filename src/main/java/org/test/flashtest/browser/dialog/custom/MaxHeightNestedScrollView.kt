/*
 * A NestedScrollView whose measured height never exceeds the maxHeight attribute, which defaults
 * to Int.MAX_VALUE when unset.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView

import org.dalvero.zipperplus.R

class MaxHeightNestedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NestedScrollView(context, attrs) {
    private var maxHeight = Int.MAX_VALUE

    init {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0)
        try {
            maxHeight = ta.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, Int.MAX_VALUE)
        } finally {
            ta.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is capped by both maxHeight and the parent's height constraint, if any.
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // With maxHeight 300: a parent AT_MOST 500 gives AT_MOST 300; a parent EXACTLY 200 gives
        // AT_MOST 200, so an exact parent height becomes only an upper bound; UNSPECIFIED gives
        // AT_MOST 300.
        val limit = if (heightMode == MeasureSpec.UNSPECIFIED) maxHeight else minOf(heightSize, maxHeight)
        val adjustedHeightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, adjustedHeightSpec)
    }
}
