/*
 * A LinearLayout that strokes a rounded border and sweeps a highlight around it while an animation
 * runs. A ValueAnimator moves an angle from 0 to 360 and invalidates on each step. onDraw rotates
 * a sweep gradient by that angle. The animating flag, set by the animator's callbacks, decides
 * whether a border is drawn at all, so outside an animation none is. Attaching, detaching and
 * visibility changes start and stop the animator.
 */
package org.test.flashtest.browser.custom

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import app.util.DensityUtil
import org.dalvero.zipperplus.R

class AnimatedBorderLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var borderColor = Color.parseColor("#BDBDBD")
    private var highlightColor = Color.parseColor("#424242")

    /**
     * Used only to inset the bounds; the paint sets its own 1dp stroke width.
     */
    private val borderWidth by lazy { DensityUtil.dpToPx(1f) }
    private val cornerRadius by lazy { DensityUtil.dpToPx(4f) }

    private val borderBounds = RectF()
    private var angle = 0f
    private var animator: ValueAnimator? = null
    private var animating = false

    private val borderPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = DensityUtil.dpToPx(1f)
        }
    }

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.AnimatedBorderLinearLayout, defStyleAttr, 0)
            borderColor = a.getColor(R.styleable.AnimatedBorderLinearLayout_ablBorderColor, borderColor)
            highlightColor = a.getColor(R.styleable.AnimatedBorderLinearLayout_ablHighlightColor, highlightColor)
            a.recycle()
        }
        // Layouts skip onDraw by default when they have no background, so this is needed for the
        // border to appear.
        setWillNotDraw(false)
        createAnimator()
    }

    private fun createAnimator() {
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 3000
            // One repeat means two full turns, 6 seconds in all, and then the highlight stops.
            repeatCount = 1
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    animating = true
                }

                // The redraw after end or cancel runs onDraw with animating false, which clears
                // the border.
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    invalidate()
                }

                override fun onAnimationCancel(animation: Animator) {
                    animating = false
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    fun startBorderAnimation() {
        // Cancelling first makes each call restart the sweep from angle 0 rather than continue the
        // current run.
        stopBorderAnimation()
        animator?.takeIf { it.isRunning.not() }?.start()
    }

    fun stopBorderAnimation() {
        animator?.takeIf { it.isRunning }?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts only when visible, so a view attached while hidden stays idle until
        // setVisibility(VISIBLE).
        if (visibility == View.VISIBLE) startBorderAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopBorderAnimation()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            View.VISIBLE -> startBorderAnimation()
            View.INVISIBLE, View.GONE -> stopBorderAnimation()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Insets by half the stroke so the line lies fully inside the view. With a 3px stroke on a
        // 100x40 view, the bounds are 1.5, 1.5, 98.5, 38.5.
        borderBounds.set(borderWidth / 2, borderWidth / 2, w - borderWidth / 2, h - borderWidth / 2)
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return super.onDraw(canvas)

        if (animating) {
            // Draw static border
            borderPaint.shader = null
            borderPaint.color = borderColor
            canvas.drawRoundRect(borderBounds, cornerRadius, cornerRadius, borderPaint)

            // Draw rotating highlight
            val colors = intArrayOf(Color.TRANSPARENT, highlightColor, Color.TRANSPARENT)
            val positions = floatArrayOf(0f, 0.5f, 1f)
            // Transparent, then the highlight, then transparent, with the peak half a turn round,
            // left of centre at angle 0. An angle of 90 turns it a quarter turn clockwise in
            // screen coordinates.
            val shader = SweepGradient(width / 2f, height / 2f, colors, positions)
            val matrix = Matrix().apply {
                postRotate(angle, width / 2f, height / 2f)
            }
            shader.setLocalMatrix(matrix)
            borderPaint.shader = shader
            canvas.drawRoundRect(borderBounds, cornerRadius, cornerRadius, borderPaint)
        }

        super.onDraw(canvas)
    }

    companion object {
    }
}
