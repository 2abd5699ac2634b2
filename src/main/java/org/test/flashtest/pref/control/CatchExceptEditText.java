/*
 * An AppCompatEditText whose two setSelection overloads log an IndexOutOfBoundsException, such as
 * one caused by a position past the end of the text, instead of letting it propagate to the
 * caller.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import org.test.flashtest.util.AppLog;

public class CatchExceptEditText extends AppCompatEditText {

	public CatchExceptEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CatchExceptEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CatchExceptEditText(Context context) {
		super(context);
	}

	
	@Override
	public void setSelection(int index) {
		// Only IndexOutOfBoundsException is caught; other exceptions still reach the caller.
		try {
			super.setSelection(index);
		} catch (IndexOutOfBoundsException e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public void setSelection(int start, int stop) {
		try {
			super.setSelection(start, stop);
		} catch (IndexOutOfBoundsException e) {
			AppLog.logThrowable(e);
		}
	}

}
