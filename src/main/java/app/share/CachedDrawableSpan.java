/*
 * An ImageSpan that keeps its drawable behind a weak reference and reloads it through getDrawable
 * whenever the reference is empty or cleared. getSize and draw both go through that cache. getSize
 * reports the image's right bound as width while keeping the paint's own font metrics. draw shifts
 * the image vertically using its intrinsic height and the font's ascent and descent.
 */
package app.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CachedDrawableSpan extends ImageSpan {

	/**
	 * Weak, so the drawable can be collected under memory pressure; getCachedDrawable then loads
	 * it again.
	 */
	private WeakReference cachedDrawable;

	public CachedDrawableSpan(Context context, int resourceId) {
		super(context, resourceId);
	}

	private Drawable getCachedDrawable() {
		Drawable drawable = cachedDrawable != null ? (Drawable) cachedDrawable.get() : null;
		if (drawable == null) {
			drawable = getDrawable();
			cachedDrawable = new WeakReference(drawable);
		}
		return drawable;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable drawable = getCachedDrawable();
		// save and restore keep the translation from affecting later drawing on the same canvas.
		canvas.save();
		// With intrinsic height 40, ascent -30 and descent 8, (40 - 8 - 30) / 2 gives 1. With
		// bottom 50 and bounds bottom 40, the image is translated down by 11.
		int transY = drawable.getIntrinsicHeight() - paint.getFontMetricsInt().descent + paint.getFontMetricsInt().ascent;
		transY /= 2;

		transY = bottom - drawable.getBounds().bottom + transY;

		canvas.translate(x, transY);
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, android.graphics.Paint.FontMetricsInt fm) {
		Drawable drawable = getCachedDrawable();
		Rect rect = drawable.getBounds();
		// Copying the paint's metrics keeps the line height set by the text rather than by the
		// image.
		if (fm != null) {
			android.graphics.Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			fm.ascent = pfm.ascent;
			fm.descent = pfm.descent;
			fm.top = pfm.top;
			fm.bottom = pfm.bottom;
		}

		return rect.right;
	}

}
