/*
 * An AppCompat text field that reports the back key to one registered listener before the input
 * method handles it, while still letting the default back handling run.
 */
package org.test.flashtest.viewer.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class BackKeyDetectEditText extends AppCompatEditText {
    private BackKeyListener backKeyListener;

    public BackKeyDetectEditText(Context context) {
        super(context);
    }

    public BackKeyDetectEditText(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyDetectEditText(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface BackKeyListener {
        void onBackKey();
    }
    public void setBackKeyListener(BackKeyListener listener) {
        backKeyListener = listener;
    }

    /**
     * Runs for back key events before the input method consumes them. The key action is not
     * checked, so the listener fires for both the press and the release. Returning super's result
     * keeps normal handling such as hiding the keyboard.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyListener != null) {
                backKeyListener.onBackKey();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
