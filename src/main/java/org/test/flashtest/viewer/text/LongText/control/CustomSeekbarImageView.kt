/*
 * An image view that shows a seek-bar icon at construction and hides it in stages.
 * restartHideTasks, called once from init, shows the dark or light icon variant and posts fadeTask
 * at 2000 ms and restoreTask at 6000 ms. fadeTask runs a 2000 ms fade-out whose listener switches
 * to the transparent icon and removes the pending restore. A touch draws a ring that a Timer
 * clears after 1200 ms, and the detached flag makes posted tasks and animation callbacks skip work
 * once the view leaves the window.
 */
package org.test.flashtest.viewer.text.LongText.control

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus.R
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.DensityUtil

class CustomSeekbarImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var targetTopMargin = 0
    /**
     * Last resource id set through setImageResource; setDarkColor checks it for the transparent
     * icon.
     */
    private var currentImageRes = 0
    private var autoHideTimer: Timer? = null
    private var fadeOutAnimation: Animation? = null
    private var visibleFlag = false
    private var strokePaint: android.graphics.Paint? = null
    private var bitmapPaint: android.graphics.Paint? = null
    private var darkMode = false
    /**
     * True while the view is off the window; posted tasks and animation callbacks check it before
     * changing layout params or the image.
     */
    private val detached = AtomicBoolean(false)

    /**
     * Sets the ring colour along with the icon for the current mode. Removing both tasks first
     * keeps a single pending schedule.
     */
    private fun restartHideTasks() {
        removeCallbacks(fadeTask)
        removeCallbacks(restoreTask)
        postDelayed(restoreTask, 6000L)
        if (darkMode) {
            setImageResource(R.drawable.seekbar_menu_icon_dark)
            strokePaint?.color = 0x40808080
        } else {
            setImageResource(R.drawable.seekbar_menu_icon)
            strokePaint?.color = 0x40FFFFFF
        }
        postDelayed(fadeTask, 2000L)
    }

    /**
     * The TimerTask runs on the Timer's thread, hence postInvalidate. Each touch replaces the
     * previous timer, so the ring clears 1200 ms after the last press.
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
        private val view: CustomSeekbarImageView,
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        /**
         * When the fade ends, the transparent icon stays and restoreTask is removed, so the 6000
         * ms restore only runs if the fade has not finished by then.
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
     * Only RelativeLayout params get the margin written; the icon turns transparent in either
     * case.
     */
    private fun restoreTopMargin(view: CustomSeekbarImageView) {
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
     * Fades whatever icon restartHideTasks set; no icon swap happens first.
     */
    private fun startFadeOut(view: CustomSeekbarImageView) {
        try {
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
     * Placed after fadeTask and restoreTask so both are initialised before restartHideTasks posts
     * them; setWillNotDraw(false) lets onDraw paint the ring.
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
            // The ring centres in the padded content area, and its radius is half the content
            // height minus twice the stroke width.
            val cx = (w - (paddingLeft + paddingRight)) / 2
            val cy = (h - (paddingTop + paddingBottom)) / 2
            val r = (cy - strokePaint!!.strokeWidth * 2).toInt()
            canvas.drawCircle((paddingLeft + cx).toFloat(), (paddingTop + cy).toFloat(), r.toFloat(), strokePaint!!)
        }
    }

    /**
     * ACTION_DOWN shows the ring, and every event still reaches the superclass.
     */
    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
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
     * Stops the ring timer; posted fade and restore tasks stay queued and check detached instead.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached.set(true)
        cancelAutoHideTimer()
    }

    /**
     * While the transparent icon shows, only darkMode is stored and the ring colour stays as it
     * was. Otherwise the icon and the ring colour both switch.
     */
    fun setDarkColor(dark: Boolean) {
        darkMode = dark
        if (currentImageRes == R.drawable.circle_menu_transparent) return
        if (dark) {
            setImageResource(R.drawable.seekbar_menu_icon_dark)
            strokePaint?.color = 0x40808080
        } else {
            setImageResource(R.drawable.seekbar_menu_icon)
            strokePaint?.color = 0x40FFFFFF
        }
    }

    /**
     * Keeps currentImageRes in step with icons set through this method.
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        currentImageRes = resId
    }
}
