/*
 * Overlays a spinner on the image button: four colored arcs around the center, all rotated
 * together by angle. A ValueAnimator built in init sweeps angle from 0 to 360 over 2 seconds and
 * repeats forever. Each update calls invalidate, so onDraw repaints at the new angle. Attaching
 * while visible or setting VISIBLE starts the spin, and detaching or hiding cancels it.
 */
package org.test.flashtest.browser.search.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageButton
import org.test.flashtest.util.DensityUtil as DimenUtil
import org.test.flashtest.util.DensityUtil

class NougatLoadingImageButton: AppCompatImageButton {
    private val paint : Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = DimenUtil.dpToPx(3f)
        strokeCap = Paint.Cap.ROUND //op.圆形端点
    }

    private var angle = 0f  //op.当前旋转角度
    private var animator: ValueAnimator? = null
    private val colors = intArrayOf(   //op.四色循环
        0xFF4285F4.toInt(),     //蓝色
        0xFF34A853.toInt(),     //绿色
        0xFFFBBC05.toInt(),     //黄色
        0xFFEA4335.toInt()      //红色
    )

    constructor(context: Context): this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    init {
        createAnimator()
    }

    private fun createAnimator() {
        ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2000L    //op.完整旋转时间
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE    //op.无限循环
            addUpdateListener { animation ->
                angle = animation.animatedValue as Float    //op.更新角度
                invalidate()
            }
        }.also {
            animator = it
        }
    }


    fun startAnimation() {
        stopAnimation()
        // stopAnimation runs first, so a call made while spinning restarts the sweep from 0
        // degrees instead of being ignored.
        animator?.takeUnless { it.isRunning }?.start()
    }

    fun stopAnimation() {
        animator?.takeIf { it.isRunning }?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Checks only this view's own visibility flag, not whether its parents are visible.
        if (visibility == View.VISIBLE) { //op.可见才启动
            startAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (width == 0 || height == 0) return

        val cx = width / 2f
        val cy = height / 2f
        // Example: at 120x100 px with 8dp = 24 px, cx = 60, cy = 50 and radius = 50 - 24 = 26.
        val radius = minOf(cx, cy) - DensityUtil.dpToPx(8f)    //op.留出边距区域

        canvas.save()
        // super.onDraw has already painted the image unrotated; save and restore limit the
        // rotation to the arcs.
        canvas.rotate(angle, cx, cy)    //op.整体旋转

        val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        colors.forEachIndexed { index, color ->
            paint.color = color
            // Arc i starts at i*90 degrees and sweeps 88, covering 0-88, 90-178, 180-268 and
            // 270-358 with 2-degree gaps; false draws only the curve, not pie wedges.
            canvas.drawArc(rect, index * 90f, 90f - 2, false, paint)    //op.四段弧，每段稍微留点间隙
        }

        canvas.restore()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when(visibility) {
            View.VISIBLE -> startAnimation()    //op.可见时开启动画
            View.INVISIBLE, View.GONE -> stopAnimation()
        }
    }

    companion object
}
