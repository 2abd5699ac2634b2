/*
 * Accepts an edit only when every inserted character is below 128; otherwise it replaces the whole
 * insertion with an empty string.
 */
package app.share;

import android.text.InputFilter;
import android.text.Spanned;

import org.test.flashtest.util.AppLog;

public class AsciiOnlyInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			String text = source.subSequence(start, end).toString();
			boolean ascii = true;
			for (int i = 0; i < text.length(); i++) {
				// A non-zero shift means the char value is 128 or more; 'é' (233) gives 1 and
				// rejects the insertion.
				if ((text.charAt(i) >> 7) != 0) {
					ascii = false;
				}
			}
			if (ascii)
				return source;
			return "";
		} catch (Exception e) {
			// A failure also rejects the input, so nothing is inserted.
			AppLog.logThrowable(e);
			return "";
		}
	}

}
