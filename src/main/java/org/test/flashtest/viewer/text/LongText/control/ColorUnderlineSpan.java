package org.test.flashtest.viewer.text.LongText.control;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class ColorUnderlineSpan extends UnderlineSpan {

	private int color;

	private boolean hasColor;

	public ColorUnderlineSpan() {
	}

	public ColorUnderlineSpan(int color) {
		this.color = color;
		hasColor = true;
	}

	/**
	 * When a color is given, it is set after the base call, so the text and the underline both use that color.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		if (hasColor) {
			ds.setColor(color);
		}
	}
}
