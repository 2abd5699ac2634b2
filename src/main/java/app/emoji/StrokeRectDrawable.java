/*
 * Draws an unfilled rectangle outline along the drawable's bounds, using a stroke paint built from
 * the given color and width.
 */
package app.emoji;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class StrokeRectDrawable extends Drawable {

	public Paint paint;
	public Rect bounds;

	public StrokeRectDrawable(int strokeColor, int strokeWidth) {
		paint = new Paint();
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		// draw relies on this rect, so the bounds must have been set at least once before drawing.
		this.bounds = bounds;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(bounds, paint);
	}

	/**
	 * Alpha and color filter requests are ignored; the paint keeps its constructor settings.
	 */
	@Override
	public void setAlpha(int i) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
