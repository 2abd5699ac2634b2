/*
 * An image view that avoids drawing failures. On detach it drops its bitmap once. It skips drawing
 * when the bitmap is recycled, and any error thrown while drawing is logged instead of passed on.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

public class UnExceptionImageView extends AppCompatImageView {

	public AtomicBoolean imageReleased = new AtomicBoolean(false);
	
	public UnExceptionImageView(Context context) {
		super(context);
	}

	public UnExceptionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnExceptionImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		imageReleased.set(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag makes detach clear the image only once per attachment; onAttachedToWindow
		// resets it.
		if (!imageReleased.get()) {
			imageReleased.set(true);
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		// instanceof already rules out null; a BitmapDrawable with a recycled bitmap is not drawn.
		if (d != null && (d instanceof BitmapDrawable)) {
			BitmapDrawable bd = (BitmapDrawable) d;
			if (bd.getBitmap() != null && bd.getBitmap().isRecycled()) {
				// skip drawing a recycled bitmap
				return;
			}
		}
		// Any Throwable from drawing is logged and swallowed, so that frame draws nothing from
		// this view.
		try {
			super.onDraw(canvas);
		} catch (Throwable t) {
			AppLog.logThrowable(t);
		}
	}
	
}
