/*
 * An edit text that regroups its digits with commas after every change, leaves any part after a
 * dot as it is, and reads the value back as an int. The watcher detaches itself while it rewrites
 * the text, because its own setText calls would fire it again. It reattaches afterwards, also when
 * an exception is caught.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.StringTokenizer;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

public class ThousandCommaEditText extends AppCompatEditText {

	public ThousandCommaEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupTextWatcher(context);
	}

	public ThousandCommaEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTextWatcher(context);
	}

	public ThousandCommaEditText(Context context) {
		super(context);
		setupTextWatcher(context);
	}

	/**
	 * Groups only the part before the dot, walking it right to left and putting a comma before
	 * every third digit. For 1234.5 the parts are 1234 and 5, the loop builds 234 and then 1,234,
	 * and the result is 1,234.5. For 12. there is one token, so the trailing dot is kept and
	 * skipped, giving 12.
	 */
	private String formatThousands(String val) {
		StringTokenizer token = new StringTokenizer(val, ".");
		int noTokens = token.countTokens();
		String part1 = "";
		String part2 = "";
		if (noTokens > 1) {
			part1 = token.nextToken();
			part2 = token.nextToken();
		} else {
			part1 = val;
		}
		String ret = "";
		int noToFormat = part1.length();
		int endPos = noToFormat - 1;
		char ch = part1.charAt(part1.length() - 1);
		if (ch == '.') {
			ret = ".";
			endPos = noToFormat - 2;
		}
		int count = 0;
		for (int i = endPos; i >= 0; i--) {
			if (count == 3) {
				ret = "," + ret;
				count = 0;
			}
			ret = part1.charAt(i) + ret;
			count++;
		}
		if (part2.length() > 0) ret = ret + "." + part2;
		return ret;
	}

	private void setupTextWatcher(Context context) {
		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				try {
					ThousandCommaEditText.this.removeTextChangedListener(this);

					String myString = ThousandCommaEditText.this.getText().toString();
					if (myString == null || myString.equals("")) {
						ThousandCommaEditText.this.addTextChangedListener(this);
						return;
					}

					// A leading dot gets a zero, so .5 becomes 0.5. A leading zero not followed by
					// a dot empties the field.
					if (myString.startsWith(".")) {
						ThousandCommaEditText.this.setText("0" + myString);
					}
					if (myString.startsWith("0") && !myString.startsWith("0.")) {
						ThousandCommaEditText.this.setText("");
					}

					// Commas from the previous formatting are stripped first, so regrouping always
					// starts from bare digits.
					String str = ThousandCommaEditText.this.getText().toString().replaceAll(",", "");

					if (!myString.equals("")) ThousandCommaEditText.this.setText(formatThousands(str));

					int pos = ThousandCommaEditText.this.getText().toString().length();

					// Moves the cursor to the end of the reformatted text.
					ThousandCommaEditText.this.setSelection(pos);

					ThousandCommaEditText.this.addTextChangedListener(this);
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
					ThousandCommaEditText.this.addTextChangedListener(this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
	}

	/**
	 * Returns 0 for empty text and for anything Integer.parseInt rejects, such as 1,234.5 or a
	 * value beyond the int range. The failure is only logged.
	 */
	public int getIntValue() {
		String str = getText().toString().trim();
		if (str.contains(",")) {
			str = str.replace(",", "");
		}
		int val = 0;
		if (StringUtils.isNotEmpty(str)) {
			try {
				val = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				AppLog.logThrowable(e);
			}
		}
		return val;
	}

}
