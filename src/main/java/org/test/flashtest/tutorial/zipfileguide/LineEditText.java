/*
 * Draws a blue rule under each text line of this EditText, and keeps drawing rules down to the
 * bottom of the view when the text is short.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LineEditText extends AppCompatEditText {
    // we need this constructor for LayoutInflater
    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // linePaint is already set here, because field initializers run before the constructor
        // body.
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(Color.BLUE);
    }

    private Rect lineRect = new Rect();
    private Paint linePaint = new Paint();

    // Draws a ruled line under every text line, at least filling the view height
    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 400 px view with 40 px lines gets 10 rules even for 3 text lines.
        int minLine = (getHeight() / getLineHeight());
        int iter = getLineCount() > minLine ? getLineCount() : minLine;	// max

        Rect lineRect = this.lineRect;
        Paint linePaint = this.linePaint;
        int lineY = getLineBounds(0, lineRect);

        for (int i = 0; i < iter; i++) {
            float startX = lineRect.left;
            float startY = lineY + 1;
            float stopX = lineRect.right;
            float stopY = lineY + 1;
            canvas.drawLine(startX, startY, stopX, stopY, linePaint);
            lineY += getLineHeight();
        }

        // Text is drawn after the rules, so it lies on top of them.
        super.onDraw(canvas);
    }
}
