/*
 * An image view that shows a menu icon briefly, then hides it, and can slide itself to a new top
 * margin inside a RelativeLayout. Each cycle starts in restartHideTasks, which shows the text icon
 * and posts fadeTask at 2000 ms and restoreTask at 6000 ms. fadeTask swaps in another icon and
 * runs a 2000 ms fade-out whose listener ends on the transparent icon and drops the pending
 * restore. A touch draws a ring around the icon, which a Timer clears after 1200 ms. The detached
 * flag lets posted tasks and animation callbacks skip work once the view has left the window.
 */
package org.test.flashtest.viewer.text.LongText.control

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus.R
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.DensityUtil

class CustomHiddenMenuImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Margin that restoreTopMargin writes; slideToTopMargin sets it to the slide's destination.
     */
    private var targetTopMargin = 0
    /**
     * Last resource passed through setImageResource, used by setDarkColor to detect the
     * transparent icon.
     */
    private var currentImageRes = 0
    private var autoHideTimer: Timer? = null
    private var fadeOutAnimation: Animation? = null
    private var slideAnimation: Animation? = null
    /**
     * Whether onDraw paints the touch ring; set on ACTION_DOWN and cleared from the timer thread.
     */
    private var visibleFlag = false
    private var strokePaint: android.graphics.Paint? = null
    private var bitmapPaint: android.graphics.Paint? = null
    private var darkMode = false
    /**
     * True while the view is off the window; posted tasks and animation callbacks check it before
     * touching layout params or the image.
     */
    private val detached = AtomicBoolean(false)

    /**
     * Removing both tasks before reposting makes a restart replace the running schedule instead of
     * stacking a second one, so the fade lands 2000 ms after the latest restart.
     */
    private fun restartHideTasks() {
        removeCallbacks(fadeTask)
        removeCallbacks(restoreTask)
        postDelayed(restoreTask, 6000L)
        if (darkMode) {
            setImageResource(R.drawable.circle_menu_text_icon_dark)
        } else {
            setImageResource(R.drawable.circle_menu_text_icon)
        }
        postDelayed(fadeTask, 2000L)
    }

    /**
     * The TimerTask runs on the Timer's own thread, so it uses postInvalidate. A fresh timer
     * replaces any earlier one, so repeated touches keep the ring up until 1200 ms after the last
     * press.
     */
    private fun startAutoHideTimer() {
        cancelAutoHideTimer()
        autoHideTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    visibleFlag = false
                    postInvalidate()
                }
            }, 1200L)
        }
    }

    private fun cancelAutoHideTimer() {
        autoHideTimer?.cancel()
        autoHideTimer = null
    }

    private class FadeOutListener(
        private val view: CustomHiddenMenuImageView,
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        /**
         * Once the fade finishes, the transparent icon stays and restoreTask is removed, so the
         * 6000 ms restore runs only if the fade has not ended by then.
         */
        override fun onAnimationEnd(animation: Animation) {
            try {
                if (view.detached.get()) return
                view.setImageResource(R.drawable.circle_menu_transparent)
                view.removeCallbacks(view.restoreTask)
            } catch (ex: Exception) {
                AppLog.logThrowable(ex)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    // Delayed tasks: fade the icon out, then restore the margin and hide it
    private val fadeTask = Runnable { startFadeOut(this) }
    private val restoreTask = Runnable { restoreTopMargin(this) }

    /**
     * Layout params of any other type are left alone, but the icon is still switched to
     * transparent.
     */
    private fun restoreTopMargin(view: CustomHiddenMenuImageView) {
        if (view.detached.get()) return
        try {
            if (view.layoutParams is RelativeLayout.LayoutParams) {
                val params = view.layoutParams as RelativeLayout.LayoutParams
                params.topMargin = view.targetTopMargin
                view.layoutParams = params
            }
            view.setImageResource(R.drawable.circle_menu_transparent)
        } catch (ex: Exception) {
            AppLog.logThrowable(ex)
        }
    }

    /**
     * The icon is switched before the fade starts, so the fade animates this icon rather than the
     * text icon shown by restartHideTasks.
     */
    private fun startFadeOut(view: CustomHiddenMenuImageView) {
        try {
            view.setImageResource(R.drawable.circle_menu_icon)
            val fade = AnimationUtils.loadAnimation(view.context, android.R.anim.fade_out)
            view.fadeOutAnimation = fade
            fade?.setAnimationListener(FadeOutListener(view))
            view.fadeOutAnimation?.setDuration(2000L)
            view.startAnimation(view.fadeOutAnimation)
        } catch (ex: Exception) {
            AppLog.logThrowable(ex)
        }
    }

    /**
     * Runs after fadeTask and restoreTask are initialised above it, because Kotlin runs property
     * initialisers and init blocks in declaration order; restartHideTasks then posts both at
     * construction. setWillNotDraw(false) lets onDraw run for the ring.
     */
    init {
        setWillNotDraw(false)
        strokePaint = android.graphics.Paint().apply {
            style = android.graphics.Paint.Style.STROKE
            color = 0x40FFFFFF
            isAntiAlias = true
            strokeWidth = DensityUtil.dpToPx(context, 1f)
        }
        bitmapPaint = android.graphics.Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
        restartHideTasks()
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        if (visibleFlag) {
            // The ring is centred in the padded content area, and its radius comes from the height
            // alone. Height 100 with 10 px padding on each side gives cy 40, and a 3 px stroke
            // gives radius 40 - 6 = 34, centred 50 px from the top.
            val cx = (w - (paddingLeft + paddingRight)) / 2
            val cy = (h - (paddingTop + paddingBottom)) / 2
            val r = (cy - strokePaint!!.strokeWidth * 2).toInt()
            canvas.drawCircle((paddingLeft + cx).toFloat(), (paddingTop + cy).toFloat(), r.toFloat(), strokePaint!!)
        }
    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        // Only ACTION_DOWN shows the ring, and every event still goes to the superclass so normal
        // click handling is kept.
        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
            visibleFlag = true
            invalidate()
            startAutoHideTimer()
        }
        return super.onTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        detached.set(false)
    }

    /**
     * Stops the ring timer so it cannot fire after detach. Posted fade and restore tasks are left
     * in place and check detached themselves.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached.set(true)
        cancelAutoHideTimer()
    }

    fun setDarkColor(dark: Boolean) {
        darkMode = dark
        strokePaint?.color = if (dark) 0x40808080 else 0x40FFFFFF
        // While the icon is transparent, only the mode and ring colour are stored. restartHideTasks
        // picks the icon from darkMode later.
        if (currentImageRes == R.drawable.circle_menu_transparent) return
        if (dark) {
            setImageResource(R.drawable.circle_menu_text_icon_dark)
        } else {
            setImageResource(R.drawable.circle_menu_text_icon)
        }
    }

    /**
     * Records each resource id that goes through this method so currentImageRes follows the icon;
     * images set by other means are not recorded.
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        currentImageRes = resId
    }

    /**
     * Cancels any running slide or fade and detaches their listeners. Then, only for
     * RelativeLayout params, it starts a new hide cycle and animates topMargin to margin over 1000
     * ms. With other params it returns before touching the margin or restarting the cycle.
     */
    fun slideToTopMargin(margin: Int) {
        clearAnimation()
        setAnimation(null)
        try {
            slideAnimation?.cancel()
            slideAnimation?.setAnimationListener(null)
            fadeOutAnimation?.cancel()
            fadeOutAnimation?.setAnimationListener(null)
        } catch (ex: Exception) {
            AppLog.logThrowable(ex)
        }
        if (layoutParams !is RelativeLayout.LayoutParams) return
        targetTopMargin = margin
        // Runs after the old animations are cancelled, so anything their end listeners did during
        // the cancel is replaced by the fresh icon and newly posted tasks.
        restartHideTasks()
        try {
            val start = (layoutParams as RelativeLayout.LayoutParams).topMargin
            val delta = margin - start
            slideAnimation =
                object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                        try {
                            if (detached.get()) return
                            val params = layoutParams as RelativeLayout.LayoutParams
                            // Linear blend from start: start 0 and margin 200 give 50 at
                            // interpolated time 0.25, and toInt truncates toward zero.
                            params.topMargin = (start + delta * interpolatedTime).toInt()
                            layoutParams = params
                        } catch (ex: Exception) {
                            AppLog.logThrowable(ex)
                        }
                    }
                }.apply {
                    duration = 1000L
                    setAnimationListener(
                        object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {}

                            // Writes the exact target at the end, so truncation in the last frame
                            // cannot leave the margin short.
                            override fun onAnimationEnd(animation: Animation) {
                                try {
                                    if (detached.get()) return
                                    val params = layoutParams as RelativeLayout.LayoutParams
                                    params.topMargin = margin
                                    layoutParams = params
                                } catch (ex: Exception) {
                                    AppLog.logThrowable(ex)
                                }
                            }

                            override fun onAnimationRepeat(animation: Animation) {}
                        },
                    )
                }
            startAnimation(slideAnimation)
        } catch (ex: Exception) {
            // If building or starting the animation throws, the margin jumps straight to the
            // target.
            AppLog.logThrowable(ex)
            try {
                val params = layoutParams as RelativeLayout.LayoutParams
                params.topMargin = margin
                layoutParams = params
            } catch (inner: Exception) {
                AppLog.logThrowable(inner)
            }
        }
    }
}
