/*
 * Keeps a single-line, end-ellipsized button's text at the largest size that fits its inner width,
 * within a minimum and maximum given in sp. Size changes, text changes and the two setters set
 * needsResize. The next onLayout then runs a binary search over pixel sizes, applies the result
 * and clears the flag.
 */
package org.test.flashtest.browser.dialog.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

public class AutoResizeButton extends AppCompatButton {
	/**
	 * Starts as the initial text size converted to sp, so the text cannot grow past its first size
	 * unless setMaxTextSizeSp is called.
	 */
	private float maxTextSize;
	private float minTextSize = 10f;
	private boolean needsResize = true;

	public AutoResizeButton(Context context) {
		super(context);
		init();
	}

	public AutoResizeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		maxTextSize = pxToSp(getTextSize());
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	private float pxToSp(float px) {
		return px / getResources().getDisplayMetrics().scaledDensity;
	}

	private void shrinkTextToFit() {
		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// A zero or negative width, or empty text, returns with needsResize still true, so a later
		// layout pass tries again.
		if (availableWidth <= 0) return;

		CharSequence text = getText();
		if (text == null || text.length() == 0) return;

		// The search measures with a copy of the paint, so the button's own paint keeps its size
		// while it runs.
		Paint paint = new Paint(getPaint());
		float minSizePx = spToPx(minTextSize);
		float maxSizePx = spToPx(maxTextSize);

		// low moves only to sizes that measured as fitting, and it stays at the minimum if none
		// fit. For example, at scaledDensity 2 with 10 to 20 sp, the search covers 20 to 40 px and
		// stops once the gap is 0.5 px or less.
		float low = minSizePx;
		float high = maxSizePx;

		// binary search for the largest size whose text still fits
		while (high - low > 0.5f) {
			float mid = (low + high) / 2f;
			paint.setTextSize(mid);
			if (paint.measureText(text.toString()) > availableWidth) {
				high = mid;
			} else {
				low = mid;
			}
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
		// Clearing the flag here stops the layout pass that the new text size causes from running
		// the search again.
		needsResize = false;
	}

	private float spToPx(float sp) {
		return sp * getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (needsResize) {
			shrinkTextToFit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
		super.onTextChanged(text, start, before, count);
		needsResize = true;
	}

	public void setMaxTextSizeSp(float size) {
		maxTextSize = size;
		needsResize = true;
		requestLayout();
	}

	public void setMinTextSizeSp(float size) {
		minTextSize = size;
		needsResize = true;
		requestLayout();
	}
}
