package org.test.flashtest.viewer.text.LongText.control;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class ColorUnderlineSpan extends UnderlineSpan {

	private int x;

	private boolean hasColor;

	public ColorUnderlineSpan() {
	}

	public ColorUnderlineSpan(int color) {
		x = color;
		hasColor = true;
	}

	/**
	 * When a color is given, it is set after the base call, so the text and the underline both use x.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		if (hasColor) {
			ds.setColor(x);
		}
	}
}
