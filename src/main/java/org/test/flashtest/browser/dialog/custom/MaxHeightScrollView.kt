/*
 * A ScrollView capped at the maxHeight attribute, which is read through the theme in init with
 * Int.MAX_VALUE as the unset default.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

import org.dalvero.zipperplus.R

class MaxHeightScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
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
        // The measured height is capped by maxHeight and by the parent's height spec.
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Unlike the nested variant, a parent spec within maxHeight passes through unchanged: with
        // maxHeight 300, EXACTLY 200 stays EXACTLY 200, while AT_MOST 500 or UNSPECIFIED becomes
        // AT_MOST 300.
        val adjustedHeightSpec = if (heightMode == MeasureSpec.UNSPECIFIED || maxHeight < heightSize) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, adjustedHeightSpec)
    }
}
