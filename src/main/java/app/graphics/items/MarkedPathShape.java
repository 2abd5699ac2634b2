/*
 * Draws a freehand path with its stroke paint, plus a circle at the path's end when drawEndMarker
 * is called. draw ignores offset, drag and fillPaint. hasArea and contains keep the base versions,
 * so this shape has no bounds outline and never reports a hit.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import app.paint2.SerializablePath;

public class MarkedPathShape extends BaseShape {

	/**
	 * A red, anti-aliased 5-pixel outline made once per shape.
	 */
	private Paint markerPaint;

	public MarkedPathShape(SerializablePath path, Paint strokePaint) {
		super(path, strokePaint);

		// Create the paint for the end marker.
		markerPaint = new Paint();
		markerPaint.setAntiAlias(true);
		markerPaint.setColor(Color.RED);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(5f);
	}

	@Override
	public void draw(Canvas canvas) {
		if (path != null && strokePaint != null) {
			canvas.drawPath(path, strokePaint);
		}
	}

	public void drawEndMarker(Canvas canvas) {
		// Draw the end marker.
		PathMeasure pathMeasure = new PathMeasure(path, false);
		float[] endMarker = { 0, 0 };
		pathMeasure.getPosTan(pathMeasure.getLength(), endMarker, null);
		canvas.drawCircle(endMarker[0], endMarker[1], strokePaint.getStrokeWidth() / 2, markerPaint);
	}

}
