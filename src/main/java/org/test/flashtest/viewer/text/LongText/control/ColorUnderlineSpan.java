package org.test.flashtest.viewer.text.LongText.control;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class ColorUnderlineSpan extends UnderlineSpan {

	private int x;

	/**
	 * The color is set after the base call, so the text and the underline both use x.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(x);
	}
}
