/*
 * An EditText that shrinks its text size so an empty field's hint fits its width, and goes back to
 * the maximum size once it holds text. The maximum is the text size set at construction and the
 * minimum is 9sp, both in pixels. Fitting runs on measure, on width change and on every text
 * change, and setTextSize skips repeated values so the loop does not keep re-applying the same
 * size.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

public class AutoResizeEditText extends androidx.appcompat.widget.AppCompatEditText {

	private float maxTextSize;
	private float minTextSize;
	private float lastTextSize;

	public AutoResizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTextSizes(context);
	}

	public AutoResizeEditText(Context context) {
		super(context);
		initTextSizes(context);
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Sizes are applied with COMPLEX_UNIT_PX, so values given here are pixels.
	 */
	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
	}

	private void initTextSizes(Context context) {
		maxTextSize = getTextSize();
		try {
			minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9,
					getResources().getDisplayMetrics());
		} catch (Exception e) {
			AppLog.logThrowable(e);
			// Fallback minimum of 15 pixels if the 9sp conversion throws.
			minTextSize = 15;
		}
	}

	private void fitTextToWidth(String text, int viewWidth) {
		if (viewWidth <= 0)
			return;
	
		if (StringUtils.isNotEmpty(text)) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		} else {
			if (getHint() != null && getHint().length() > 0) {
				text = getHint().toString();
			}

			// Example: max 42px, min 27px, hint too wide at 42px; the size drops 1px at a time and
			// is re-measured after each setTextSize, stopping at the first size that fits or at
			// 27px. An empty hint measures as zero width, so the maximum stays.
			int targetWidth = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
			float size = maxTextSize;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			while (size > minTextSize && getPaint().measureText(text) > targetWidth) {
				size -= 1;
				if (size <= minTextSize) {
					size = minTextSize;
					break;
				}
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		fitTextToWidth(getText().toString(), parentWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			fitTextToWidth(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		fitTextToWidth(text.toString(), getWidth());
	}

	@Override
	public void setTextSize(int unit, float size) {
		// Compares only the value and ignores the unit; lastTextSize starts at 0, so the first
		// nonzero size always applies.
		if (lastTextSize == size)
			return;
		lastTextSize = size;
		super.setTextSize(unit, size);
	};

}
