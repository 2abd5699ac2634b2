package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * keyboard utility for virtual keys
 * 
 */
public abstract class KeyboardUtils {

	/**
	 * hide the virtual keyboard
	 * 
	 * @param activity
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			// Check if no view has focus:
			View view = activity.getCurrentFocus();
			if (view != null) {
				try {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (NullPointerException e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

	/**
	 * show virtual keyboard to the view
	 * 
	 * @param context
	 * @param editTextView
	 * @param requestFocus
	 */
	public static void showKeyboard(Context context, EditText editTextView, boolean requestFocus) {
		// editTextView must be non-null when requestFocus is true, because this call sits outside
		// the try block.
		if (requestFocus) {
			editTextView.requestFocus();
		}
		if (context != null) {
			try {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
			} catch (NullPointerException e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * hide the virtual keyboard
	 * 
	 * @param context
	 * @param editTextView
	 */
	public static void hideKeyboardForView(Context context, EditText editTextView) {
		// A null context makes this a no-op.
		if (context != null) {
			try {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
			} catch (NullPointerException e) {
				AppLog.logThrowable(e);
			}
		}
	}
}
