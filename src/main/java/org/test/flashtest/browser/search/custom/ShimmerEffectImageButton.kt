/*
 * Sweeps a slanted, semi-transparent white band across an inset area of the image button.
 * onSizeChanged builds a horizontal gradient as wide as 30% of the inset width, and onDraw does
 * nothing until that gradient exists. A ValueAnimator moves shimmerOffset from -1 to 2, and each
 * update calls invalidate. onDraw turns the offset into a rotated and translated local matrix for
 * the gradient, then fills the inset rectangle. Attaching or becoming VISIBLE while shown starts
 * the sweep; detaching or hiding cancels it.
 */
package org.test.flashtest.browser.search.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageButton
import org.test.flashtest.util.DensityUtil as DimenUtil

class ShimmerEffectImageButton: AppCompatImageButton {
    constructor(context: Context): this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shimmerOffset = 0f   //op.光线扫过的偏移值 (-1 ~ 2)
    private var gradient: LinearGradient? = null
    private val matrix = Matrix()
    private var animator: ValueAnimator? = null

    init {
        createAnimator()
    }

    //op.创建动画
    private fun createAnimator() {
        animator = ValueAnimator.ofFloat(-1f, 2f).apply {
            duration = 1500L    // op.单次扫过时间
            interpolator = LinearInterpolator()
            // 20 repeats after the first run give 21 sweeps, about 31.5 seconds, after which the
            // band stays still.
            repeatCount = 20     // op.循环20次
            repeatMode = ValueAnimator.RESTART  //op.每次重新从头开始
            // op.更新偏移值后重绘
            addUpdateListener {
                shimmerOffset = it.animatedValue as Float
                invalidate()
            }
        }
    }

    //op.更新画笔的着色器 (由边界计算得出)
    private fun updateShader() {
        val centerOffset = DimenUtil.dpToPx(7f)
        val rightOffset = DimenUtil.dpToPx(7f)

        // op.宽度的30% 作为光带
        val totalWidth = width - centerOffset - rightOffset    //op.图标实际宽度
        val shimmerWidth = totalWidth * 0.30f  //op.光带宽度

        // CLAMP extends the transparent end colors beyond the band, so only the band shows when
        // the whole rectangle is filled.
        gradient = LinearGradient(
            0f, 0f, shimmerWidth, 0f,   //op.渐变长度为图标宽度的30%
            //op.柔和的渐变效果：从透明到白色再回到透明
            intArrayOf(
                0x00FFFFFF,     //op.透明
                0x33FFFFFF.toInt(),     //20% 白色
                0x66FFFFFF.toInt(),      //40% 白色
                0x33FFFFFF.toInt(),      //20% 白色
                0x00FFFFFF    //op.透明
            ),
            floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),    //op.五级渐变，更平滑
            Shader.TileMode.CLAMP
        ).also { paint.shader = it }
    }

    //op.启动光闪动画
    fun startShimmer() {
        stopShimmer()
        // After stopShimmer, isRunning is false, so each call restarts the sweep at offset -1.
        animator?.takeIf { !it.isRunning }?.start()
    }

    //op.停止光闪动画
    fun stopShimmer() {
        animator?.takeIf { it.isRunning }?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // isShown also requires every ancestor to be visible and the view to be attached to a
        // window.
        if (isShown) {
            startShimmer()
        }
    }

    override fun onDetachedFromWindow() { //op.窗体卸载
        super.onDetachedFromWindow()
        stopShimmer()
    }

    //op.实现自己的绘制
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (width == 0 || height == 0) return
        // Stays null until onSizeChanged has seen a positive size.
        if (gradient == null) return

        val centerOffset = DimenUtil.dpToPx(9f)
        val centerOffsetX = DimenUtil.dpToPx(7f)
        val rightOffset = DimenUtil.dpToPx(9f)
        val rightOffsetX = DimenUtil.dpToPx(7f)

        val contentRight = width - rightOffsetX
        val contentBottom = height - rightOffset

        //op.计算图标实际区域(减去边距)
        val iconLeft = centerOffsetX.toFloat()
        val iconTop = centerOffset.toFloat()
        val iconRight = contentRight.toFloat()
        val iconBottom = contentBottom.toFloat()

        val iconWidth = iconRight - iconLeft
        val iconHeight = iconBottom - iconTop

        // A view no larger than its insets leaves nothing to paint.
        if (iconWidth <= 0 || iconHeight <= 0) return

        //op.光带宽度 (30%)
        val shimmerWidth = iconWidth * 0.30f

        //op.运动距离：从光带完全在左边外，到完全在右边外
        //op.光带总运动距离 = 图标宽度 + 光带宽度
        val totalDistance = iconWidth + shimmerWidth
        // With iconWidth 100, shimmerWidth 30 and totalDistance 130: offset 0 gives -30, so the
        // band ends at the left edge; 0.5 gives 35; 1 gives 100, so the band starts at the right
        // edge. Offsets below 0 or above 1 place it outside, so each pass shows the band for
        // roughly its middle third.
        val currentTranslate = shimmerOffset * totalDistance - shimmerWidth  //op.让光带从负值移动到图标宽度+光带宽度

        matrix.reset()
        //op.旋转 20 度，形成斜向光带
        matrix.setRotate(20f, shimmerWidth / 2, iconHeight / 2)

        //op.移动到正确位置
        matrix.postTranslate(currentTranslate + iconLeft, iconTop)

        gradient?.setLocalMatrix(matrix)

        //op.只在图标区域绘制，剪裁到图标内容范围内
        canvas.save()
        canvas.clipRect(iconLeft, iconTop, iconRight, iconBottom)

        //op.只绘制图标范围内的闪光
        canvas.drawRect(iconLeft, iconTop, iconRight, iconBottom, paint)

        canvas.restore()
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            updateShader()
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when(visibility) {
            View.VISIBLE -> {
                if (isShown) {
                    startShimmer()
                }
            }
            View.INVISIBLE, View.GONE -> stopShimmer()
        }
    }

    companion object
}
