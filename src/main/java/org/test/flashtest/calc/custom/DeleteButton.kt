/*
 * Image button that deletes while held: one delete fires on touch down, and after 500 ms a
 * main-thread runnable keeps firing deletes at a shrinking interval until release, cancel or
 * detachment. Callbacks go to a single OnDeleteListener, each delete paired with a keyboard-tap
 * haptic. The touch handlers and the runnable share the repeating flag and repeatDelay, and both
 * are reset whenever repetition stops.
 */
package org.test.flashtest.calc.custom

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton

/**
 * 지우기 버튼 
 */
class DeleteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    interface OnDeleteListener {
        fun onPress()
        fun onRelease()
        fun onDelete()
    }

    private var listener: OnDeleteListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var repeating = false
    private var repeatDelay = 150

    /**
     * After the first repeat at 500 ms, each run reschedules itself with 140, 130, … down to 50
     * ms, then stays at 50.
     */
    private val repeatRunnable = object : Runnable {
        override fun run() {
            if (repeating) {
                fireDelete();    // 이 callback 은 repeatDelay 만큼 간격이 있고, callback 마다 repeatDelay 를 줄인다. 
                // 가속
                if (repeatDelay > 50) {
                    repeatDelay -= 10
                    if (repeatDelay < 50) repeatDelay = 50
                }
                handler.postDelayed(this, repeatDelay.toLong())
            }
        }
    }

    private fun setupTouchListener() {
        // Returning true consumes down, up and cancel, so the view's own touch handling does not
        // run; that is why the handlers set isPressed themselves.
        setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    handlePress()
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    handleRelease()
                    true
                }
                else -> false
            }
        }
    }

    private fun handlePress() {
        // 즉시 1회 실행
        fireDelete();   // 이 callback 은 눌렀을 때 1회만 작동한다.
        listener?.onPress()
        // 롱프레스 후 반복 시작
        repeating = true
        repeatDelay = 150
        handler.postDelayed(repeatRunnable, 500)  // 500ms 후 시작
        isPressed = true
    }

    private fun handleRelease() {
        stopRepeating()
        listener?.onRelease()
        isPressed = false
    }

    private fun fireDelete() {
        listener?.onDelete()
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    private fun stopRepeating() {
        repeating = false
        repeatDelay = 150
        handler.removeCallbacks(repeatRunnable)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRepeating()
        // Drops any queued repeat, so no deletes fire after the view leaves the window.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 리스너 설정
     */
    fun setOnDeleteListener(listener: OnDeleteListener?) {
        this.listener = listener
    }

    init {
        setupTouchListener()
    }

    companion object {
    }
}
