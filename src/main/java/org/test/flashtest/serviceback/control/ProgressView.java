/*
 * Draws a horizontal progress bar from four bitmap resources. A background is stretched over the
 * whole view; when progress is above zero, a left cap, a center piece stretched to a share of the
 * free width, and a right cap placed just after it are drawn on top. Every constructor calls init,
 * which prepares the paint and bitmaps once. setProgress only stores the value, and onDraw reads
 * the current size before handing off to drawProgress, so the bar is rebuilt from scratch on every
 * draw.
 */
package org.test.flashtest.serviceback.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

/**
 * 진행률을 막대로 그려주는 progress view
 */
public class ProgressView extends View {
	private Context context;
	private Paint paint;
	private Bitmap backgroundBitmap = null;
	private Bitmap leftBarBitmap = null;
	private Bitmap centerBarBitmap = null;
	private Bitmap rightBarBitmap = null;

	private int viewWidth = 0;
	private int viewHeight = 0;
	private int barWidth = 0;

	private final int maxProgress = 100;
	private final int minProgress = 0;
	/**
	 * Percentage kept as a double so the division in drawProgress is fractional; setProgress takes
	 * an int, so only whole percents reach it.
	 */
	private double progress = minProgress;
	private int barStartPadding = 1;
	private int barEndPadding = 6;
	private int barTopInset = 2;
	private int barStrokeWidth = 1;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = true;

		try {
			backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_down_bg, opt);
			leftBarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_downbar_left, opt);
			centerBarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_downbar_center, opt);
			rightBarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_downbar_right, opt);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		// Stroke width and start padding are passed through DensityUtil.getPixelFromDP and
		// truncated to int; the end padding and top inset keep their raw values.
		barStrokeWidth = (int) DensityUtil.getPixelFromDP(context, barStrokeWidth);
		barStartPadding = (int) DensityUtil.getPixelFromDP(context, barStartPadding);
		// Starts at zero, so a fresh view draws only the background.
		setProgress(0);
	}

	private void drawProgress(Canvas canvas) {
		Rect src = new Rect();
		Rect dst = new Rect();
		src.left = 0;
		src.right = backgroundBitmap.getWidth();
		src.top = 0;
		src.bottom = backgroundBitmap.getHeight();
		dst.left = 0;
		dst.right = viewWidth;
		dst.top = 0;
		dst.bottom = viewHeight;
		canvas.drawBitmap(backgroundBitmap, src, dst, paint);

		int x = barStartPadding;
		int barLeft = x + leftBarBitmap.getWidth();
		int maxBarWidth = viewWidth - barLeft - barEndPadding;
		// The center width is a share of the space left after the start padding, the left cap and
		// the end padding; for example, a 300-pixel view with a 2-pixel start padding and a
		// 10-pixel left cap gives barLeft 12 and maxBarWidth 300 - 12 - 6 = 282, and progress 50
		// yields 141.
		barWidth = (int) (maxBarWidth * (progress / 100.0));
		// At zero progress only the background is drawn.
		if (progress > 0) {
			// left bar
			src.left = 0;
			src.right = leftBarBitmap.getWidth();
			src.top = 0;
			src.bottom = leftBarBitmap.getHeight();
			dst.left = x;
			dst.right = x + leftBarBitmap.getWidth();
			dst.top = barTopInset;
			dst.bottom = viewHeight - barTopInset;
			canvas.drawBitmap(leftBarBitmap, src, dst, paint);

			// center bar
			src.left = 0;
			src.right = centerBarBitmap.getWidth();
			src.top = 0;
			src.bottom = centerBarBitmap.getHeight();
			dst.left = barLeft;
			dst.right = barLeft + barWidth;
			dst.top = barTopInset;
			dst.bottom = viewHeight - barTopInset;
			canvas.drawBitmap(centerBarBitmap, src, dst, paint);

			// right bar
			src.left = 0;
			src.right = rightBarBitmap.getWidth();
			src.top = 0;
			src.bottom = rightBarBitmap.getHeight();
			dst.left = barLeft + barWidth;
			dst.right = barLeft + barWidth + rightBarBitmap.getWidth();
			dst.top = barTopInset;
			dst.bottom = viewHeight - barTopInset;
			canvas.drawBitmap(rightBarBitmap, src, dst, paint);
		}
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		viewWidth = getWidth();
		viewHeight = getHeight();
		drawProgress(canvas);
	}

}
