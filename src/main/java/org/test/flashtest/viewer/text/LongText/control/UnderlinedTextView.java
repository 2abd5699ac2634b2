/*
 * A TextView that can draw a straight stroke under each laid-out line of its text. setUnderline
 * builds the paint for a color, works out a vertical offset from the font metrics, and sets the
 * flag. onDraw paints the normal text first, then draws one line per layout line while the flag is
 * set. setUnderline does not call invalidate, so a new underline shows on the next draw;
 * clearUnderline clears the flag and redraws.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

public class UnderlinedTextView extends AppCompatTextView {

    private Rect bounds;
    private Paint underlinePaint;
    private boolean underlined;
    private int underlineOffset;
    private int strokeWidth;
    private int lastColor;

    public UnderlinedTextView(Context context) {
        this(context, null);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void clearUnderline() {
        underlined = false;
        invalidate();
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderline(int color) {
        // The stroke width is worked out from 1 dp once, on the first call.
        if (strokeWidth == 0) {
            strokeWidth =  (int) DensityUtil.dpToPx(1.0F);
        }
        // The paint is built on the first call or when the color changes; the same color reuses
        // it.
        if (bounds == null || lastColor != color) {
            bounds = new Rect();
            underlinePaint = new Paint();
            underlinePaint.setStyle(Paint.Style.STROKE);
            underlinePaint.setColor(color);
            underlinePaint.setStrokeWidth(strokeWidth);
        }

        TextPaint txtPaint = getPaint();
        final Paint.FontMetricsInt metrics = txtPaint.getFontMetricsInt();
        int lineHeight = getLineHeight();
        // Example: ascent -20, descent 5, bottom 7 and line height 30 give |7 + 20 - 30| - (7 - 5)
        // = 3 - 2 = 1 px of lift.
        this.underlineOffset =  Math.abs(metrics.bottom - metrics.ascent - lineHeight) - (metrics.bottom - metrics.descent);
        lastColor = color;
        underlined = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (underlined) {
            try {
                if (TextUtils.isEmpty(getText())) {
                    return;
                }
                final int first = 0;
                final int count = getLineCount();
                Layout layout = getLayout();
                int extraPad = getPaddingTop();
                int leftPad = getPaddingLeft();
                for (int i = first; i < count; i++) {
                    float left = layout.getLineLeft(i) + leftPad;
                    float right = layout.getLineRight(i) + leftPad;
                    // Each line is drawn at its layout bottom plus the top padding; every line but
                    // the last is raised by underlineOffset.
                    int baseline = layout.getLineBottom(i) + extraPad;
                    if ((i < count -1)) {
                        baseline -= underlineOffset;
                    }
                    canvas.drawLine(left, baseline, right, baseline, underlinePaint);
                }
            } catch (Exception e) {
                // Failures while drawing the underline are logged, and the text itself is already
                // drawn.
                AppLog.logThrowable(e);
            }
        }
    }

}
